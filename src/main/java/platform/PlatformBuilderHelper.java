package platform;

import android.net.VpnService;

/**
 * Builder settings that exist only from Android 10 (API 29) on; LightTUNBackend calls this there.
 */
public final class PlatformBuilderHelper {

    private PlatformBuilderHelper() {
    }

    // The tunnel is not metered of itself: the underlying network decides, as on the V2Ray path.
    public static void configureBuilder(VpnService.Builder builder) {
        builder.setMetered(false);
    }
}
