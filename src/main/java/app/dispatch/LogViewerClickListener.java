/*
 * Dispatches a log viewer click to one of four LogViewerActivity actions by mode: refresh, clear,
 * capture, or, for every other mode, copy.
 */
package app.dispatch;

import android.view.View;

import hyper.rex.vultravpn.ui.LogViewerActivity;

public final class LogViewerClickListener implements View.OnClickListener {
    public final LogViewerActivity activity;
    public final int mode;

    public LogViewerClickListener(LogViewerActivity activity,
                           int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                LogViewerActivity.onRefreshClick(activity, view);
                break;
            case 1:
                LogViewerActivity.onClearClick(activity, view);
                break;
            case 2:
                LogViewerActivity.onCaptureClick(activity, view);
                break;
            default:
                // Out-of-range modes, negatives included, all land on copy rather than being
                // ignored.
                LogViewerActivity.onCopyClick(activity, view);
        }
    }
}
