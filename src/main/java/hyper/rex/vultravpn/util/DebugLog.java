/*
 * Gathers log messages in memory, up to the newest 500 lines, for getBufferedLog. Once appContext
 * is set, it also appends each line to logs/client.log under the app's external files directory
 * and posts each line to every registered LineListener on the main thread. The tag arguments are
 * ignored; only the message is recorded, prefixed with a local HH:mm:ss timestamp.
 */
package hyper.rex.vultravpn.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import app.ads.DispatchRunnable;

import app.serverlist.LineListener;

public final class DebugLog {

    private static final int MAX_LINES = 500;
    /**
     * Every access holds a lock on this list, because it is shared with any thread that logs.
     */
    public static final ArrayList<String> logBuffer = new ArrayList<>(MAX_LINES);
    /**
     * Being copy-on-write, the list can be changed while logMessage iterates over it, without
     * extra locking.
     */
    public static final CopyOnWriteArrayList<LineListener> listeners = new CopyOnWriteArrayList<>();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * When this is null, lines are only buffered and sent to listeners, not written to the file.
     */
    public static Context appContext;

    public static void i(String tag, String msg) {
        logMessage(msg, null);
    }

    public static void e(String tag, String msg) {
        logMessage(msg, null);
    }

    // The names the service calls.
    public static void logInfo(String tag, String msg) {
        i(tag, msg);
    }

    public static void logError(String tag, String msg) {
        e(tag, msg);
    }

    // Tunnel output is accepted and discarded.
    public static void tunnel(String msg) {
    }

    public static volatile boolean pathLogged = false;

    public static void logMessage(String msg, Throwable tr) {
        long now = System.currentTimeMillis();
        String ts;
        try {
            // A new formatter is made on each call rather than shared between threads.
            ts = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(now));
        } catch (Exception ignored) {
            ts = "00:00:00";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("[").append(ts).append("] ").append(msg);

        if (tr != null) {
            // A stack trace is appended to the same entry, so one buffered item can span several
            // text lines.
            sb.append("\n").append(Log.getStackTraceString(tr));
        }

        String line = sb.toString();

        synchronized (logBuffer) {
            if (logBuffer.size() >= MAX_LINES) {
                // Once the buffer is full, the oldest line is dropped, so at most 500 lines are
                // kept.
                logBuffer.remove(0);
            }
            logBuffer.add(line);
        }

        if (appContext != null) {
            try {
                File filesDir = appContext.getExternalFilesDir(null);
                if (filesDir != null) {
                    File logDir = new File(filesDir, "logs");
                    logDir.mkdirs();
                    File logFile = new File(logDir, "client.log");
                    if (!pathLogged) {
                        logFile.getAbsolutePath();
                        pathLogged = true;
                    }
                    // The file is opened in append mode and closed for every line, even when a
                    // write fails, so it grows across runs.
                    try (Writer writer = new FileWriter(logFile, true)) {
                        writer.write(line);
                        writer.write('\n');
                        writer.flush();
                    }
                }
            } catch (IOException e) {
                // Write failures are only reported to logcat; the line stays in the buffer and
                // still reaches the listeners.
                Log.e("VultraVPN", "Failed to write client.log", e);
            }
        }

        for (LineListener listener : listeners) {
            // Each listener gets the line on the main looper, whatever thread logged it.
            mainHandler.post(new DispatchRunnable(17, listener, line));
        }
    }

    public static String getBufferedLog() {
        // The copy is taken under the same lock as the writers, so the returned text is a
        // consistent snapshot with one entry per line.
        synchronized (logBuffer) {
            StringBuilder sb = new StringBuilder();
            for (String line : logBuffer) {
                sb.append(line).append("\n");
            }
            return sb.toString();
        }
    }

}
