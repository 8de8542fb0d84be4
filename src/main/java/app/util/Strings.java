package app.util;

/**
 * String joins the app uses for keys and messages.
 */
public final class Strings {

    private Strings() {
    }

    // a, then b, then c: for example ("id", ":", "shared") gives "id:shared".
    public static String concat(String a, String b, String c) {
        return a + b + c;
    }
}
