/*
 * Stand-in for Google Mobile Ads' AdRequest: it keeps the test devices and the mediation extras
 * that the game adds, so a log line can show them.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "emulator";
    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    private final List<Object> parts;

    private AdRequest(List<Object> parts) {
        this.parts = parts;
    }

    @Override
    public String toString() {
        return "AdRequest" + parts;
    }

    public static final class Builder {
        private final List<Object> parts = new ArrayList<Object>();

        public Builder addTestDevice(String deviceId) {
            parts.add("testDevice=" + deviceId);
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            parts.add(adapterClass.getSimpleName() + "=" + extras);
            return this;
        }

        public Builder addNetworkExtras(Object extras) {
            // Keeps only the extras' class name and drops the object, whereas the real builder
            // passes the extras on to the mediation adapter.
            parts.add(extras.getClass().getSimpleName());
            return this;
        }

        public AdRequest build() {
            return new AdRequest(new ArrayList<Object>(parts));
        }
    }
}
