/*
 * Posted when a rewarded ad closes. If a reward was granted it marks the task's boolean array
 * payload, then asks the task to handle the result. Both variants behave the same.
 */
package app.ads;

import app.dispatch.FreeExtendTask;

public final class RewardCallbackRunnable implements Runnable {
    public final FreeExtendTask task;
    public final int variant;
    public final boolean rewarded;

    public RewardCallbackRunnable(boolean rewarded, FreeExtendTask task, int variant) {
        this.variant = variant;
        this.rewarded = rewarded;
        this.task = task;
    }

    public final void run() {
        int i = this.variant;
        switch (i) {
            case 0:
                // Only element 0 is written; without a reward the payload is left as it was.
                if (rewarded) {
                    ((boolean[]) task.payload)[0] = true;
                }
                task.handleRewardResult();
                return;
            default:
                if (rewarded) {
                    ((boolean[]) task.payload)[0] = true;
                }
                task.handleRewardResult();
                return;
        }
    }
}
