/*
 * Checks LogViewerActivity against the static DebugLog buffer it displays. Lines logged before the
 * screen opens and while it is started both appear without a refresh. Copy puts the shown text on
 * the clipboard, and clear empties both the view and the buffer. A logcat capture replaces the
 * text and stays shown, even as new lines are logged, until refresh goes back to the buffer.
 */
package hyper.rex.vultravpn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.zuri.vpn.R;

import hyper.rex.vultravpn.util.DebugLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogViewerActivityTest {

    @Test
    public void showsNewLinesLiveThenCopiesAndClears() {
        // Logged before the screen exists, so it must come from the buffer when the screen first
        // loads.
        DebugLog.logMessage("first line", null);
        LogViewerActivity a = Robolectric.buildActivity(LogViewerActivity.class).setup().get();
        TextView log = a.findViewById(R.id.logText);
        // Each shown line carries a prefix that ends in "] " before the message.
        assertTrue(log.getText().toString().contains("] first line"));

        // A line logged while the screen is started shows up without a refresh click.
        DebugLog.logInfo("Tag", "second line");
        // The update reaches the view asynchronously, so the test polls for up to 2 seconds.
        ScreenTestSupport.waitFor("the live line", 2000, () -> log.getText().toString().contains("second line"));

        a.findViewById(R.id.copyLogButton).performClick();
        // The clipboard must hold exactly what the view shows.
        assertEquals(log.getText().toString(), ScreenTestSupport.clipboardText());

        a.findViewById(R.id.clearLogButton).performClick();
        assertEquals("", log.getText().toString());
        // Clearing also empties the shared buffer, not only the view.
        assertTrue(DebugLog.logBuffer.isEmpty());
    }

    @Test
    public void aLogcatCaptureStaysShownUntilRefresh() {
        LogViewerActivity a = Robolectric.buildActivity(LogViewerActivity.class).setup().get();
        TextView log = a.findViewById(R.id.logText);
        // This host has no logcat: the capture ends in its error text.
        a.findViewById(R.id.captureLogcatButton).performClick();
        // The capture runs asynchronously and here ends with text starting with "Logcat error".
        ScreenTestSupport.waitFor("the capture", 5000, () -> log.getText().toString().startsWith("Logcat error"));

        DebugLog.logInfo("Tag", "later line");
        // Runs all pending main-thread work, so a live update from the new line would already have
        // replaced the capture text.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(log.getText().toString().startsWith("Logcat error"));

        a.findViewById(R.id.refreshLogButton).performClick();
        // Refresh drops the capture and shows the buffer again, including the line logged during
        // the capture.
        assertTrue(log.getText().toString().contains("later line"));
    }
}
