package codec;

import b4.h_2;

import java.io.IOException;

import codec.a_2;
import codec.d_2;

/**
 * Base64 encoding over the given alphabet, padded with '='.
 */
public final class Base64Encoding extends d_2 {
  public Base64Encoding(String name, String alphabetChars) {
    super(new a_2(name, alphabetChars.toCharArray()), '=');
    // The alphabet must hold exactly 64 characters, one per 6-bit value.
    h_2.l(alphabetChars.length() == 64);
  }

  @Override
  public final void c(StringBuilder target, byte[] bytes, int len)
      throws IOException {
    h_2.s(0, len, bytes.length);
    int i = 0;
    // every three input bytes become four output characters
    for (int remaining = len; remaining >= 3; remaining -= 3) {
      // Three bytes are packed big-endian into 24 bits, and each 6-bit slice selects one alphabet
      // character.
      int chunk = (bytes[i] & 0xFF) << 16 | (bytes[i + 1] & 0xFF) << 8 | bytes[i + 2] & 0xFF;
      i += 3;
      char[] chars = this.a_5.b;
      target.append(chars[chunk >>> 18]);
      target.append(chars[chunk >>> 12 & 0x3F]);
      target.append(chars[chunk >>> 6 & 0x3F]);
      target.append(chars[chunk & 0x3F]);
    }
    // A tail of one or two bytes goes to b with its start offset and count.
    if (i < len) {
      b(target, bytes, i, len - i);
    }
  }
}
