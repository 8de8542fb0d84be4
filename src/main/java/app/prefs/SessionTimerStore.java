/*
 * Tracks a countdown of remaining session time, the elapsedRealtime moment the running session
 * started, and the wall-clock time of the last reward, all in one preferences file.
 * TrafficCounters carries these as rxBytes, txBytes and lastSeen respectively. Every save signs
 * the three longs with an HMAC key held in the Android keystore, and every load checks that
 * signature and wipes all four keys on a mismatch. Remaining time is measured with
 * SystemClock.elapsedRealtime, while the cooldown uses System.currentTimeMillis.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;

public final class SessionTimerStore {
    public final SharedPreferences prefs;

    public SessionTimerStore(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences("free_session", 0);
    }

    /**
     * Zero or negative amounts are ignored. While a session is running (start above zero), time
     * already used is deducted and the start is reset to now, so the deduction is not counted
     * again later. Example: 3,600,000 remaining with a start 600,000 ms ago becomes 3,000,000;
     * adding 1,800,000 stores 4,800,000 with a fresh start.
     */
    public final void addRemainingMs(long ms) {
        if (ms <= 0) {
            return;
        }
        TrafficCounters counters = loadSession();
        if (counters.txBytes > 0) {
            long elapsed = SystemClock.elapsedRealtime() - counters.txBytes;
            counters.rxBytes = Math.max(0L, counters.rxBytes - elapsed);
            counters.txBytes = SystemClock.elapsedRealtime();
        }
        // Remaining time is capped at five days.
        counters.rxBytes = Math.min(counters.rxBytes + ms, 432000000L);
        saveSession(counters);
    }

    /**
     * Computes the live value without saving it. Example: 3,600,000 stored with a start 1,000,000
     * ms ago returns 2,600,000, and the result never goes below zero.
     */
    public final long getRemainingMs() {
        TrafficCounters counters = loadSession();
        if (counters.txBytes > 0) {
            long elapsed = SystemClock.elapsedRealtime() - counters.txBytes;
            return Math.max(0L, counters.rxBytes - elapsed);
        }
        return Math.max(0L, counters.rxBytes);
    }

    /**
     * Returns zero when no reward time is stored. Example: a last reward 240,000 ms ago gives
     * 600,000 − 240,000 = 360,000.
     */
    public final long getCooldownMs() {
        TrafficCounters counters = loadSession();
        if (counters.lastSeen <= 0) {
            return 0L;
        }
        // Ten-minute cooldown after the last reward.
        long remaining = 600000L - (System.currentTimeMillis() - counters.lastSeen);
        return remaining > 0 ? remaining : 0L;
    }

    public final TrafficCounters loadSession() {
        long remaining = this.prefs.getLong("remaining_ms", 0L);
        long sessionStart = this.prefs.getLong("session_start_elapsed_ms", 0L);
        long lastReward = this.prefs.getLong("last_reward_wall_ms", 0L);
        String storedSig = this.prefs.getString("integrity_sig", null);
        if (storedSig != null) {
            String expectedSig = signSession(remaining, sessionStart, lastReward);
            // A null expected signature, for example when the keystore key cannot be loaded, also
            // counts as a mismatch and clears the stored session.
            if (expectedSig == null || !expectedSig.equals(storedSig)) {
                this.prefs.edit().remove("remaining_ms").remove("session_start_elapsed_ms").remove("last_reward_wall_ms").remove("integrity_sig").apply();
                return new TrafficCounters();
            }
        } else if (remaining > 0) {
            // Unsigned data from before signing existed: keep it and sign it now.
            TrafficCounters migrated = new TrafficCounters();
            migrated.rxBytes = Math.min(remaining, 432000000L);
            migrated.txBytes = sessionStart;
            migrated.lastSeen = lastReward;
            saveSession(migrated);
            return migrated;
        }
        // Reached when the signature matched or nothing signed is stored with a positive remaining
        // time; values are clamped to zero or more, and remaining is also capped at five days.
        TrafficCounters counters = new TrafficCounters();
        counters.rxBytes = Math.min(Math.max(0L, remaining), 432000000L);
        counters.txBytes = Math.max(0L, sessionStart);
        counters.lastSeen = Math.max(0L, lastReward);
        return counters;
    }

    /**
     * When signing fails, no new signature is written and any earlier one stays in place, so the
     * next load compares the new values against the old signature.
     */
    public final void saveSession(TrafficCounters session) {
        String integritySig = signSession(session.rxBytes, session.txBytes, session.lastSeen);
        android.content.SharedPreferences.Editor edit = this.prefs.edit().putLong("remaining_ms", session.rxBytes).putLong("session_start_elapsed_ms", session.txBytes).putLong("last_reward_wall_ms", session.lastSeen);
        if (integritySig != null) {
            edit.putString("integrity_sig", integritySig);
        }
        edit.apply();
    }

    // The names the VPN service uses for the three calls above.
    public final long remainingMs() {
        return getRemainingMs();
    }

    public final TrafficCounters loadCounters() {
        return loadSession();
    }

    public final void saveCounters(TrafficCounters counters) {
        saveSession(counters);
    }

    /**
     * HMAC-SHA256 over 24 bytes holding the three values as big-endian longs in this fixed order,
     * returned as Base64 with NO_WRAP. Changing the order or size would make every stored
     * signature fail on the next load. Any failure returns null.
     */
    public static String signSession(long remaining, long sessionStart, long lastReward) {
        try {
            SecretKey key = getIntegrityKey();
            if (key == null) {
                return null;
            }
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(key);
            ByteBuffer buf = ByteBuffer.allocate(24);
            buf.putLong(remaining);
            buf.putLong(sessionStart);
            buf.putLong(lastReward);
            return Base64.encodeToString(mac.doFinal(buf.array()), 2);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reuses the key stored under the alias, or else generates one there with purposes 12 (sign
     * and verify). A newly generated key cannot match signatures made with an earlier key, so the
     * next load would clear any previously signed session. Any failure returns null.
     */
    public static SecretKey getIntegrityKey() {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            if (ks.containsAlias("vultra_session_integrity")) {
                KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) ks.getEntry("vultra_session_integrity", null);
                if (entry != null) {
                    return entry.getSecretKey();
                }
            }
            KeyGenerator kg = javax.crypto.KeyGenerator.getInstance("HmacSHA256", "AndroidKeyStore");
            KeyGenParameterSpec.Builder builder2 = new KeyGenParameterSpec.Builder("vultra_session_integrity", 12);
            KeyGenParameterSpec spec2 = builder2.build();
            kg.init(spec2);
            return kg.generateKey();
        } catch (Exception e) {
            return null;
        }
    }
}
