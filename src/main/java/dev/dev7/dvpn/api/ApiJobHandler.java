package dev.dev7.dvpn.api;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import dev.dev7.dvpn.R;
import dev.dev7.dvpn.network.HttpRequestWrapper;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the app's API, at the api_base_url string: the config (servers and ad tokens) and the
 * ad events.
 */
public class ApiJobHandler {
    private static final String TAG = "ApiJobHandler";

    public interface ConfigListener {
        void onConfigLoaded(JSONObject config) throws JSONException;
    }

    /**
     * Fetches the config off the main thread and hands it to the listener on the UI thread. A
     * failed fetch is logged and the listener is not called.
     */
    public static void getConfig(Activity activity, ConfigListener listener) {
        String url = activity.getString(R.string.api_base_url) + "config.json";
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                String config = new String(HttpRequestWrapper.request(url, null), StandardCharsets.UTF_8);
                activity.runOnUiThread(() -> {
                    try {
                        listener.onConfigLoaded(new JSONObject(config));
                    } catch (JSONException e) {
                        Log.e(TAG, "unreadable config", e);
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "config fetch failed", e);
            }
        });
    }

    /**
     * Posts the event to the API off the main thread. A failure is ignored, as the callers ignore
     * it.
     */
    public static void setEvent(Activity activity, String key, String description) {
        String url = activity.getString(R.string.api_base_url) + "events";
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                HttpRequestWrapper.request(url, new JSONObject().put("key", key).put("description", description).toString());
            } catch (Exception ignored) {
            }
        });
    }
}
