package f0;

import android.content.Context;

import androidx.core.content.ContextCompat;

/**
 * Reads a colour resource for the current theme. The screens call it under two names.
 */
public final class ColorResolver {

    private ColorResolver() {
    }

    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    public static int resolve(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }
}
