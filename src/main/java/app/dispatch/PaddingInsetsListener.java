/*
 * Pads a view for the status and navigation bars on top of the padding it had when the listener
 * was made.
 */
package app.dispatch;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

// Adds the top and bottom system-bar insets to the view's original padding.
public final class PaddingInsetsListener implements OnApplyWindowInsetsListener {

    /**
     * The original padding, captured once; each insets pass starts again from these values.
     */
    public final int paddingLeft;
    public final int paddingTop;
    public final int paddingRight;
    public final int paddingBottom;

    public PaddingInsetsListener(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        this.paddingLeft = paddingLeft;
        this.paddingTop = paddingTop;
        this.paddingRight = paddingRight;
        this.paddingBottom = paddingBottom;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        // Only the status bar's top inset and the navigation bar's bottom inset are used; left and
        // right padding stay as first captured.
        int top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
        int bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
        // Example: original top 16 with a 24 px status bar gives top padding 40; a negative inset
        // adds nothing.
        view.setPadding(
                paddingLeft,
                paddingTop + Math.max(top, 0),
                paddingRight,
                paddingBottom + Math.max(bottom, 0));
        // The insets are returned unconsumed, so child views still receive them.
        return insets;
    }
}
