/*
 * Dispatches a privacy screen click: mode 0 runs the back action and any other mode opens the
 * privacy options, each handler receiving the activity and the clicked view.
 */
package app.dispatch;

import android.view.View;

import hyper.rex.vultravpn.ui.PrivacyPolicyActivity;

public final class PrivacyPolicyClickListener implements View.OnClickListener {
    public final PrivacyPolicyActivity activity;
    public final int mode;

    public PrivacyPolicyClickListener(PrivacyPolicyActivity activity,
                               int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                PrivacyPolicyActivity.onBackClick(activity, view);
                break;
            default:
                PrivacyPolicyActivity.onPrivacyOptionsClick(activity, view);
        }
    }
}
