package app.dispatch;

import android.content.DialogInterface;
import android.widget.EditText;

import hyper.rex.vultravpn.ui.MainActivity;

/**
 * Mode 0 expects an int[] payload and any other mode an EditText; a mismatched payload fails with
 * ClassCastException on click.
 */
public final class DialogClickListener2 implements DialogInterface.OnClickListener {

    public final int mode;
    public final MainActivity m;
    public final Object payload;

    public DialogClickListener2(MainActivity activity, Object payload, int mode) {
        this.mode = mode;
        this.m = activity;
        this.payload = payload;
    }

    @Override
    public void onClick(DialogInterface d, int w) {
        switch (mode) {
            case 0:
                int[] selection = (int[]) payload;
                MainActivity.handleSelectionDialogClick(m, selection, d, w);
                break;
            default:
                EditText configInput = (EditText) payload;
                MainActivity.runV2RayConfigConfirm(m, configInput, d, w);
                break;
        }
    }
}
