/*
 * Defers one LogViewerActivity action as a Runnable. Mode 0 reloads the log, 1 scrolls to the end,
 * and any other mode runs the refresh-then-scroll variant.
 */
package app.dispatch;

import hyper.rex.vultravpn.ui.LogViewerActivity;

public final class LogViewerTask implements Runnable {
    public final int mode;
    public final LogViewerActivity activity;

    public LogViewerTask(LogViewerActivity activity,
                  int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                LogViewerActivity.refreshLogFromStatic(activity);
                break;
            case 1:
                LogViewerActivity.scrollLogToEnd(activity);
                break;
            default:
                LogViewerActivity.scrollLogToEndAfterRefresh(activity);
        }
    }
}
