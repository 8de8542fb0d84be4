package app.prefs;

import java.util.concurrent.atomic.AtomicBoolean;

import app.config.VpnConfigStore;
import app.dispatch.UiUpdateTask;
import app.serverlist.SubscriptionCallback;

import hyper.rex.vultravpn.ui.ImportConfigActivity;
import hyper.rex.vultravpn.ui.TestActivity;

/**
 * One holder in several roles, chosen by the constructor: the excluded-apps store (no argument),
 * a port scan's cancel flag (an int: value is an AtomicBoolean), a port scan's session on its
 * TestActivity (messages), and the result of a subscription request on ImportConfigActivity.
 */
public final class ErrorListener extends ExcludedAppsStore implements SubscriptionCallback {
    public Object value;

    public ErrorListener() {
    }

    public ErrorListener(int kind) {
        this.value = new AtomicBoolean(false);
    }

    public ErrorListener(TestActivity activity) {
        this.value = activity;
    }

    public ErrorListener(ImportConfigActivity activity) {
        this.value = activity;
    }

    // The reply to a subscription request is a status like the one a status check returns.
    @Override
    public final void report(String message, String json, boolean success) {
        new VpnConfigStore(value).report(message, json, success);
    }

    // Ends a scan with its last line: mode 0 appends it and re-enables Start.
    public final void reportMessage(String message) {
        ((TestActivity) value).runOnUiThread(new UiUpdateTask(this, message, 0));
    }

    // Big-endian, as the port test's packets carry their numbers.
    public static void writeInt(byte[] buf, int off, int v) {
        buf[off] = (byte) (v >>> 24);
        buf[off + 1] = (byte) (v >>> 16);
        buf[off + 2] = (byte) (v >>> 8);
        buf[off + 3] = (byte) v;
    }

    public static int readInt(int off, byte[] buf) {
        return ((buf[off] & 0xFF) << 24) | ((buf[off + 1] & 0xFF) << 16) | ((buf[off + 2] & 0xFF) << 8) | (buf[off + 3] & 0xFF);
    }
}
