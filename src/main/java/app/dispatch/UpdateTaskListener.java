/*
 * Handles the results of update-info requests for ForceUpdateActivity, with the mode fixed by
 * whoever registered the listener. A mode 0 success decides whether an update is required and
 * either starts it or finishes the screen. A mode 1 failure finishes the screen unless a stored
 * minimum keeps it open. The remaining modes start an update when one can run and otherwise open
 * the store.
 */
package app.dispatch;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;

import hyper.rex.vultravpn.ui.ForceUpdateActivity;

public final class UpdateTaskListener implements OnSuccessListener, OnFailureListener {
    public final int mode;
    public final ForceUpdateActivity activity;

    public UpdateTaskListener(ForceUpdateActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override // com.google.android.gms.tasks.OnFailureListener
    public void onFailure(Exception exc) {
        int mode = this.mode;
        ForceUpdateActivity forceUpdateActivity = this.activity;
        switch (mode) {
            case 1:
                // Finishes when min_version_code is unset or at most the fixed 4. A stored 3
                // finishes the screen, while 6 leaves it open after the failed check.
                int minVersionCode = forceUpdateActivity.getApplicationContext().getSharedPreferences("app_update_policy", 0).getInt("min_version_code", 0);
                if (minVersionCode <= 0 || 4 >= minVersionCode) {
                    forceUpdateActivity.finish();
                    break;
                }
                break;
            default:
                // Other failure modes, including mode 3 from UpdateClickListener, fall back to the
                // store.
                forceUpdateActivity.openStore();
                break;
        }
    }

    @Override // com.google.android.gms.tasks.OnSuccessListener
    public void onSuccess(Object result) {
        int mode = this.mode;
        ForceUpdateActivity forceUpdateActivity = this.activity;
        AppUpdateInfo appUpdateInfo = (AppUpdateInfo) result;
        switch (mode) {
            case 0:
                // A finishing screen ignores late results.
                if (forceUpdateActivity.isFinishing()) {
                    break;
                } else if (appUpdateInfo.updateAvailability() == 3) {
                    forceUpdateActivity.startUpdate(appUpdateInfo);
                    break;
                } else {
                    int minVersionCode = forceUpdateActivity.getApplicationContext().getSharedPreferences("app_update_policy", 0).getInt("min_version_code", 0);
                    // An update is required when the stored minimum is above 4, or when
                    // fromPlayPriority is set and the result shows availability 2, priority at
                    // least 4 and type 1 allowed. autoStarted limits the automatic start to once
                    // while the flag stays set. The update only starts when availability is 2 with
                    // type 1 allowed.
                    if (minVersionCode > 0 && 4 < minVersionCode || forceUpdateActivity.fromPlayPriority && appUpdateInfo.updateAvailability() == 2 && appUpdateInfo.updatePriority() >= 4 && appUpdateInfo.isUpdateTypeAllowed(1)) {
                        if (forceUpdateActivity.autoStarted) {
                            break;
                        } else {
                            forceUpdateActivity.autoStarted = true;
                            if (appUpdateInfo.updateAvailability() == 2 && appUpdateInfo.isUpdateTypeAllowed(1)) {
                                forceUpdateActivity.startUpdate(appUpdateInfo);
                                break;
                            } else {
                                break;
                            }
                        }
                    } else {
                        // Not required, so the screen closes.
                        forceUpdateActivity.finish();
                        break;
                    }
                }
            default:
                // Starts the update when availability is 2 with type 1 allowed, or when
                // availability is 3; otherwise it sends the user to the store.
                if (appUpdateInfo.updateAvailability() == 2 && appUpdateInfo.isUpdateTypeAllowed(1) || appUpdateInfo.updateAvailability() == 3) {
                    forceUpdateActivity.startUpdate(appUpdateInfo);
                    break;
                } else {
                    forceUpdateActivity.openStore();
                    break;
                }
        }
    }
}
