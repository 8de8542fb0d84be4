/*
 * Carries one double captured at construction to a SpeedTestActivity handler when run. Mode 0
 * updates the gauge, 1 the download speed, and any other mode the upload speed.
 */
package app.dispatch;

import hyper.rex.vultravpn.ui.SpeedTestActivity;

public final class SpeedTestValueTask implements Runnable {
    public final SpeedTestActivity activity;
    public final int mode;
    /**
     * Fixed when the task is built, so each new sample needs a new task.
     */
    public final double value;

    public SpeedTestValueTask(SpeedTestActivity activity,
                       double value,
                       int mode) {
        this.mode = mode;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                SpeedTestActivity.dispatchGaugeUpdate(activity, value);
                break;
            case 1:
                SpeedTestActivity.dispatchDownloadSpeed(activity, value);
                break;
            default:
                SpeedTestActivity.dispatchUploadSpeed(activity, value);
        }
    }
}
