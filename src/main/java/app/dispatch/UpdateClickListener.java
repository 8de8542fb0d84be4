/*
 * Click handler for the force-update screen. Mode 0 asks the update manager for update info and
 * hands the result to UpdateTaskListener, using mode 2 on success and mode 3 on failure. Any other
 * mode calls finishAffinity, closing this activity and those below it that share its affinity.
 */
package app.dispatch;

import android.view.View;

import hyper.rex.vultravpn.ui.ForceUpdateActivity;

public final class UpdateClickListener implements View.OnClickListener {
    public final int mode;
    public final ForceUpdateActivity activity;

    public UpdateClickListener(ForceUpdateActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int mode = this.mode;
        ForceUpdateActivity forceUpdateActivity = this.activity;
        switch (mode) {
            case 0:
                forceUpdateActivity.updateManager.getAppUpdateInfo().addOnSuccessListener(new UpdateTaskListener(forceUpdateActivity, 2)).addOnFailureListener(new UpdateTaskListener(forceUpdateActivity, 3));
                break;
            default:
                forceUpdateActivity.finishAffinity();
                break;
        }
    }
}
