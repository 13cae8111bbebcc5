/* Stand-in for the Flurry mediation adapter's extras, which the game adds to its ad requests. */
package com.google.ads.mediation.flurry;

public class FlurryAdapterExtras {
}
