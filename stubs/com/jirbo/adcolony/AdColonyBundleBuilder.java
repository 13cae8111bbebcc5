/* Stand-in for AdColony's AdColonyBundleBuilder: the adapter's extras, empty here. */
package com.jirbo.adcolony;

import android.os.Bundle;

public class AdColonyBundleBuilder {
    public static Bundle build() {
        return new Bundle();
    }
}
