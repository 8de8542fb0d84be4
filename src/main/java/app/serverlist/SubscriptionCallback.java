/*
 * Single-method receiver that the failure runnables call with a message, null and false.
 */
package app.serverlist;

public interface SubscriptionCallback {
    void report(String primary, String secondary, boolean flag);
}
