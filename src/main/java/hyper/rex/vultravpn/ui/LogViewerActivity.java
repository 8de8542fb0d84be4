/*
 * Shows the app's in-memory DebugLog buffer in a scrolling text view and keeps it live. While the
 * activity is started it is registered as a DebugLog listener and reloads the whole buffer on each
 * new line. The capture button instead runs the logcat tool on a background thread and shows its
 * output, setting showingLogcat so live reloads stop until the next refresh. Clear empties the
 * shared buffer, and copy puts the text on screen onto the clipboard. Click listeners and posted
 * tasks reach the private handlers through the public static methods at the end, each of which
 * forwards to one other method.
 */
package hyper.rex.vultravpn.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.ads.DispatchRunnable;

import com.zuri.vpn.R;

import app.dispatch.BaseActivity;
import app.dispatch.LogViewerClickListener;
import app.dispatch.LogViewerTask;

import hyper.rex.vultravpn.util.DebugLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import app.serverlist.LineListener;

public class LogViewerActivity extends BaseActivity implements LineListener {

    private TextView logText;
    private ScrollView scrollView;

    /**
     * Passed to logcat -t, so a capture asks for only the most recent 800 lines.
     */
    private static final int LOGCAT_LINE_LIMIT = 800;

    // Set while a logcat capture (or its error) is shown, so new in-app lines do not replace it;
    // a refresh of the in-app log clears it.
    private volatile boolean showingLogcat;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_viewer);

        logText = findViewById(R.id.logText);
        // Assumes the text view's direct parent is the ScrollView; any other layout makes this
        // cast throw ClassCastException.
        scrollView = (ScrollView) logText.getParent();

        Button refreshButton = findViewById(R.id.refreshLogButton);
        Button clearButton = findViewById(R.id.clearLogButton);
        Button captureButton = findViewById(R.id.captureLogcatButton);
        Button copyButton = findViewById(R.id.copyLogButton);

        refreshButton.setOnClickListener(new LogViewerClickListener(this, 0));
        clearButton.setOnClickListener(new LogViewerClickListener(this, 1));
        captureButton.setOnClickListener(new LogViewerClickListener(this, 2));
        copyButton.setOnClickListener(new LogViewerClickListener(this, 3));

        refreshLog();
    }

    /**
     * Registering here and unregistering in onStop means new-line callbacks arrive only while the
     * screen is visible, and the contains check prevents a double registration. The refresh then
     * picks up lines logged while stopped; on first launch it runs right after the one in
     * onCreate.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!DebugLog.listeners.contains(this)) {
            DebugLog.listeners.add(this);
        }
        // Show the current in-app log buffer.
        refreshLog();
    }

    @Override
    public void onStop() {
        super.onStop();
        DebugLog.listeners.remove(this);
    }

    /**
     * Clearing showingLogcat is what lets live updates resume after a capture. The follow-up task
     * is posted to the ScrollView's queue, so it runs after the new text has been set rather than
     * in the same pass.
     */
    private void refreshLog() {
        showingLogcat = false;
        logText.setText(DebugLog.getBufferedLog());
        scrollView.post(new LogViewerTask(this, 2));
    }

    /**
     * Same body as scrollToEndAfterRefresh; the capture path reaches this one through
     * dispatchScrollAfterCapture.
     */
    private void scrollLogToEnd() {
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    private void scrollToEndAfterRefresh() {
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    /**
     * Copies exactly the text on screen, whether that is the in-app buffer or a logcat capture. An
     * empty view, a missing clipboard service or an exception each end in a toast instead of a
     * copy.
     */
    private void copyLogToClipboard() {
        if (logText == null) {
            return;
        }
        CharSequence raw = logText.getText();
        String text = raw != null ? raw.toString() : "";
        if (text.isEmpty()) {
            Toast.makeText(this, "Nothing to copy", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm == null) {
                Toast.makeText(this, "Clipboard unavailable", Toast.LENGTH_SHORT).show();
                return;
            }
            ClipData clip = ClipData.newPlainText("WGVPN logs", text);
            cm.setPrimaryClip(clip);
            Toast.makeText(this, "Copied to clipboard", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "Copy failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onNewLine(String line) {
        // The line itself is unused. Each new line reloads the whole buffer on the UI thread,
        // unless a logcat capture is shown.
        if (!showingLogcat) runOnUiThread(new LogViewerTask(this, 0));
    }

    /**
     * Starts a new thread because readLogcat blocks until logcat exits. A missing filter field
     * counts as no filter, so readLogcat never receives null.
     */
    private void captureLogcat() {
        logText.setText("Capturing logcat…");
        EditText filterEdit = findViewById(R.id.logcatFilterEdit);
        String filter = filterEdit != null ? filterEdit.getText().toString().trim() : "";
        new Thread(new DispatchRunnable(11, this, filter)).start();
    }

    private void readLogcat(String filterTag) {
        try {
            // Builds "logcat -d -v time -t 800", plus "<tag>:V *:S" when a filter is entered, which
            // silences every other tag. -d dumps and exits instead of following the log.
            ArrayList<String> cmd = new ArrayList<>();
            cmd.add("logcat");
            cmd.add("-d");
            cmd.add("-v");
            cmd.add("time");
            cmd.add("-t");
            cmd.add(String.valueOf(LOGCAT_LINE_LIMIT));
            // A tag such as VpnTag adds "VpnTag:V *:S"; an empty filter leaves every tag in the
            // dump.
            if (!filterTag.isEmpty()) {
                cmd.add(filterTag + ":V");
                cmd.add("*:S");
            }

            // stderr is merged into stdout, so logcat's own error messages appear among the
            // captured lines.
            Process process = new ProcessBuilder()
                    .command(cmd)
                    .redirectErrorStream(true)
                    .start();
            ArrayList<String> lines = new ArrayList<>();
            // Reads to the end of the stream before destroying the process; with -d, logcat exits
            // after the dump, so the loop ends.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            }
            process.destroy();

            StringBuilder sb = new StringBuilder();
            for (String line : lines) {
                sb.append(line).append("\n");
            }
            String result = sb.toString();
            // A capture with no output at all is replaced by a hint, so the view is never left
            // blank.
            if (result.isEmpty()) {
                result = "Logcat returned empty (may be restricted on this device).\n\nUse Refresh to see in-app logs.";
            }
            int lineCount = lines.size();
            // Copied into effectively final locals so the lambda can capture them; the UI update
            // runs on the main thread through dispatchCapturedLog.
            String content = result;
            runOnUiThread(() -> dispatchCapturedLog(this, content, lineCount));
        } catch (Exception e) {
            // Any failure, such as the process not starting, is passed with its exception to the
            // main thread through DispatchRunnable.
            runOnUiThread(new DispatchRunnable(10, this, e));
        }
    }

    /**
     * Sets showingLogcat so later onNewLine calls stop reloading the buffer over the capture; the
     * toast reports how many lines were read.
     */
    private void applyCapturedLog(String content, int lineCount) {
        showingLogcat = true;
        logText.setText(content);
        scrollView.post(new LogViewerTask(this, 1));
        Toast.makeText(this, "Logcat captured (" + lineCount + " lines)", Toast.LENGTH_SHORT).show();
    }

    /**
     * Also sets showingLogcat, so the error text stays until refreshLog runs, which Refresh, Clear
     * and onStart all trigger.
     */
    private void showCaptureError(Exception e) {
        showingLogcat = true;
        logText.setText("Logcat error: " + e.getMessage() + "\n\nUse Refresh to see in-app logs.");
        Toast.makeText(this, "Logcat failed", Toast.LENGTH_SHORT).show();
    }

    private void handleRefresh(View view) {
        refreshLog();
    }

    /**
     * Clears while holding the buffer's monitor, so the clear does not interleave with other code
     * synchronized on the same object, then reloads the now empty view.
     */
    private void handleClear(View view) {
        synchronized (DebugLog.logBuffer) {
            DebugLog.logBuffer.clear();
        }
        refreshLog();
    }

    private void handleCapture(View view) {
        captureLogcat();
    }

    private void handleCopy(View view) {
        copyLogToClipboard();
    }

    // Entry points used by the dispatch runnables and click listeners.

    public static void dispatchReadLogcat(LogViewerActivity activity, String filterTag) {
        activity.readLogcat(filterTag);
    }

    public static void dispatchCaptureError(LogViewerActivity activity, Exception e) {
        activity.showCaptureError(e);
    }

    public static void dispatchRefreshClick(LogViewerActivity activity, View view) {
        activity.handleRefresh(view);
    }

    public static void dispatchCopyClick(LogViewerActivity activity, View view) {
        activity.handleCopy(view);
    }

    public static void dispatchClearClick(LogViewerActivity activity, View view) {
        activity.handleClear(view);
    }

    public static void dispatchRefreshLog(LogViewerActivity activity) {
        activity.refreshLog();
    }

    public static void dispatchCapturedLog(LogViewerActivity activity, String content, int lineCount) {
        activity.applyCapturedLog(content, lineCount);
    }

    public static void dispatchScrollAfterCapture(LogViewerActivity activity) {
        activity.scrollLogToEnd();
    }

    public static void dispatchScrollAfterRefresh(LogViewerActivity activity) {
        activity.scrollToEndAfterRefresh();
    }

    public static void dispatchCaptureClick(LogViewerActivity activity, View view) {
        activity.handleCapture(view);
    }

    // The names the click listeners and runnables call.

    public static void runLogcatCapture(LogViewerActivity activity, String filterTag) {
        dispatchReadLogcat(activity, filterTag);
    }

    public static void reportCaptureError(LogViewerActivity activity, Exception e) {
        dispatchCaptureError(activity, e);
    }

    public static void onRefreshClick(LogViewerActivity activity, View view) {
        dispatchRefreshClick(activity, view);
    }

    public static void onCopyClick(LogViewerActivity activity, View view) {
        dispatchCopyClick(activity, view);
    }

    public static void onClearClick(LogViewerActivity activity, View view) {
        dispatchClearClick(activity, view);
    }

    public static void refreshLogFromStatic(LogViewerActivity activity) {
        dispatchRefreshLog(activity);
    }

    public static void scrollLogToEnd(LogViewerActivity activity) {
        dispatchScrollAfterCapture(activity);
    }

    public static void scrollLogToEndAfterRefresh(LogViewerActivity activity) {
        dispatchScrollAfterRefresh(activity);
    }

    public static void onCaptureClick(LogViewerActivity activity, View view) {
        dispatchCaptureClick(activity, view);
    }
}
