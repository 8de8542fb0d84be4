package app.ads;

import app.dispatch.FreeExtendTask;

/**
 * Variant 1 does nothing and is posted when an ad is displayed. Variant 0 and any other value tell
 * the task the ad was unavailable. The String constructor always picks variant 0.
 */
public final class AdCallbackRunnable implements Runnable {
    public final FreeExtendTask task;
    public final int variant;

    public AdCallbackRunnable(FreeExtendTask task, String message) {
        this.variant = 0;
        this.task = task;
    }

    public final void run() {
        int i = this.variant;
        switch (i) {
            case 0:
                task.handleAdUnavailable();
                return;
            case 1:
                task.getClass();
                return;
            default:
                task.handleAdUnavailable();
                return;
        }
    }

    public AdCallbackRunnable(FreeExtendTask task, int variant) {
        this.variant = variant;
        this.task = task;
    }
}
