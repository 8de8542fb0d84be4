/*
 * Callback interface that receives text one line at a time through onNewLine.
 */
package app.serverlist;

public interface LineListener {
    void onNewLine(String line);
}
