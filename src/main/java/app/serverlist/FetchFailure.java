/*
 * Carries a numeric failure code to a SubscriptionCallback; when run, it reports the matching
 * message with a null second string and a false flag, and SubscriptionManager posts it to the main
 * thread.
 */
package app.serverlist;

// Reports a fixed failure message to the callback.
public final class FetchFailure implements Runnable {
    public final int code;
    public final SubscriptionCallback callback;

    public FetchFailure(SubscriptionCallback callback, int code) {
        this.code = code;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Codes 0 to 4 each have their own message. Any other code falls to the default and
        // reports "not configured" like code 2, including the 5 that fetchSubscription passes when
        // the host or key is missing.
        switch (code) {
            case 0:
                callback.report("no response", null, false);
                return;
            case 1:
                callback.report("timeout", null, false);
                return;
            case 2:
                callback.report("not configured", null, false);
                return;
            case 3:
                callback.report("json build failed", null, false);
                return;
            case 4:
                callback.report("executor terminated", null, false);
                return;
            default:
                callback.report("not configured", null, false);
                return;
        }
    }
}
