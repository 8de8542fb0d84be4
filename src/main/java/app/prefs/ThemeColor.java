/*
 * Immutable palette entry pairing an ARGB color with a stable key and a display label.
 */
package app.prefs;

public final class ThemeColor {
    public final String key;
    public final String label;
    public final int argb;

    public ThemeColor(int argb, String key, String label) {
        this.key = key;
        this.label = label;
        this.argb = argb;
    }
}
