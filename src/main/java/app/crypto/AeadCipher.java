package app.crypto;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AEAD for the app's UDP messages: AES-256-GCM with a 32-byte key, a 12-byte nonce, a 16-byte tag
 * and the 7 header bytes as associated data. Also reads the 64-bit value a reply's first fragment
 * carries in bytes 2-9.
 */
public final class AeadCipher {

    private AeadCipher() {
    }

    // Returns ciphertext followed by the tag, or null when the key, nonce or cipher is unusable.
    public static byte[] encrypt(byte[] key, byte[] nonce, byte[] aad, byte[] plaintext) {
        return run(Cipher.ENCRYPT_MODE, key, nonce, aad, plaintext);
    }

    // Returns the plaintext, or null when the tag does not verify.
    public static byte[] decrypt(byte[] key, byte[] nonce, byte[] aad, byte[] ciphertextAndTag) {
        return run(Cipher.DECRYPT_MODE, key, nonce, aad, ciphertextAndTag);
    }

    private static byte[] run(int mode, byte[] key, byte[] nonce, byte[] aad, byte[] data) {
        if (key == null || key.length != 32 || nonce == null || nonce.length != 12 || data == null) return null;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            if (aad != null) cipher.updateAAD(aad);
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    // The server list version: big-endian long in bytes 2-9 of fragment 0.
    public static long readVersion(byte[] fragment) {
        return readLong(fragment, 2);
    }

    // The admin notice id: big-endian long in bytes 2-9 of fragment 0.
    public static long readNoticeId(byte[] fragment) {
        return readLong(fragment, 2);
    }

    // The tunnel address of an imported key pair: a /32 in 10.10.0.0/16 taken from the public key,
    // so one key always gets the same address.
    public static String toAddress(app.notice.WireGuardKeyPair pair) {
        byte[] pub = pair.publicKey;
        return "10.10." + (pub[0] & 0xFF) + "." + Math.max(2, pub[1] & 0xFF) + "/32";
    }

    private static long readLong(byte[] buf, int off) {
        long v = 0;
        for (int i = 0; i < 8; i++) v = (v << 8) | (buf[off + i] & 0xFF);
        return v;
    }

    // The screens' background: the theme's surface with the accent fading in from the top. It has
    // a constant state, so callers can take independent copies of it.
    public static LayerDrawable createBackgroundDrawable(Context context, int accent) {
        ColorDrawable surface = new ColorDrawable(isDarkTheme(context) ? 0xFF121212 : 0xFFF5F7FA);
        GradientDrawable glow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {(accent & 0x00FFFFFF) | 0x40000000, accent & 0x00FFFFFF});
        return new LayerDrawable(new Drawable[] {surface, glow});
    }

    // True when the current configuration is in night mode (BaseActivity sets it from the saved
    // preference).
    public static boolean isDarkTheme(Context context) {
        int night = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return night == Configuration.UI_MODE_NIGHT_YES;
    }
}
