/*
 * Loads an AdMob rewarded ad for a token from AdsServicesWrapper and shows it itself as soon as it
 * arrives. The constructor posts a timeout of ad_timeout milliseconds and starts loading. A
 * timeout raises the finished flag so any later load result is dropped, and each path that ends
 * the load first clears the timer. Failed loads are retried while ad_try_to_show is above zero.
 * During the show, click, show, dismiss and reward events go to ApiJobHandler; the reward sets
 * isRewardEarned, and the dismiss or failed-show callback passes that flag to
 * onRewardedAdShowDone.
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
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import dev.dev7.dvpn.ads.AdsServicesWrapper;
import dev.dev7.dvpn.api.ApiJobHandler;

import org.json.JSONObject;

public class AdmobRewardedAds {
    /**
     * onRewardedAdLoaded(true, ad) arrives after the show has been started. onRewardEarned fires
     * on the reward itself, and onRewardedAdShowDone closes the show and says whether a reward
     * came.
     */
    public interface RewardedAdListener {
        void onRewardedAdLoaded(boolean isLoaded, @Nullable RewardedAd ad);

        void onRewardedAdShowDone(boolean reward_earned);

        void onRewardEarned();
    }

    /**
     * Supplies ad_timeout, ad_token_value as the ad unit id, ad_try_to_show as the retries left
     * (decremented in place) and ad_token_key as the prefix for event names.
     */
    private final JSONObject rewardedAdsToken;
    private final Handler rewardedAdsTimeoutHandler;
    private RewardedAd rewardedAd;
    private boolean isRewardedAdTimerFinished = false;
    /**
     * Starts false and is set only by the reward listener; it is the value the show-done callback
     * reports.
     */
    private boolean isRewardEarned = false;
    private final Activity activity;
    private final Context context;

    public AdmobRewardedAds(Context _context,
                            Activity _activity,
                            String token_key,
                            boolean prefer_always_live_token,
                            RewardedAdListener listener) {
        this.context = _context;
        this.activity = _activity;
        rewardedAdsToken = AdsServicesWrapper.getToken(token_key, prefer_always_live_token);
        // The no-argument Handler is tied to the constructing thread's Looper, so the timeout
        // runnable runs on that thread.
        rewardedAdsTimeoutHandler = new Handler();

        if (rewardedAdsToken == null) {
            listener.onRewardedAdLoaded(false, null);
            return;
        }

        try {
            // For example, with ad_timeout 8000 and no load result within eight seconds, the
            // listener gets false and the flag is raised.
            rewardedAdsTimeoutHandler.postDelayed(() -> {
                isRewardedAdTimerFinished = true;
                listener.onRewardedAdLoaded(false, null);
            }, rewardedAdsToken.getInt("ad_timeout"));
            load_rewarded_ad(listener);
        } catch (Exception e) {
            // Covers a missing ad_timeout, where no timer was posted, and a throw from
            // load_rewarded_ad after the timer was posted.
            rewardedAdsTimeoutHandler.removeCallbacksAndMessages(null);
            listener.onRewardedAdLoaded(false, null);
        }
    }

    private void load_rewarded_ad(RewardedAdListener callback) throws Exception {
        if (rewardedAdsToken == null){
            rewardedAdsTimeoutHandler.removeCallbacksAndMessages(null);
            callback.onRewardedAdLoaded(false, null);
            return;
        }
        // Clearing the timer here stops the listener from hearing false twice.
        if (!AdmobWrapper.IS_ADMOB_ENABLED) {
            rewardedAdsTimeoutHandler.removeCallbacksAndMessages(null);
            callback.onRewardedAdLoaded(false, null);
            return;
        }
        AdRequest adRequest = new AdRequest.Builder().build();
        String adUnitId = rewardedAdsToken.getString("ad_token_value");
        RewardedAdLoadCallback loadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull RewardedAd ad) {
                // The timer is cancelled before the flag check. A late ad that arrives after the
                // timeout is neither shown nor reported.
                rewardedAdsTimeoutHandler.removeCallbacksAndMessages(null);
                if (isRewardedAdTimerFinished) {
                    return;
                }

                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdClicked() {
                        // Called when a click is recorded for an ad.
                        super.onAdClicked();
                        try {
                            ApiJobHandler.setEvent(activity,
                                    rewardedAdsToken.getString("ad_token_key") + "_CLICKED",
                                    "user clicked on reward ads");
                        } catch (Exception ignored) {
                        }
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when ad is dismissed.
                        super.onAdDismissedFullScreenContent();

                        try {
                            ApiJobHandler.setEvent(activity,
                                    rewardedAdsToken.getString("ad_token_key") + "_DISMISSED",
                                    "user dismissed reward ads");
                        } catch (Exception ignored) {
                        }
                        // isRewardEarned is read at dismissal, so it reflects whether the reward
                        // listener has run by then.
                        callback.onRewardedAdShowDone(isRewardEarned);
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                        // Called when ad fails to show.
                        super.onAdFailedToShowFullScreenContent(adError);
                        callback.onRewardedAdShowDone(isRewardEarned);
                    }

                    @Override
                    public void onAdImpression() {
                        // Called when an impression is recorded for an ad.
                        super.onAdImpression();
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when ad is shown.
                        super.onAdShowedFullScreenContent();
                        try {
                            ApiJobHandler.setEvent(activity,
                                    rewardedAdsToken.getString("ad_token_key") + "_SHOW",
                                    "user saw reward ads");
                        } catch (Exception ignored) {
                        }
                    }
                });

                // Logs an _EARNED event carrying the reward's type and amount, then raises
                // isRewardEarned before telling the listener.
                OnUserEarnedRewardListener rewardListener = rewardItem -> {
                    int rewardAmount = rewardItem.getAmount();
                    String rewardType = rewardItem.getType();
                    try {
                        ApiJobHandler.setEvent(activity,
                                rewardedAdsToken.getString("ad_token_key") + "_EARNED",
                                "user earned rewards => " + rewardType + " : " + rewardAmount);
                    } catch (Exception ignored) {
                    }
                    isRewardEarned = true;
                    callback.onRewardEarned();
                };
                // The show is requested before onRewardedAdLoaded(true, ad) is called, so the
                // caller learns of the load after the ad is already being shown.
                ad.show(activity, rewardListener);

                callback.onRewardedAdLoaded(true, ad);
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                if (isRewardedAdTimerFinished) {
                    return;
                }

                try {
                    // Each failure takes one from ad_try_to_show and reloads. A value of 1 gives
                    // two attempts, after which _FAILED is sent and false is reported. The timeout
                    // keeps running across retries.
                    if (rewardedAdsToken.getInt("ad_try_to_show") > 0) {
                        rewardedAdsToken.put("ad_try_to_show", rewardedAdsToken.getInt("ad_try_to_show") - 1);
                        load_rewarded_ad(callback);
                    } else {
                        try {
                            ApiJobHandler.setEvent(activity,
                                    rewardedAdsToken.getString("ad_token_key") + "_FAILED",
                                    "failed to load rewarded ads.");
                        } catch (Exception ignored) {
                        }
                        rewardedAdsTimeoutHandler.removeCallbacksAndMessages(null);
                        callback.onRewardedAdLoaded(false, null);
                    }
                } catch (Exception ignored) {
                    // Any JSON or reload error ends the attempt with the timer cleared and a false
                    // report.
                    rewardedAdsTimeoutHandler.removeCallbacksAndMessages(null);
                    callback.onRewardedAdLoaded(false, null);
                }
            }
        };
        RewardedAd.load(context, adUnitId, adRequest, loadCallback);
    }
}
