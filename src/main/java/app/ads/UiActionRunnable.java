/*
 * Two-step chain for a MainActivity. Code 1, the two-argument constructor, starts Mobile Ads init
 * with a code 0 instance as its completion step. That step posts TaskRunnable code 12 with the
 * callback to the UI thread.
 */
package app.ads;

import app.dispatch.UpdateCheckListener;

import compat.TaskRunnable;

import hyper.rex.vultravpn.ui.MainActivity;

public final class UiActionRunnable implements Runnable {
    public final int action;
    public final UpdateCheckListener callback;
    public final MainActivity activity;

    public UiActionRunnable(MainActivity activity, UpdateCheckListener callback) {
        this.action = 1;
        this.activity = activity;
        this.callback = callback;
    }

    public UiActionRunnable(int action, MainActivity activity, UpdateCheckListener callback) {
        this.action = action;
        this.callback = callback;
        this.activity = activity;
    }

    @Override
    public void run() {
        int code = action;
        switch (code) {
            case 0: {
                activity.runOnUiThread(new TaskRunnable(callback, 12));
                return;
            }
            case 1: {
                // The follow-up is a new instance with code 0, so the chain does not start init a
                // second time.
                AdMobManager.initMobileAds(activity, new UiActionRunnable(0, activity, callback));
                return;
            }
            default: {
                // Any code other than 0 or 1 does the same UI post as code 0.
                activity.runOnUiThread(new TaskRunnable(callback, 12));
                break;
            }
        }
    }
}
