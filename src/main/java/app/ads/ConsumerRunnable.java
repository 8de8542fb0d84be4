/*
 * Runnable that passes its stored task to its consumer, so a Consumer call can be posted to a
 * handler. Both branches are identical, so variant does not change the outcome.
 */
package app.ads;

import java.util.function.Consumer;

import app.dispatch.FreeExtendTask;

public final class ConsumerRunnable implements Runnable {
    public final FreeExtendTask task;

    public final int variant;
    public final Consumer consumer;

    public ConsumerRunnable(Consumer consumer, FreeExtendTask task, int variant) {
        this.variant = variant;
        this.consumer = consumer;
        this.task = task;
    }

    public final void run() {
        switch (this.variant) {
            case 0:
                this.consumer.accept(this.task);
                return;
            default:
                this.consumer.accept(this.task);
                return;
        }
    }
}
