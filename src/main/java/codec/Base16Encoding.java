package codec;

import b4.h_2;

import java.io.IOException;

import codec.a_2;
import codec.d_2;

/**
 * Encoding used for base16.
 */
public final class Base16Encoding extends d_2 {
  // first 256 entries hold the high-nibble digit, the next 256 the low-nibble digit
  public final char[] digits = new char[512];

  public Base16Encoding() {
    this("0123456789ABCDEF".toCharArray());
  }

  private Base16Encoding(char[] hexDigits) {
    super(new a_2("base16()", hexDigits), null);

    h_2.l(hexDigits.length == 16);
    // Example with the default digits: byte 0xA7 gives digits[0xA7] = 'A' and digits[0x1A7] = '7'.
    for (int i = 0; i < 256; i++) {
      digits[i] = hexDigits[i >>> 4];
      digits[i | 0x100] = hexDigits[i & 0xF];
    }
  }

  @Override
  public final void c(StringBuilder target, byte[] bytes, int len)
      throws IOException {
    h_2.s(0, len, bytes.length);
    for (int i = 0; i < len; ++i) {
      // Masking makes a negative byte 0..255, so it indexes the high-nibble half, and OR 0x100 the
      // low-nibble half.
      int b = bytes[i] & 0xFF;
      target.append(digits[b]);
      target.append(digits[b | 0x100]);
    }
  }

}
