package routing;

import android.net.VpnService;

import app.vpn.ui.ThemeCompat;

/**
 * The V2Ray tunnel's share routes: the same LAN exclusion LightTUNBackend applies, so proxy
 * clients on the LAN stay reachable while sharing is on.
 */
public final class ShareRouteConfig {

    private ShareRouteConfig() {
    }

    public static void apply(VpnService.Builder builder, boolean shareEnabled) {
        ThemeCompat.excludeLocalNetworks(builder, shareEnabled);
    }
}
