/*
 * Reports one FreeExtendTask outcome, then runs a follow-up runnable. The three-argument
 * constructor ignores its message and selects handleAdUnavailable. The two-argument constructor
 * selects handleRewardResult. In both cases task runs right after the callback, on the same
 * thread.
 */
package app.ads;

import app.dispatch.FreeExtendTask;

public final class CallbackRunnable implements Runnable {
    public final int action;
    public final FreeExtendTask callback;
    public final Runnable task;

    public CallbackRunnable(FreeExtendTask callback, String msg, Runnable task) {
        this.action = 0;
        this.callback = callback;
        this.task = task;
    }

    public CallbackRunnable(FreeExtendTask callback, Runnable task) {
        this.action = 1;
        this.callback = callback;
        this.task = task;
    }

    @Override
    public void run() {
        switch (action) {
            case 0: {
                callback.handleAdUnavailable();
                Runnable next = task;
                next.run();
                return;
            }
            default:
                callback.handleRewardResult();
                Runnable next = task;
                next.run();
                return;
        }
    }
}
