/*
 * Loads one AdMob interstitial for an ad token from AdsServicesWrapper and reports the outcome
 * through InterstitialAdListener. The constructor posts a timeout of ad_timeout milliseconds on a
 * Handler and then starts loading. If the timeout fires first it reports false and raises a flag,
 * so later load results are dropped; if a load result arrives first, the timer is cleared. Failed
 * loads are retried while the token's ad_try_to_show count is above zero. A loaded ad is handed
 * back unshown with a content callback that reports click, show and dismiss events through
 * ApiJobHandler and calls onInterstitialAdShowDone when the ad closes or fails to show.
 */
package dev.dev7.dvpn.ads.admob;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import dev.dev7.dvpn.ads.AdsServicesWrapper;
import dev.dev7.dvpn.api.ApiJobHandler;

import org.json.JSONObject;

public class AdmobInterstitialAds {

    /**
     * onInterstitialAdLoaded carries true with the ad, or false with null on a missing token,
     * disabled AdMob, timeout, exhausted retries or a JSON error.
     */
    public interface InterstitialAdListener {
        void onInterstitialAdLoaded(boolean isLoaded, @Nullable InterstitialAd ad);

        void onInterstitialAdShowDone();
    }

    /**
     * Keys read from the token are ad_timeout, ad_token_value as the ad unit id, ad_try_to_show as
     * the remaining retries and ad_token_key as the event name prefix. The retry count is written
     * back into this object.
     */
    private final JSONObject interstitialAdsToken;
    private final Handler interstitialAdsTimeoutHandler;
    private InterstitialAd interstitialAd;
    /**
     * Set only by the timeout runnable. Once it is true, load callbacks return without calling the
     * listener.
     */
    private boolean isInterstitialAdTimerFinished = false;
    private final Activity activity;
    private final Context context;

    public AdmobInterstitialAds(Context _context,
                                Activity _activity,
                                String token_key,
                                boolean prefer_always_live_token,
                                InterstitialAdListener listener) {
        interstitialAdsToken = AdsServicesWrapper.getToken(token_key, prefer_always_live_token);
        // The no-argument Handler posts to the Looper of the constructing thread, so the timeout
        // runs there.
        interstitialAdsTimeoutHandler = new Handler();
        this.context = _context;
        this.activity = _activity;

        if (interstitialAdsToken == null) {
            listener.onInterstitialAdLoaded(false, null);
            return;
        }

        try {
            // The timer is posted before loading, so a load that never calls back still ends in a
            // false report; for example, ad_timeout 5000 gives up after five seconds.
            interstitialAdsTimeoutHandler.postDelayed(() -> {
                isInterstitialAdTimerFinished = true;
                listener.onInterstitialAdLoaded(false, null);
            }, interstitialAdsToken.getInt("ad_timeout"));
            load_interstitial_ad(listener);
        } catch (Exception e) {
            // Reached when ad_timeout or ad_token_value is missing. Clearing the handler stops an
            // already posted timer from reporting false a second time.
            interstitialAdsTimeoutHandler.removeCallbacksAndMessages(null);
            listener.onInterstitialAdLoaded(false, null);
        }
    }

    private void load_interstitial_ad(InterstitialAdListener callback) throws Exception {
        if (interstitialAdsToken == null){
            interstitialAdsTimeoutHandler.removeCallbacksAndMessages(null);
            callback.onInterstitialAdLoaded(false, null);
            return;
        }
        // Clearing the timer before reporting keeps the listener from also hearing the timeout's
        // false.
        if (!AdmobWrapper.IS_ADMOB_ENABLED) {
            interstitialAdsTimeoutHandler.removeCallbacksAndMessages(null);
            callback.onInterstitialAdLoaded(false, null);
            return;
        }
        AdRequest adRequest = new AdRequest.Builder().build();
        String adUnitId = interstitialAdsToken.getString("ad_token_value");
        InterstitialAdLoadCallback loadCallback = new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd ad) {
                // The timer is cancelled first. If it has already fired, the flag makes this late
                // ad be dropped without reaching the listener.
                interstitialAdsTimeoutHandler.removeCallbacksAndMessages(null);
                if (isInterstitialAdTimerFinished) {
                    return;
                }

                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdClicked() {
                        super.onAdClicked();
                        try {
                            ApiJobHandler.setEvent(activity,
                                    interstitialAdsToken.getString("ad_token_key") + "_CLICKED",
                                    "user clicked on interstitial ads");
                        } catch (Exception ignored) {
                        }
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent();
                        try {
                            ApiJobHandler.setEvent(activity,
                                    interstitialAdsToken.getString("ad_token_key") + "_DISMISSED",
                                    "user dismissed interstitial ads");
                        } catch (Exception ignored) {
                        }
                        // Dismissal and a failed show both end in onInterstitialAdShowDone, so the
                        // caller resumes either way.
                        callback.onInterstitialAdShowDone();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                        super.onAdFailedToShowFullScreenContent(adError);
                        callback.onInterstitialAdShowDone();
                    }

                    @Override
                    public void onAdImpression() {
                        super.onAdImpression();
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        super.onAdShowedFullScreenContent();
                        try {
                            ApiJobHandler.setEvent(activity,
                                    interstitialAdsToken.getString("ad_token_key") + "_SHOW",
                                    "user saw interstitial ads");
                        } catch (Exception ignored) {

                        }
                    }
                });
                callback.onInterstitialAdLoaded(true, ad);
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                if (isInterstitialAdTimerFinished) {
                    return;
                }

                try {
                    // Each failure spends one retry. With ad_try_to_show at 2, the load runs three
                    // times, and the third failure sends _FAILED and reports false. The timer
                    // keeps running across retries, so it still bounds the total time.
                    if (interstitialAdsToken.getInt("ad_try_to_show") > 0) {
                        interstitialAdsToken.put("ad_try_to_show", interstitialAdsToken.getInt("ad_try_to_show") - 1);
                        load_interstitial_ad(callback);
                    } else {
                        try {
                            ApiJobHandler.setEvent(activity,
                                    interstitialAdsToken.getString("ad_token_key") + "_FAILED",
                                    "failed to load interstitial ads.");
                        } catch (Exception ignored) {
                        }
                        interstitialAdsTimeoutHandler.removeCallbacksAndMessages(null);
                        callback.onInterstitialAdLoaded(false, null);
                    }
                } catch (Exception ignored) {
                    // A missing key or a throwing reload lands here and ends with a false report
                    // and no pending timer.
                    interstitialAdsTimeoutHandler.removeCallbacksAndMessages(null);
                    callback.onInterstitialAdLoaded(false, null);
                }
            }
        };
        InterstitialAd.load(context, adUnitId, adRequest, loadCallback);
    }

}
