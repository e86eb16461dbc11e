package dev.dev7.dvpn.ads;

import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the ad tokens of the API's config.
 */
public class AdsServicesWrapper {
    private static JSONArray adTokens = new JSONArray();

    public static void setTokens(JSONArray tokens) {
        adTokens = tokens;
    }

    /**
     * Returns a new copy of a token with that key, since the ad classes count their retries down in
     * it: one marked ad_always_live where that is preferred and one exists, else the first. Null
     * where no token has the key.
     */
    @Nullable
    public static JSONObject getToken(String token_key, boolean prefer_always_live_token) {
        JSONObject found = null;
        for (int i = 0; i < adTokens.length(); i++) {
            JSONObject token = adTokens.optJSONObject(i);
            if (token != null && token_key.equals(token.optString("ad_token_key")) && (found == null
                    || prefer_always_live_token && token.optBoolean("ad_always_live") && !found.optBoolean("ad_always_live"))) {
                found = token;
            }
        }
        try {
            return found == null ? null : new JSONObject(found.toString());
        } catch (JSONException e) {
            return null;
        }
    }
}
