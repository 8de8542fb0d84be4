package app.serverlist;

/**
 * The failure runnables always pass a message, null and false.
 */
public interface ResultCallback2 {
    void report(String primary, String secondary, boolean flag);
}
