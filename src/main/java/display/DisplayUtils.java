package display;

import android.view.Window;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.WindowCompat;

/**
 * Window set-up shared by the screens (BaseActivity).
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    // The saved night-mode choice becomes the app-wide AppCompat mode.
    public static void applyNightMode(boolean nightMode) {
        AppCompatDelegate.setDefaultNightMode(nightMode
                ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
    }

    // Edge to edge: the content draws behind the system bars, and BaseActivity pads the root view
    // by their insets.
    public static void configureWindow(Window window, boolean edgeToEdge) {
        WindowCompat.setDecorFitsSystemWindows(window, !edgeToEdge);
    }
}
