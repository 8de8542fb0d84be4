/*
 * Same pattern as FetchFailure, but for an ErrorListener. When run, code 0 reports "not
 * configured", code 1 reports "json build failed", and every other code reports "executor
 * terminated", each with a null second string and false.
 */
package app.serverlist;

import app.prefs.ErrorListener;

public final class SendFailure implements Runnable {
    public final int code;
    public final ErrorListener callback;

    public SendFailure(ErrorListener callback, int code) {
        this.code = code;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (code) {
            case 0:
                callback.report("not configured", null, false);
                return;
            case 1:
                callback.report("json build failed", null, false);
                return;
            default:
                callback.report("executor terminated", null, false);
                return;
        }
    }
}
