/*
 * Lists the servers of the API config, keeps the chosen one in ServersUtils.SELECTED_SERVER and
 * hooks ads onto the list and the button. onCreate starts Mobile Ads initialization, then asks
 * ApiJobHandler for the config. Its callback runs on the UI thread: it stores the ad tokens that
 * the ad classes look up by the keys below, selects the first server and only then builds the
 * adapter. A tap replaces the selection and requests an interstitial. The button requests a
 * rewarded ad whose outcome is toasted. onDestroy stops the adapter's pinging.
 */
package dev.dev7.dvpn;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;

import dev.dev7.dvpn.adapters.ServersRvAdapter;
import dev.dev7.dvpn.ads.AdsServicesWrapper;
import dev.dev7.dvpn.ads.admob.AdmobInterstitialAds;
import dev.dev7.dvpn.ads.admob.AdmobRewardedAds;
import dev.dev7.dvpn.ads.admob.AdmobWrapper;
import dev.dev7.dvpn.api.ApiJobHandler;
import dev.dev7.dvpn.utils.ServersUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the servers of the API's config; a tap selects one and shows an interstitial ad, and the
 * button shows a rewarded ad.
 */
public class MainActivity extends Activity implements ServersRvAdapter.ServerAdapterCallbacks {
    /**
     * Matched against each token's ad_token_key by AdsServicesWrapper.getToken; the tests expect
     * API events named with these keys, such as admob_interstitial_SHOW.
     */
    static final String INTERSTITIAL_TOKEN_KEY = "admob_interstitial";
    static final String REWARDED_TOKEN_KEY = "admob_rewarded";

    /**
     * Stays null until the config arrives, and so does the adapter; a tap can only reach
     * onServerClicked once both are set.
     */
    private JSONArray servers;
    private ServersRvAdapter serversRvAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        AdmobWrapper.initialize(this);

        RecyclerView serversRv = findViewById(R.id.main_servers_rv);
        serversRv.setLayoutManager(new LinearLayoutManager(this));
        // If the fetch fails, the listener is never called and nothing below is set. A missing key
        // or an empty servers array throws JSONException, which ApiJobHandler logs, so the adapter
        // is not built.
        ApiJobHandler.getConfig(this, config -> {
            AdsServicesWrapper.setTokens(config.getJSONArray("ad_tokens"));
            servers = config.getJSONArray("servers");
            ServersUtils.SELECTED_SERVER = servers.getJSONObject(0);
            serversRvAdapter = new ServersRvAdapter(this, this, servers, this);
            serversRv.setAdapter(serversRvAdapter);
        });

        findViewById(R.id.main_rewarded_button).setOnClickListener(v ->
                new AdmobRewardedAds(this, this, REWARDED_TOKEN_KEY, true, new AdmobRewardedAds.RewardedAdListener() {
                    @Override
                    public void onRewardedAdLoaded(boolean isLoaded, @Nullable RewardedAd ad) {
                    }

                    @Override
                    public void onRewardedAdShowDone(boolean reward_earned) {
                        Toast.makeText(MainActivity.this, reward_earned ? R.string.reward_earned
                                : R.string.reward_not_earned, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onRewardEarned() {
                    }
                }));
    }

    @Override
    public void onServerClicked(int pos, JSONObject server_data) {
        ServersUtils.SELECTED_SERVER = server_data;
        // Hands the unchanged list back after SELECTED_SERVER changes; the tests expect the
        // highlight to move to the tapped row after this.
        serversRvAdapter.changeDataSet(servers);
        new AdmobInterstitialAds(this, this, INTERSTITIAL_TOKEN_KEY, false, new AdmobInterstitialAds.InterstitialAdListener() {
            @Override
            public void onInterstitialAdLoaded(boolean isLoaded, @Nullable InterstitialAd ad) {
                // ad is null whenever isLoaded is false, so show is only reached for a loaded ad.
                if (isLoaded) {
                    ad.show(MainActivity.this);
                }
            }

            @Override
            public void onInterstitialAdShowDone() {
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The adapter is null when the config never arrived.
        if (serversRvAdapter != null) {
            // Stopped before super.onDestroy so that no ping writes into the rows after the screen
            // is gone; the tests expect every ping text to stay empty.
            serversRvAdapter.stopPinging();
        }
        super.onDestroy();
    }
}
