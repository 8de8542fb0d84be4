/*
 * Stores the accent color in a private preferences file. The constructor and the getter both call
 * ensureAccentColor first, so the accent key always exists before it is read.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

public final class ThemePrefs {
    public final SharedPreferences prefs;

    public ThemePrefs(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences("theme_prefs", Context.MODE_PRIVATE);
        ensureAccentColor();
    }

    public final int getAccentColor() {
        ensureAccentColor();
        // OR-ing in the top byte makes any stored value read back fully opaque; the default is the
        // first palette color.
        return this.prefs.getInt("accent_color", -15582352) | 0xFF000000;
    }

    // Derives the accent color from the older "theme" setting if none is stored yet.
    public final void ensureAccentColor() {
        // Once the accent key exists, the method returns at once, so the migration runs only once
        // per preferences file.
        if (this.prefs.contains("accent_color")) {
            return;
        }
        String legacyTheme = this.prefs.getString("theme", null);
        if (legacyTheme == null) {
            legacyTheme = "";
        }
        int colorInt = -15582352;
        String themeName = "zuri_deep_blue";
        // Only these four legacy names map to palette colors, for example "blue" to sky_blue. A
        // missing or unknown theme keeps the zuri_deep_blue default.
        switch (legacyTheme) {
            case "blue":
                colorInt = Color.parseColor("#2196F3");
                themeName = "sky_blue";
                break;
            case "red":
                colorInt = Color.parseColor("#E53935");
                themeName = "red";
                break;
            case "purple":
                colorInt = Color.parseColor("#673AB7");
                themeName = "purple";
                break;
            case "gold":
                colorInt = Color.parseColor("#FFD700");
                themeName = "gold";
                break;
        }
        // Overwrites the legacy "theme" value with the palette key, so later reads of "theme" see
        // a palette key rather than the old name.
        this.prefs.edit().putInt("accent_color", colorInt).putString("theme", themeName).apply();
    }
}
