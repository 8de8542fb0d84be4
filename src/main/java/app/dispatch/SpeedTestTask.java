package app.dispatch;

import hyper.rex.vultravpn.ui.SpeedTestActivity;

/**
 * Speed test steps as runnables. Modes 0 and 3 both finish the test, passing true and false. Mode
 * 1 runs the sequence, 2 shows the failure toast, 4 starts download, and anything else starts
 * upload.
 */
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
                SpeedTestActivity.accessShowFinished((SpeedTestActivity) activity, true);
                break;
            case 1:
                SpeedTestActivity.accessRunTestSequence((SpeedTestActivity) activity);
                break;
            case 2:
                SpeedTestActivity.accessShowFailureToast((SpeedTestActivity) activity);
                break;
            case 3:
                SpeedTestActivity.accessShowFinished((SpeedTestActivity) activity, false);
                break;
            case 4:
                SpeedTestActivity.accessShowDownloadPhase((SpeedTestActivity) activity);
                break;
            default:
                SpeedTestActivity.accessShowUploadPhase((SpeedTestActivity) activity);
        }
    }
}
