/*
 * Receives a message, an optional body and a success flag.
 */
package app.serverlist;

public interface ResultCallback {
    void onResult(String message, String body, boolean success);
}
