/*
 * Value type naming one connection target: an OkHttp Address, the Proxy used and the resolved
 * socket address. The constructor rejects a null address or socket address but accepts a null
 * proxy. Equality and hashing cover all three fields, which lets routes act as set keys, as in
 * VpnConfigStore.forget.
 */
package net.jalvovia;

import okhttp3.Address;

import java.net.InetSocketAddress;
import java.net.Proxy;

public final class Route {
    public final Address address;
    public final Proxy proxy;
    public final InetSocketAddress socketAddress;

    public Route(Address address, Proxy proxy, InetSocketAddress socketAddress) {
        if (address == null) {
            throw new NullPointerException("address == null");
        } else if (socketAddress == null) {
            throw new NullPointerException("inetSocketAddress == null");
        } else {
            this.address = address;
            this.proxy = proxy;
            this.socketAddress = socketAddress;
        }
    }

    /**
     * Calls equals on the other route's proxy, so a null proxy there throws NullPointerException.
     */
    public final boolean equals(Object obj) {
        if (obj instanceof Route) {
            Route other = (Route) obj;
            return other.address.equals(this.address) && other.proxy.equals(this.proxy) && other.socketAddress.equals(this.socketAddress);
        } else {
            return false;
        }
    }

    public final int hashCode() {
        // The usual 17/31 scheme unrolled: 527 is 17 × 31, and each further field is added after
        // multiplying by 31.
        return ((((this.address.hashCode() + 527) * 31) + this.proxy.hashCode()) * 31) + this.socketAddress.hashCode();
    }

    public final String toString() {
        // Shows only the socket address, so two routes that differ by address or proxy can print
        // the same.
        return "Route{" + this.socketAddress + "}";
    }
}
