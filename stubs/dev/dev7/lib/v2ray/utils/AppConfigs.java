// Stand-in for the VPN core library's configs (dev.dev7.lib.v2ray), served by no registry here:
// only the connection states, and the current one, which stays disconnected unless a test sets it.
package dev.dev7.lib.v2ray.utils;

public class AppConfigs {
    public enum V2RAY_STATES { V2RAY_CONNECTED, V2RAY_DISCONNECTED }

    public static V2RAY_STATES V2RAY_STATE = V2RAY_STATES.V2RAY_DISCONNECTED;
}
