package compat;

import android.content.Intent;
import android.net.IpPrefix;
import android.net.Uri;
import android.net.VpnService;

/**
 * Static helpers around VpnService.Builder, one place for the names the callers import.
 */
public final class VpnBuilderCompat {

    private VpnBuilderCompat() {
    }

    // Keeps the prefix out of the tunnel; the platform call exists from API 33 on.
    public static VpnService.Builder excludeRoute(VpnService.Builder builder, IpPrefix prefix) {
        return builder.excludeRoute(prefix);
    }

    // Each prefix is kept out of the tunnel (API 33 on), as LightTUNBackend does for its server.
    public static void addExcludedRoutes(VpnService.Builder builder, java.util.List<IpPrefix> prefixes) {
        for (IpPrefix prefix : prefixes) {
            builder.excludeRoute(prefix);
        }
    }

    // The host route of one address (/32 for IPv4, /128 for IPv6): the tunnel's own server.
    public static java.util.List<IpPrefix> getLocalRoutes(java.net.InetAddress address) {
        int bits = address instanceof java.net.Inet4Address ? 32 : 128;
        return java.util.Collections.singletonList(new IpPrefix(address, bits));
    }

    // The /24 network around an IPv4 address (the emulator's host network).
    public static java.util.List<IpPrefix> getSubnetRoutes(java.net.InetAddress address) {
        return java.util.Collections.singletonList(new IpPrefix(address, 24));
    }

    // The typed form of getParcelableExtra (API 33 on) for a shared file's stream.
    public static Uri getParcelableStream(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    }
}
