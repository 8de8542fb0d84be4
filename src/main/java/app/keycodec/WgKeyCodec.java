/*
 * Turns a base64 WireGuard key into its raw bytes. Text that is not base64, or that does not
 * decode to exactly 32 bytes, is rejected with a KeyFormatException.
 */
package app.keycodec;

import android.util.Base64;

/** Decodes the base64 form of a WireGuard (Curve25519) key. */
public final class WgKeyCodec {

    public static final int KEY_LENGTH = 32;

    private WgKeyCodec() {
    }

    public static byte[] decode(String base64) throws KeyFormatException {
        byte[] key;
        try {
            key = Base64.decode(base64.trim(), Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new KeyFormatException("not base64");
        }
        // A key of 32 bytes encodes to 44 characters ending in one '='. Base64 of any other length
        // fails here.
        if (key.length != KEY_LENGTH) {
            throw new KeyFormatException("key is " + key.length + " bytes, not " + KEY_LENGTH);
        }
        return key;
    }
}
