// Stand-in for the VPN core library's controller (dev.dev7.lib.v2ray): no VPN runs here, so it
// only reports the state that AppConfigs holds.
package dev.dev7.lib.v2ray;

import dev.dev7.lib.v2ray.utils.AppConfigs;

public class V2rayController {
    public static AppConfigs.V2RAY_STATES getConnectionState() {
        return AppConfigs.V2RAY_STATE;
    }
}
