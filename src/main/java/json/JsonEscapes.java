/*
 * Fills two tables at class load, indexed by character code up to 92. escapeTable holds the JSON
 * escape text for each control character, the quote and the backslash, and escapeFlags holds a
 * nonzero byte for each of them.
 */
package json;

public abstract class JsonEscapes {

    public static final String[] escapeTable = new String[93];
    public static final byte[] escapeFlags = new byte[93];

    static {
        String[] table = escapeTable;
        for (int c = 0; c < 32; c++) {
            table[c] = "\\u" + hexDigit(c >> 12) + hexDigit(c >> 8) + hexDigit(c >> 4) + hexDigit(c);
        }
        table[34] = "\\\"";
        table[92] = "\\\\";
        table[9] = "\\t";
        table[8] = "\\b";
        table[10] = "\\n";
        table[13] = "\\r";
        table[12] = "\\f";
        byte[] flags = escapeFlags;
        // All codes below 32 are flagged 1; the lines after give the entries with a short escape
        // their own values instead.
        for (int i = 0; i < 32; i++) {
            flags[i] = 1;
        }
        flags[34] = 34;
        flags[92] = 92;
        flags[9] = 116;
        flags[8] = 98;
        flags[10] = 110;
        flags[13] = 114;
        flags[12] = 102;
    }

    public static final char hexDigit(int nibble) {
        // Only the low four bits count; 0 to 9 map from 48 upward and 10 to 15 from 97 upward, so
        // 11 gives 98, 'b'.
        int digit = nibble & 0xf;
        return (char) (digit < 10 ? digit + 48 : digit + 87);
    }
}
