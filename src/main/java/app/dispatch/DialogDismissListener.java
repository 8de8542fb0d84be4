package app.dispatch;

import android.content.DialogInterface;
import android.os.Handler;

import com.google.android.gms.ads.AdView;

import hyper.rex.vultravpn.ui.MainActivity;

/**
 * Payload types depend on the mode. Mode 0 expects a Handler plus a second object, and any other
 * mode a MainActivity and an AdView. The wrong types throw on dismiss.
 */
public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final Object payload2;
    public final int mode;
    public final Object payload;

    public DialogDismissListener(int mode,
                          Object payload,
                          Object payload2) {
        this.mode = mode;
        this.payload = payload;
        this.payload2 = payload2;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (mode) {
            case 0:
                MainActivity.dismissExtendChoiceDialog((Handler) payload, (Runnable) payload2, (DialogInterface) dialogInterface);
                break;
            default:
                MainActivity.runDnsDialogDismiss((MainActivity) payload, (AdView) payload2, (DialogInterface) dialogInterface);
        }
    }
}
