/*
 * Exposes a chip to accessibility services as two virtual nodes, id 0 for the chip body and id 1
 * for its close icon, on top of ExploreByTouchHelper. The helper asks getVisibleVirtualViews which
 * ids exist and fills each one through onPopulateNodeForVirtualView. It maps touch points to an id
 * with getVirtualViewAt and sends click actions to onPerformActionForVirtualView, which calls back
 * into the chip.
 */
package app.ui.a11y;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat;
import androidx.customview.widget.ExploreByTouchHelper;

import com.google.android.material.chip.Chip;
import com.zuri.vpn.R;

import java.util.List;

public final class ChipAccessibilityHelper extends ExploreByTouchHelper {

    public final Chip chip;

    /**
     * The view goes to ExploreByTouchHelper as the host, while the chip field supplies the icon,
     * text, enabled state and click methods read below.
     */
    public ChipAccessibilityHelper(Chip chip, Chip view) {
        super(view);
        this.chip = chip;
    }

    @Override
    public final void getVisibleVirtualViews(List ids) {
        ids.add(0);
        // Id 1 is added only when both checks pass; onPopulateNodeForVirtualView treats it as
        // the close icon.
        if (chip.getCloseIcon() != null && chip.isCloseIconVisible()) {
            ids.add(1);
        }
    }

    @Override
    public final void onPopulateNodeForVirtualView(int virtualViewId, AccessibilityNodeInfoCompat node) {
        AccessibilityNodeInfo accessibilityNodeInfo = node.unwrap();
        if (virtualViewId == 1) {
            CharSequence closeIconContentDescription = chip.getCloseIconContentDescription();
            if (closeIconContentDescription != null) {
                accessibilityNodeInfo.setContentDescription(closeIconContentDescription);
            } else {
                CharSequence text = chip.getText();
                Context context = chip.getContext();
                int stringId = R.string.mtrl_chip_close_icon_content_description;
                Object[] formatArgs = new Object[1];
                // When the chip has no text, the placeholder gets an empty string, and trim
                // removes the whitespace the formatted message may then have at either end.
                if (TextUtils.isEmpty(text)) {
                    text = "";
                }
                formatArgs[0] = text;
                accessibilityNodeInfo.setContentDescription(context.getString(stringId, formatArgs).trim());
            }
            // The close icon drawable is dereferenced without a null check, so this branch depends
            // on id 1 being offered only when getCloseIcon is non-null.
            accessibilityNodeInfo.setBoundsInParent(chip.getCloseIcon().getBounds());
            node.addAction(AccessibilityActionCompat.ACTION_CLICK);
            accessibilityNodeInfo.setEnabled(chip.isEnabled());
        } else {
            // Id 0 and any other id get an empty description and an empty rectangle as bounds, so
            // only the close icon carries real node data here.
            accessibilityNodeInfo.setContentDescription("");
            accessibilityNodeInfo.setBoundsInParent(new Rect());
        }
    }

    @Override
    public final int getVirtualViewAt(float x, float y) {
        // Id 1 where the close icon lies, else the chip body
        Drawable closeIcon = chip.getCloseIcon();
        // The float touch point is truncated to ints before the test, so x = 10.9 checks column
        // 10.
        return closeIcon != null && closeIcon.getBounds().contains((int) x, (int) y) ? 1 : 0;
    }

    @Override
    public final boolean onPerformActionForVirtualView(int virtualViewId, int action, Bundle arguments) {
        // A click on id 1 is the close icon's, on id 0 the chip's own
        if (action != AccessibilityNodeInfoCompat.ACTION_CLICK) {
            // Returning false reports the action as unhandled, so any action other than a click is
            // left to the helper's caller.
            return false;
        }
        return virtualViewId == 1 ? chip.performCloseIconClick() : chip.performClick();
    }
}
