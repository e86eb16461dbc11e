/*
 * Robolectric tests drive MainActivity from launch against a local HTTP server that ApiServer
 * starts over the stubs/example folder, on the port of the app's api_base_url string. The server
 * is started once and shared by every test until stopApi. Each test starts with events.log deleted
 * and the V2Ray state set to disconnected, so neither logged events nor the connection state carry
 * over between tests. Tests wait by polling through waitFor, which sleeps and idles the main
 * looper, and they read rows through helpers that look views up by adapter position. The last
 * tests call the AdMob ad classes and AdsServicesWrapper token lookup directly.
 */
package dev.dev7.dvpn;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import apistub.ApiServer;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.sun.net.httpserver.HttpServer;
import dev.dev7.dvpn.adapters.ServersRvAdapter;
import dev.dev7.dvpn.ads.AdsServicesWrapper;
import dev.dev7.dvpn.ads.admob.AdmobInterstitialAds;
import dev.dev7.dvpn.ads.admob.AdmobRewardedAds;
import dev.dev7.dvpn.ads.admob.AdmobWrapper;
import dev.dev7.dvpn.utils.ServersUtils;
import dev.dev7.lib.v2ray.utils.AppConfigs;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The app from its start, against the API stand-in serving stubs/example. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The path is relative, so it resolves against the JVM working directory, and the tests must
     * run from the folder that holds stubs.
     */
    private static final File FOLDER = new File("stubs/example");
    /**
     * The tests read this log to see which events reached the API, and waitForEvent only matches
     * text written since the last delete.
     */
    private static final File EVENTS = new File(FOLDER, "events.log");
    /**
     * This is static because JUnit makes a new instance for each test; null means the server has
     * not started yet.
     */
    private static HttpServer api;

    @Before
    public void setUp() throws Exception {
        // The server starts lazily here, where the Robolectric application is available, and later
        // tests reuse it. The port comes from the configured base URL so that the app's requests
        // reach it; a base URL with port 8080 gives 8080.
        if (api == null) {
            String base = RuntimeEnvironment.getApplication().getString(R.string.api_base_url);
            api = ApiServer.start(FOLDER, URI.create(base).getPort());
        }
        // The result of delete is ignored, so a missing file is fine.
        EVENTS.delete();
        // V2RAY_STATE is static and showsNoPingWhileTheVpnIsConnected sets it to connected, so it
        // is reset for every test.
        AppConfigs.V2RAY_STATE = AppConfigs.V2RAY_STATES.V2RAY_DISCONNECTED;
    }

    @AfterClass
    public static void stopApi() {
        // stop(0) does not wait for open exchanges. Setting the field to null lets a later run in
        // the same JVM start the server again.
        api.stop(0);
        api = null;
    }

    /**
     * The condition is polled up to 500 times with 10 ms sleeps, about 5 seconds in all. The main
     * looper is idled after each sleep so that work posted from background threads runs. The
     * condition is checked before the first sleep, so one that is already true returns at once;
     * the final assertTrue fails the test on timeout.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void waitForEvent(String event) throws InterruptedException {
        waitFor(() -> {
            try {
                // An IOException, such as the file not existing yet, counts as the event not
                // having arrived.
                return Files.readString(EVENTS.toPath()).contains(event);
            } catch (IOException e) {
                return false;
            }
        });
    }

    /**
     * setup runs the activity through create, start and resume. The wait is for the three rows of
     * the stub config and for AdMob to be enabled, so the ad tests do not race initialization.
     */
    private static ActivityController<MainActivity> start() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> rows(controller.get()).getChildCount() == 3 && AdmobWrapper.IS_ADMOB_ENABLED);
        return controller;
    }

    private static RecyclerView rows(Activity activity) {
        return activity.findViewById(R.id.main_servers_rv);
    }

    /**
     * findViewHolderForAdapterPosition gives null for a position that is not bound, so this throws
     * unless the row is laid out.
     */
    private static View row(Activity activity, int pos) {
        return rows(activity).findViewHolderForAdapterPosition(pos).itemView;
    }

    private static String text(Activity activity, int pos, int id) {
        return ((TextView) row(activity, pos).findViewById(id)).getText().toString();
    }

    /**
     * getCreatedFromResId gives the drawable resource the background was inflated from, which lets
     * the tests compare it with drawable ids.
     */
    private static int background(Activity activity, int pos) {
        return shadowOf(row(activity, pos).getBackground()).getCreatedFromResId();
    }

    // Each row shows the server's title, subtitle, flag and ping; the first is selected.
    @Test
    public void listsTheServersOfTheConfig() throws Exception {
        MainActivity activity = start().get();
        // Pings and flags load asynchronously, so the wait is for every row to show digits
        // followed by " ms" and a non-null image.
        waitFor(() -> {
            for (int pos = 0; pos < 3; pos++) {
                if (!text(activity, pos, R.id.is_server_ping).matches("\\d+ ms")
                        || ((ImageView) row(activity, pos).findViewById(R.id.is_server_image)).getDrawable() == null) {
                    return false;
                }
            }
            return true;
        });
        // Row 1 is the second server of the stub config.
        assertEquals("Green", text(activity, 1, R.id.is_server_name));
        assertEquals("Loopback 2", text(activity, 1, R.id.is_server_desc));
        assertEquals(R.drawable.bg_item_server_selected, background(activity, 0));
        assertEquals(R.drawable.bg_item_server, background(activity, 1));
    }

    @Test
    public void showsNoPingWhileTheVpnIsConnected() throws Exception {
        // The state is set before start, so the adapter sees it connected on the first bind.
        AppConfigs.V2RAY_STATE = AppConfigs.V2RAY_STATES.V2RAY_CONNECTED;
        MainActivity activity = start().get();
        for (int pos = 0; pos < 3; pos++) {
            assertEquals("N/A", text(activity, pos, R.id.is_server_ping));
        }
    }

    // A tap selects the server, moves the highlight and shows an interstitial,
    // whose events reach the API.
    @Test
    public void tapSelectsTheServerAndShowsAnInterstitial() throws Exception {
        MainActivity activity = start().get();
        row(activity, 1).performClick();
        // Idling runs the work the click posted before SELECTED_SERVER is read.
        shadowOf(getMainLooper()).idle();
        assertEquals("2", ServersUtils.SELECTED_SERVER.getString("vpn_server_id"));
        assertEquals(R.drawable.bg_item_server, background(activity, 0));
        assertEquals(R.drawable.bg_item_server_selected, background(activity, 1));
        // These are the exact JSON strings expected in events.log; each key joins the token key
        // with the event name.
        waitForEvent("{\"key\":\"admob_interstitial_SHOW\",\"description\":\"user saw interstitial ads\"}");
        waitForEvent("{\"key\":\"admob_interstitial_DISMISSED\",\"description\":\"user dismissed interstitial ads\"}");
    }

    // The button shows a rewarded ad and the app tells the user the reward was earned.
    @Test
    public void buttonShowsARewardedAdAndReportsTheReward() throws Exception {
        MainActivity activity = start().get();
        activity.findViewById(R.id.main_rewarded_button).performClick();
        // The wait is on the latest toast, because the reward arrives asynchronously.
        waitFor(() -> activity.getString(R.string.reward_earned).equals(ShadowToast.getTextOfLatestToast()));
        waitForEvent("admob_rewarded_SHOW");
        waitForEvent("{\"key\":\"admob_rewarded_EARNED\",\"description\":\"user earned rewards => reward : 1\"}");
        waitForEvent("admob_rewarded_DISMISSED");
    }

    // Leaving the screen stops every queued ping, not only the last one bound.
    @Test
    public void leavingTheScreenStopsEveryQueuedPing() throws Exception {
        // hold blocks the serial executor, so the ping tasks queued during start stay queued until
        // after the activity is destroyed.
        CountDownLatch hold = new CountDownLatch(1);
        CountDownLatch drained = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        MainActivity activity;
        try {
            ActivityController<MainActivity> controller = start();
            activity = controller.get();
            // The activity is destroyed while its pings are still waiting behind hold.
            controller.pause().stop().destroy();
        } finally {
            // The executor is released in finally, so a failing start does not leave it blocked
            // for later tests.
            hold.countDown();
        }
        // SERIAL_EXECUTOR runs tasks in the order they were queued. Once drained counts down,
        // every ping queued before it has run or been dropped.
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        drained.await();
        // Idling delivers any ping results posted back to the main thread before the rows are
        // checked.
        shadowOf(getMainLooper()).idle();
        for (int pos = 0; pos < 3; pos++) {
            assertEquals("", text(activity, pos, R.id.is_server_ping));
        }
    }

    // A row whose item lacks a key shows nothing of the server it showed before, and a tap on
    // it selects none.
    @Test
    public void rowWithAMissingKeyKeepsNothingOfTheServerBefore() throws Exception {
        MainActivity activity = start().get();
        // JSONObject does not override equals, so the final assertion checks that this very object
        // is still the one selected.
        JSONObject selected = ServersUtils.SELECTED_SERVER;
        // The single item has only an id, with none of the keys the row displays.
        JSONArray servers = new JSONArray().put(new JSONObject().put("vpn_server_id", "9"));
        ((ServersRvAdapter) rows(activity).getAdapter()).changeDataSet(servers);
        shadowOf(getMainLooper()).idle();
        // The name is empty instead of keeping the text the reused row showed before.
        assertEquals("", text(activity, 0, R.id.is_server_name));
        row(activity, 0).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(selected, ServersUtils.SELECTED_SERVER);
    }

    // Whatever the token, the listener gets exactly one answer.
    @Test
    public void interstitialAnswersOnceWhateverItsToken() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each token sends the load down a different path, and in each case the listener must
        // still get exactly one false.
        AdsServicesWrapper.setTokens(new JSONArray("[{ad_token_key: failing, ad_token_value: '', ad_timeout: 500, ad_try_to_show: 2},"
                + "{ad_token_key: no_unit, ad_timeout: 500, ad_try_to_show: 0},"
                + "{ad_token_key: late, ad_token_value: u, ad_timeout: 0, ad_try_to_show: 0},"
                + "{ad_token_key: ok, ad_token_value: u, ad_timeout: 500, ad_try_to_show: 0}]"));
        // With AdMob disabled, even the ok token answers false.
        AdmobWrapper.IS_ADMOB_ENABLED = false;
        assertEquals(List.of(false), loadInterstitial(activity, "ok"));
        AdmobWrapper.IS_ADMOB_ENABLED = true;
        // A key that is not among the tokens also gives a single false.
        assertEquals(List.of(false), loadInterstitial(activity, "missing"));
        assertEquals(List.of(false), loadInterstitial(activity, "failing"));
        // A failed load is also reported to the API as a FAILED event under the token key.
        waitForEvent("{\"key\":\"failing_FAILED\",\"description\":\"failed to load interstitial ads.\"}");
        assertEquals(List.of(false), loadInterstitial(activity, "late"));
        assertEquals(List.of(false), loadInterstitial(activity, "no_unit"));
        // The rewarded class gets the same check with the no_unit token.
        List<Boolean> answers = new ArrayList<>();
        new AdmobRewardedAds(activity, activity, "no_unit", false, new AdmobRewardedAds.RewardedAdListener() {
            @Override
            public void onRewardedAdLoaded(boolean isLoaded, @Nullable RewardedAd ad) {
                answers.add(isLoaded);
            }

            @Override
            public void onRewardedAdShowDone(boolean reward_earned) {
            }

            @Override
            public void onRewardEarned() {
            }
        });
        // Advancing the fake clock by one second passes the 500 ms timeouts, so any second answer
        // from a timeout would show up in the list.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of(false), answers);
    }

    /**
     * Every load callback is collected, so a list of a single false proves there was exactly one
     * failing answer.
     */
    private static List<Boolean> loadInterstitial(Activity activity, String key) {
        List<Boolean> answers = new ArrayList<>();
        new AdmobInterstitialAds(activity, activity, key, false, new AdmobInterstitialAds.InterstitialAdListener() {
            @Override
            public void onInterstitialAdLoaded(boolean isLoaded, @Nullable InterstitialAd ad) {
                answers.add(isLoaded);
            }

            @Override
            public void onInterstitialAdShowDone() {
            }
        });
        // The wait covers the 500 ms token timeouts for the same reason as in the rewarded check.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        return answers;
    }

    // The ad classes count retries down in their token, so each gets its own copy.
    @Test
    public void getTokenGivesACopyOfTheTokenAskedFor() throws Exception {
        // Both tokens share one key, and only the second is flagged ad_always_live.
        AdsServicesWrapper.setTokens(new JSONArray("[{ad_token_key: k, ad_token_value: first},"
                + "{ad_token_key: k, ad_token_value: live, ad_always_live: true}]"));
        // With false the first match is returned; with true the ad_always_live entry is returned.
        assertEquals("first", AdsServicesWrapper.getToken("k", false).getString("ad_token_value"));
        assertEquals("live", AdsServicesWrapper.getToken("k", true).getString("ad_token_value"));
        // Changing the returned object must leave the stored token unchanged, as the next lookup
        // shows.
        AdsServicesWrapper.getToken("k", false).put("ad_token_value", "changed");
        assertEquals("first", AdsServicesWrapper.getToken("k", false).getString("ad_token_value"));
        // An unknown key gives null.
        assertNull(AdsServicesWrapper.getToken("other", true));
    }
}
