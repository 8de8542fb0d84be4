/*
 * Forwards a dialog button click, with the dialog and the pressed button index, to a static
 * handler on MainActivity.
 */
package app.dispatch;

import android.content.DialogInterface;

import hyper.rex.vultravpn.ui.MainActivity;

public final class CloseDialogListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        MainActivity.dismissDialog(dialog, which);
    }
}
