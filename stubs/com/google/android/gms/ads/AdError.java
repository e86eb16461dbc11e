// Part of the Mobile Ads SDK stand-in (served by no registry here): no ad network is reached.
package com.google.android.gms.ads;

public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
