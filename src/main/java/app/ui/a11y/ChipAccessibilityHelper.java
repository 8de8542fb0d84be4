package app.ui.a11y;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityNodeInfo;

import accessibility.NodeAction;
import accessibility.NodeInfo;

import com.google.android.material.chip.Chip;
import com.zuri.vpn.R;

import java.util.ArrayList;

import widget.VirtualViewHelper;

/**
 * Exposes the chip body and its close icon as separate virtual views for accessibility.
 */
public final class ChipAccessibilityHelper extends VirtualViewHelper {

    public final Chip chip;

    public ChipAccessibilityHelper(Chip chip, Chip view) {
        super(view);
        this.chip = chip;
    }

    @Override
    public final void getVisibleVirtualViews(ArrayList ids) {
        Chip chip = this.chip;
        // Id 0 is always listed.
        ids.add(0);
        Rect rect = Chip.w;
        // Id 1 is added only when all four checks pass; populateNodeForVirtualView treats it as
        // the close icon.
        if (chip.c() && chip.e != null && chip.e.closeIconVisible && chip.h != null) {
            ids.add(1);
        }
    }

    @Override
    public final void populateNodeForVirtualView(int virtualViewId, NodeInfo node) {
        AccessibilityNodeInfo accessibilityNodeInfo = node.info;
        if (virtualViewId == 1) {
            Chip chip = this.chip;
            CharSequence closeIconContentDescription = chip.getCloseIconContentDescription();
            if (closeIconContentDescription != null) {
                accessibilityNodeInfo.setContentDescription(closeIconContentDescription);
            } else {
                CharSequence text = chip.getText();
                Context context = chip.getContext();
                int stringId = R.string.mtrl_chip_close_icon_content_description;
                Object[] formatArgs = new Object[1];
                // Empty or null chip text becomes "" so the format argument is never null; trim()
                // then removes spacing left around the blank.
                if (TextUtils.isEmpty(text)) {
                    text = "";
                }
                formatArgs[0] = text;
                accessibilityNodeInfo.setContentDescription(context.getString(stringId, formatArgs).trim());
            }
            accessibilityNodeInfo.setBoundsInParent(Chip.a(chip));
            node.addAction(NodeAction.CLICK);
            accessibilityNodeInfo.setEnabled(chip.isEnabled());
        } else {
            accessibilityNodeInfo.setContentDescription("");
            accessibilityNodeInfo.setBoundsInParent(Chip.w);
        }
    }
}
