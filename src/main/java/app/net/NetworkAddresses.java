package app.net;

import android.net.IpPrefix;

import java.net.InetAddress;

/**
 * Builds the address prefixes of the local ranges that the tunnel leaves out (API 33+).
 */
public final class NetworkAddresses {

    private NetworkAddresses() {
    }

    public static IpPrefix prefix16(InetAddress address) {
        return new IpPrefix(address, 16);
    }

    public static IpPrefix prefix12(InetAddress address) {
        return new IpPrefix(address, 12);
    }
}
