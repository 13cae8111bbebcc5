/* Stand-in for AdColony's mediation adapter class, which the game names in its ad request. */
package com.jirbo.adcolony;

/**
 * Empty here, unlike the real adapter, which implements the mediation interfaces.
 */
public class AdColonyAdapter {
}
