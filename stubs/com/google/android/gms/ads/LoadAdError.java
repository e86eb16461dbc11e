// Part of the Mobile Ads SDK stand-in (served by no registry here): no ad network is reached.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(String message) {
        super(message);
    }
}
