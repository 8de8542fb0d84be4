// Stand-in for the WireGuard Android tunnel library's per-tunnel Statistics (not served here):
// LightTUNBackend only creates it.
package com.wireguard.android.backend;

public class Statistics {
}
