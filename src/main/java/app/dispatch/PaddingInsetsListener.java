package app.dispatch;

import android.view.View;

import q0.c2;
import q0.e2_2;

// Adds the top and bottom system-bar insets to the view's original padding.
public final class PaddingInsetsListener implements q0.x_2 {

    public final int paddingLeft;
    public final int paddingTop;
    public final int paddingRight;
    public final int paddingBottom;

    /**
     * Holds the padding from install time, so repeated inset dispatches add to these originals
     * instead of piling up.
     */
    public PaddingInsetsListener(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        this.paddingLeft = paddingLeft;
        this.paddingTop = paddingTop;
        this.paddingRight = paddingRight;
        this.paddingBottom = paddingBottom;
    }

    @Override
    public final e2_2 m(View view, e2_2 insets) {
        c2 impl = insets.a;
        int top = impl.f(1).b;
        int bottom = impl.f(2).d;
        // Negative inset values are clamped to zero before being added.
        view.setPadding(
                paddingLeft,
                paddingTop + Math.max(top, 0),
                paddingRight,
                paddingBottom + Math.max(bottom, 0));
        return insets;
    }
}
