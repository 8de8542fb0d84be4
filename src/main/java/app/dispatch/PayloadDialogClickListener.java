/*
 * Sends a dialog button click to one of two MainActivity confirm handlers. The handler is picked
 * by the mode given at construction, and it gets the stored payload, the dialog and the pressed
 * button.
 */
package app.dispatch;

import android.content.DialogInterface;
import android.widget.EditText;

import hyper.rex.vultravpn.ui.MainActivity;

/**
 * Mode 0 expects an int[] payload and any other mode an EditText; a mismatched payload fails with
 * ClassCastException on click.
 */
public final class PayloadDialogClickListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final MainActivity activity;
    public final Object payload;

    public PayloadDialogClickListener(MainActivity activity, Object payload, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only 0 is tested, so every other mode value takes the config-input branch.
        switch (mode) {
            case 0:
                // The cast is made on each click, so a wrong payload type shows up only when a
                // button is pressed.
                int[] selection = (int[]) payload;
                MainActivity.runNightModeDialogConfirm(activity, selection, dialog, which);
                break;
            default:
                EditText configInput = (EditText) payload;
                MainActivity.runV2RayConfigConfirm(activity, configInput, dialog, which);
                break;
        }
    }
}
