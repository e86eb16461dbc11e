// Part of the Mobile Ads SDK stand-in (served by no registry here): no ad network is reached.
// What its interstitial and rewarded ads share: a load answers on the main thread, failing for an
// empty ad unit id; an ad shows once (showed, impression, reward, dismissed), a second show fails.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public abstract class FullScreenAd {
    private FullScreenContentCallback contentCallback = new FullScreenContentCallback() { };
    private boolean shown;

    protected static <AdT> void answerLoad(String adUnitId, AdLoadCallback<AdT> callback, AdT ad) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                callback.onAdFailedToLoad(new LoadAdError("no ad unit id"));
            } else {
                callback.onAdLoaded(ad);
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        contentCallback = callback;
    }

    protected void show(Runnable reward) {
        FullScreenContentCallback callback = contentCallback;
        Handler main = new Handler(Looper.getMainLooper());
        if (shown) {
            main.post(() -> callback.onAdFailedToShowFullScreenContent(new AdError("ad already shown")));
            return;
        }
        shown = true;
        main.post(() -> {
            callback.onAdShowedFullScreenContent();
            callback.onAdImpression();
            reward.run();
            callback.onAdDismissedFullScreenContent();
        });
    }
}
