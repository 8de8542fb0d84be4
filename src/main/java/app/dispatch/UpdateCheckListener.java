/*
 * Serves three callbacks on MainActivity. These are the Play update check result, a subscription
 * status report and a check-complete signal. Each one forwards to a static MainActivity method.
 */
package app.dispatch;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;

import app.serverlist.SubscriptionCallback;

import hyper.rex.vultravpn.ui.MainActivity;

public final class UpdateCheckListener implements OnSuccessListener, SubscriptionCallback, AdsReadyCallback {

    public final int mode;
    public final MainActivity activity;

    public UpdateCheckListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void report(String status, String message, boolean isVip) {
        MainActivity.handlePremiumStatusResponse(activity, isVip, status, message);
    }

    public void onCheckComplete() {
        // Mode 1 retries ordinary ads; every other mode retries managed ads.
        switch (mode) {
            case 1:
                MainActivity.runRetryAdsIfNeeded(activity);
                return;
            default:
                MainActivity.runRetryManagedAdsIfNeeded(activity);
                return;
        }
    }

    @Override
    public void onSuccess(Object result) {
        // The cast assumes this listener is registered only for update info results.
        MainActivity.runHandleUpdateInfo(activity, (AppUpdateInfo) result);
    }
}
