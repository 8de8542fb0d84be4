/*
 * Consumer of a FreeExtendTask. Variant 0 reports a reward result and any other variant reports an
 * unavailable ad. The String constructor always picks variant 1, the unavailable case.
 */
package app.ads;

import java.util.function.Consumer;

import app.dispatch.FreeExtendTask;

public final class CallbackConsumer implements Consumer {
    public final int variant;

    public CallbackConsumer(String message) {
        this.variant = 1;
    }

    public final void accept(Object value) {
        int i = this.variant;
        FreeExtendTask freeExtendTask = (FreeExtendTask) value;
        switch (i) {
            case 0:
                freeExtendTask.handleRewardResult();
                return;
            default:
                freeExtendTask.handleAdUnavailable();
                return;
        }
    }

    public CallbackConsumer(int variant) {
        this.variant = variant;
    }
}
