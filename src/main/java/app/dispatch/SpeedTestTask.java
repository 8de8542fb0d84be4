/*
 * Runs one SpeedTestActivity step chosen by mode: finishing with success (0) or failure (3),
 * starting the test sequence (1), showing the failure toast (2), the download phase (4), or, for
 * any other mode, the upload phase.
 */
package app.dispatch;

import hyper.rex.vultravpn.ui.SpeedTestActivity;

public final class SpeedTestTask implements Runnable {
    public final SpeedTestActivity activity;
    public final int mode;

    public SpeedTestTask(SpeedTestActivity activity,
                  int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                SpeedTestActivity.dispatchFinished(activity, true);
                break;
            case 1:
                SpeedTestActivity.dispatchRunTestSequence(activity);
                break;
            case 2:
                SpeedTestActivity.dispatchFailureToast(activity);
                break;
            case 3:
                SpeedTestActivity.dispatchFinished(activity, false);
                break;
            case 4:
                SpeedTestActivity.dispatchDownloadPhase(activity);
                break;
            default:
                // Any mode other than 0 to 4 runs the upload phase.
                SpeedTestActivity.dispatchUploadPhase(activity);
        }
    }
}
