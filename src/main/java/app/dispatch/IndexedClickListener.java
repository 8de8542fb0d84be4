/*
 * A single click listener class for three unrelated controls, chosen by mode. Mode 0 copies a
 * device id from the import screen, mode 1 forwards a rating-star click along with its button
 * array and int array, and any other mode refreshes the server list. first and second are cast
 * according to mode, so callers must pass the matching types.
 */
package app.dispatch;

import android.view.View;
import android.widget.ImageButton;

import hyper.rex.vultravpn.ui.ImportConfigActivity;
import hyper.rex.vultravpn.ui.MainActivity;

public final class IndexedClickListener implements View.OnClickListener {
    public final int mode;
    public final Object first;
    public final Object second;

    public IndexedClickListener(int mode, Object first, Object second) {
        this.mode = mode;
        this.first = first;
        this.second = second;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                ImportConfigActivity.copyDeviceId((ImportConfigActivity) this.first, (String) this.second, view);
                break;
            case 1:
                MainActivity.runRateUsStarClick((ImageButton[]) this.first, (int[]) this.second, view);
                break;
            default:
                MainActivity.runRefreshServerListFromUi((MainActivity) this.first, (View) this.second);
                break;
        }
    }
}
