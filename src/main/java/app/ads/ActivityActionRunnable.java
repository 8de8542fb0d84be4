/*
 * Runs one of two follow-up steps, chosen by action. Code 0 posts a TaskRunnable with code 13 to
 * the activity's UI thread. Any other code wraps the callback in an AdTask with code 0 and hands
 * it to AdMobManager.whenConsentReady.
 */
package app.ads;

import app.dispatch.UpdateCheckListener;

import compat.TaskRunnable;

import hyper.rex.vultravpn.ui.MainActivity;

public final class ActivityActionRunnable implements Runnable {
    public final int action;
    public final UpdateCheckListener callback;
    public final MainActivity activity;

    public ActivityActionRunnable(int action, MainActivity activity, UpdateCheckListener callback) {
        this.action = action;
        this.callback = callback;
        this.activity = activity;
    }

    @Override
    public void run() {
        int sub = action;
        switch (sub) {
            case 0: {
                // AdTask code 0 passes an instance with this code as the callback to
                // AdMobManager.initMobileAds.
                activity.runOnUiThread(new TaskRunnable(13, activity, callback));
                return;
            }
            default: {
                AdTask t = new AdTask(activity, callback, 0);
                AdMobManager.whenConsentReady(activity, t);
                return;
            }
        }
    }
}
