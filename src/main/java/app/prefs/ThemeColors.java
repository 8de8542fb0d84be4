/*
 * Holds the fixed palette of accent colors, plus helpers that judge whether a color is light,
 * scale its brightness, and find the palette entry with the same RGB. The helpers work only on
 * color ints and keep no state.
 */
package app.prefs;

import android.graphics.Color;

public abstract class ThemeColors {
    /**
     * findPaletteEntry returns the first match in this order. The first entry's int is the same
     * default that ThemePrefs uses.
     */
    public static final ThemeColor[] palette = {new ThemeColor(-15582352, "zuri_deep_blue", "Zuri Deep Blue"), new ThemeColor(Color.parseColor("#168653"), "african_green", "African Green"), new ThemeColor(Color.parseColor("#4169E1"), "royal_blue", "Royal Blue"), new ThemeColor(Color.parseColor("#1A237E"), "navy_blue", "Navy Blue"), new ThemeColor(Color.parseColor("#2196F3"), "sky_blue", "Sky Blue"), new ThemeColor(Color.parseColor("#00BCD4"), "cyan", "Cyan"), new ThemeColor(Color.parseColor("#009688"), "teal", "Teal"), new ThemeColor(Color.parseColor("#00C853"), "emerald_green", "Emerald Green"), new ThemeColor(Color.parseColor("#69F0AE"), "mint_green", "Mint Green"), new ThemeColor(Color.parseColor("#673AB7"), "purple", "Purple"), new ThemeColor(Color.parseColor("#3F51B5"), "indigo", "Indigo"), new ThemeColor(Color.parseColor("#9C27B0"), "violet", "Violet"), new ThemeColor(Color.parseColor("#FF9800"), "orange", "Orange"), new ThemeColor(Color.parseColor("#FFC107"), "amber", "Amber"), new ThemeColor(Color.parseColor("#FFD700"), "gold", "Gold"), new ThemeColor(Color.parseColor("#E53935"), "red", "Red"), new ThemeColor(Color.parseColor("#FF7F50"), "coral", "Coral"), new ThemeColor(Color.parseColor("#E91E63"), "pink", "Pink"), new ThemeColor(Color.parseColor("#F5F5F5"), "white", "White"), new ThemeColor(Color.parseColor("#BDBDBD"), "light_gray", "Light Gray"), new ThemeColor(Color.parseColor("#616161"), "dark_gray", "Dark Gray"), new ThemeColor(Color.parseColor("#212121"), "black", "Black"), new ThemeColor(Color.parseColor("#37474F"), "charcoal", "Charcoal"), new ThemeColor(Color.parseColor("#1DE9B6"), "turquoise", "Turquoise"), new ThemeColor(Color.parseColor("#00E5FF"), "aqua", "Aqua"), new ThemeColor(Color.parseColor("#C6FF00"), "lime_green", "Lime Green"), new ThemeColor(Color.parseColor("#0D47A1"), "deep_blue", "Deep Blue")};

    /**
     * Weights the 0–1 channel values with Rec. 709 luma coefficients and calls anything above 0.65
     * light. Gold #FFD700 gives 0.2126 + 0.7152 × 0.843 ≈ 0.816, so it is light; Sky Blue #2196F3
     * gives about 0.517, so it is dark.
     */
    public static boolean isLightColor(int color) {
        double red = Color.red(color) / 255.0d;
        double green = Color.green(color) / 255.0d;
        double blue = Color.blue(color) / 255.0d;
        double yPrime = (0.2126d * red) + (0.7152d * green) + (0.0722d * blue);
        return yPrime > 0.65d;
    }

    /**
     * Multiplies the HSV value by the factor, with a floor of zero for negative results; for
     * example, V 0.8 × 0.5 gives 0.4. A fully transparent input comes back opaque, and other alpha
     * values are kept.
     */
    public static int scaleBrightness(int color, float factor) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = Math.max(0.0f, hsv[2] * factor);
        return Color.HSVToColor(Color.alpha(color) == 0 ? 255 : Color.alpha(color), hsv);
    }

    /**
     * Returns null when no palette entry has the same RGB, whatever the input's alpha.
     */
    public static ThemeColor findPaletteEntry(int color) {
        // Compare with the alpha channel forced to opaque.
        int opaque = color | 0xFF000000;
        for (ThemeColor entry : palette) {
            if ((entry.argb | 0xFF000000) == opaque) {
                return entry;
            }
        }
        return null;
    }
}
