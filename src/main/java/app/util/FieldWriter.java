package app.util;

/**
 * StringBuilder helpers for the flattened config and page strings.
 */
public final class FieldWriter {
    private FieldWriter() {
    }

    // Appends the value, then the separator. A null value is written as "null".
    public static void append(String value, String separator, StringBuilder sb) {
        sb.append(value).append(separator);
    }

    // Appends both parts and returns the whole text.
    public static String appendAndBuild(String first, String second, StringBuilder sb) {
        sb.append(first).append(second);
        return sb.toString();
    }
}
