// Stand-in for the WireGuard Android tunnel library's Tunnel interface (not served here).
package com.wireguard.android.backend;

public interface Tunnel {
    enum State {
        DOWN,
        UP
    }

    String getName();

    void onStateChange(State newState);
}
