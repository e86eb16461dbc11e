package dev.dev7.dvpn.ads.admob;

import android.content.Context;

import com.google.android.gms.ads.MobileAds;

public class AdmobWrapper {
    /**
     * False until the Mobile Ads SDK, initialized at the app's start, reports that it is ready.
     */
    public static boolean IS_ADMOB_ENABLED = false;

    public static void initialize(Context context) {
        MobileAds.initialize(context, initializationStatus -> IS_ADMOB_ENABLED = true);
    }
}
