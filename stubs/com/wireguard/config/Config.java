// Stand-in for the WireGuard library's tunnel Config (not served here): only named by
// LightTUNBackend.setState, which refuses it.
package com.wireguard.config;

public final class Config {
}
