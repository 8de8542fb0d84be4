/*
 * Forwards a dialog button click, with the dialog and button index unchanged, to one of two
 * activity handlers chosen by mode.
 */
package app.dispatch;

import android.content.DialogInterface;

import hyper.rex.vultravpn.ui.ImportConfigActivity;
import hyper.rex.vultravpn.ui.MainActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final BaseActivity owner;
    public final int mode;

    public DialogClickListener(BaseActivity owner,
                        int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                // Mode 0 requires owner to be an ImportConfigActivity, and every other mode
                // requires a MainActivity; a mismatched owner makes the cast throw
                // ClassCastException.
                ImportConfigActivity.onConfirmSubscriptionRequest((ImportConfigActivity) owner, dialog, which);
                break;
            default:
                MainActivity.runUpdateAvailableDialogConfirm((MainActivity) owner, dialog, which);
        }
    }
}
