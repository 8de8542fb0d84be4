/*
 * Runs on the UI thread to apply scan results to TestActivity, whose instance is the session's
 * value. Mode 0 ends a scan, and any other mode appends one progress line.
 */
package app.dispatch;

import android.widget.Toast;

import app.prefs.ErrorListener;

import compat.TaskRunnable;

import hyper.rex.vultravpn.ui.TestActivity;

public final class UiUpdateTask implements Runnable {

    public final int mode;
    public final ErrorListener session;
    public final String message;


    public UiUpdateTask(ErrorListener session, String message, int mode) {
        this.mode = mode;
        this.session = session;
        this.message = message;
    }

    @Override
    public void run() {
        switch (mode) {
            // Final update: restores the buttons and drops the cancel holder so a stale flag is
            // not reused.
            case 0:
                ErrorListener state = session;
                String text = message;
                ((TestActivity) state.value).resultText.append(text + "\n");
                ((TestActivity) state.value).startButton.setEnabled(true);
                if (((TestActivity) state.value).stopButton != null) {
                    ((TestActivity) state.value).stopButton.setEnabled(false);
                }
                ((TestActivity) state.value).scanCancelFlag = null;
                Toast.makeText((TestActivity) state.value, "Scan complete", Toast.LENGTH_SHORT).show();
                break;
            default:
                ErrorListener scanSession = session;
                String line = message;
                TestActivity activity = (TestActivity) scanSession.value;
                activity.resultText.append(line + "\n");
                // Queued on the text view's message queue, so it runs after the append above.
                activity.resultText.post(new TaskRunnable(scanSession, 27));
                break;
        }
    }
}
