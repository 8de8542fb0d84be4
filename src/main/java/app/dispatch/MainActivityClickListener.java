/*
 * Handles the two choices in the session-extend dialog: mode 0 runs the watch-ad option and any
 * other mode the invite-friends option. Both receive the dialog and the clicked view.
 */
package app.dispatch;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import hyper.rex.vultravpn.ui.MainActivity;

public final class MainActivityClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final int mode;

    public MainActivityClickListener(MainActivity activity,
                              AlertDialog dialog,
                              int mode) {
        this.mode = mode;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        // Every mode except 0 falls to invite-friends.
        switch (mode) {
            case 0:
                MainActivity.runExtendChoiceWatchAd(activity, (AlertDialog) dialog, view);
                break;
            default:
                MainActivity.runExtendChoiceInviteFriends(activity, (AlertDialog) dialog, view);
        }
    }
}
