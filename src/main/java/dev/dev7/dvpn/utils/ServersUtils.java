package dev.dev7.dvpn.utils;

import org.json.JSONObject;

public class ServersUtils {
    /**
     * The selected server. The app sets it to the first server of the list until one is chosen.
     */
    public static JSONObject SELECTED_SERVER;
}
