/*
 * Forwards a dialog dismissal to a static MainActivity handler, carrying two untyped payload
 * objects whose real types depend on mode.
 */
package app.dispatch;

import android.content.DialogInterface;
import android.os.Handler;

import com.google.android.gms.ads.AdView;

import hyper.rex.vultravpn.ui.MainActivity;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final Object second;
    public final int mode;
    public final Object first;

    public DialogDismissListener(int mode,
                          Object first,
                          Object second) {
        this.mode = mode;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        // Mode 0 expects first to be a Handler and second a Runnable; any other mode expects a
        // MainActivity and an AdView. Wrong types fail only at dismissal time, with a
        // ClassCastException.
        switch (mode) {
            case 0:
                MainActivity.dismissExtendChoiceDialog((Handler) first, (Runnable) second, (DialogInterface) dialogInterface);
                break;
            default:
                MainActivity.runDnsDialogDismiss((MainActivity) first, (AdView) second, (DialogInterface) dialogInterface);
        }
    }
}
