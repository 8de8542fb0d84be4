/*
 * Owns the "dns_prefs" shared preferences for tunnel tuning values and brings older stored values
 * forward when constructed. The constructor runs four migrations in order. Each is guarded by its
 * own flag, written in the same edit, so each runs once per install. apply updates the in-memory
 * values at once, so later migrations read what earlier ones wrote. The setters clamp their input
 * before storing it.
 */
package app.prefs;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

public final class DnsPrefs {
public final SharedPreferences prefs;
private static final String PREFS_NAME = "dns_prefs";
private static final String KEY_MTU_MIGRATED = "mtu_migrated_wireguard_only_v1";
private static final String KEY_WG_INTERFACE_MTU = "wg_interface_mtu";
private static final String KEY_MTU = "mtu";
private static final String KEY_CAMO_MIGRATED_ZOOM_V2 = "camo_migrated_zoom_v2";
private static final String KEY_CAMO_MODE = "camo_mode";
private static final String KEY_DNS_MIGRATED_NO_DOT_V3 = "dns_migrated_no_dot_v3";
private static final String KEY_DNS_MIGRATED_NO_DOT_V4 = "dns_migrated_no_dot_v4";
private static final String KEY_DNS_PRIMARY = "dns_address";
private static final String KEY_DNS_SECONDARY = "dns_address_secondary";
private static final String KEY_PACKETS_PER_PORT = "packets_per_port";
private static final String KEY_EXTRA_SOCKETS = "extra_sockets";
private static final String KEY_REPLY_KEEPALIVE_MS = "reply_keepalive_ms";

// Runs one-time migrations of stored MTU, camouflage mode and DNS settings.
public DnsPrefs(ContextWrapper base) {
    prefs = base.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    // A legacy "wg_interface_mtu" moves into "mtu" unchanged, with a negative value becoming 1500,
    // and the old key is removed. Otherwise a stored positive "mtu" is reduced by 82 with a floor
    // of 576, so 1500 gives 1418 and 600 gives 576. Zero or negative values stay as they are.
    if (!prefs.getBoolean(KEY_MTU_MIGRATED, false)) {
        SharedPreferences.Editor ed = prefs.edit().putBoolean(KEY_MTU_MIGRATED, true);
        if (prefs.contains(KEY_WG_INTERFACE_MTU)) {
            int legacyWg = prefs.getInt(KEY_WG_INTERFACE_MTU, 1500);
            ed.putInt(KEY_MTU, legacyWg >= 0 ? legacyWg : 1500).remove(KEY_WG_INTERFACE_MTU);
        } else if (prefs.contains(KEY_MTU)) {
            int old = prefs.getInt(KEY_MTU, 1500);
            if (old > 0) {
                int wg = old - 82;
                ed.putInt(KEY_MTU, Math.max(576, wg));
            }
        }
        ed.apply();
    }
    if (!prefs.getBoolean(KEY_CAMO_MIGRATED_ZOOM_V2, false)) {
        // Only camouflage mode 1 is rewritten, to 3. Every other value is left alone, including a
        // missing one, which reads as 0.
        if (prefs.getInt(KEY_CAMO_MODE, 0) == 1) {
            prefs.edit().putInt(KEY_CAMO_MODE, 3).putBoolean(KEY_CAMO_MIGRATED_ZOOM_V2, true).apply();
        } else {
            prefs.edit().putBoolean(KEY_CAMO_MIGRATED_ZOOM_V2, true).apply();
        }
    }
    if (!prefs.getBoolean(KEY_DNS_MIGRATED_NO_DOT_V3, false)) {
        SharedPreferences.Editor ed = prefs.edit().putBoolean(KEY_DNS_MIGRATED_NO_DOT_V3, true);
        String primary = prefs.getString(KEY_DNS_PRIMARY, "");
        String secondary = prefs.getString(KEY_DNS_SECONDARY, "");
        boolean primaryStale = primary != null && (primary.startsWith("8.8.") || primary.startsWith("223.") || primary.isEmpty());
        if (primaryStale) ed.putString(KEY_DNS_PRIMARY, "8.8.8.8");
        boolean secondaryStale = secondary != null && (secondary.startsWith("8.8.") || secondary.startsWith("223.") || secondary.isEmpty());
        if (secondaryStale) ed.putString(KEY_DNS_SECONDARY, "8.8.4.4");
        ed.apply();
    }
    if (!prefs.getBoolean(KEY_DNS_MIGRATED_NO_DOT_V4, false)) {
        SharedPreferences.Editor ed = prefs.edit().putBoolean(KEY_DNS_MIGRATED_NO_DOT_V4, true);
        String primary = prefs.getString(KEY_DNS_PRIMARY, "");
        String secondary = prefs.getString(KEY_DNS_SECONDARY, "");
        // Only addresses starting with 223. are rewritten here. Other values set after the v3
        // migration survive.
        if (primary != null && primary.startsWith("223.")) ed.putString(KEY_DNS_PRIMARY, "8.8.8.8");
        if (secondary != null && secondary.startsWith("223.")) ed.putString(KEY_DNS_SECONDARY, "8.8.4.4");
        ed.apply();
    }
}

public final void setMtu(final int v) {
    // Only negative values become 1500; zero is stored as given.
    prefs.edit().putInt(KEY_MTU, v < 0 ? 1500 : v).apply();
}
public final void setPacketsPerPort(final int n) {
    int v = n;
    // Values below 1 become 2, not 1, and values above 10000 are capped. For example 0 gives 2 and
    // 20000 gives 10000.
    if (v < 1) v = 2;
    if (v > 10000) v = 10000;
    prefs.edit().putInt(KEY_PACKETS_PER_PORT, v).apply();
}
public final void setExtraSockets(final int n) {
    // Clamped to 0 through 7, so -3 gives 0 and 9 gives 7.
    int v = Math.max(0, Math.min(7, n));
    prefs.edit().putInt(KEY_EXTRA_SOCKETS, v).apply();
}
public final void setReplyKeepaliveMs(final int ms) {
    int v = ms;
    // Values below 500 become 4000, not 500, and values above 50000 are capped. For example 300
    // gives 4000 and 60000 gives 50000.
    if (v < 500) v = 4000;
    if (v > 50000) v = 50000;
    prefs.edit().putInt(KEY_REPLY_KEEPALIVE_MS, v).apply();
}

}
