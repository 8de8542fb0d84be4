package app.serverlist;

/**
 * Kind 24 sends a subscription request and kind 25 a status check through the manager's fetch,
 * on its worker thread; kind 23 reports a server error to the callback on the main thread.
 */
public final class SubscriptionTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object first;
    public final Object second;

    public SubscriptionTask(int kind, Object target, Object first, Object second) {
        this.kind = kind;
        this.target = target;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 23:
                // target is the callback, first the server's error text, second the reply JSON.
                ((SubscriptionCallback) target).report((String) first, (String) second, false);
                return;
            case 24:
                ((SubscriptionManager) target).fetchSubscription(SubscriptionManager.MSG_REQUEST, (byte[]) first, (SubscriptionCallback) second);
                return;
            default:
                ((SubscriptionManager) target).fetchSubscription(SubscriptionManager.MSG_STATUS, (byte[]) first, (SubscriptionCallback) second);
        }
    }
}
