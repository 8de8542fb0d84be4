/*
 * Gives the screen tests two helpers: a polling wait that drains the main looper between checks,
 * and a reader for the clipboard's current text.
 */
package hyper.rex.vultravpn.ui;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Waits for the screens' background work, which posts its results to the main looper. */
final class ScreenTestSupport {

    private ScreenTestSupport() {
    }

    /**
     * Each round first runs every task queued on the main looper and only then tests the
     * condition, so a result posted just before the deadline is still seen. The test fails once a
     * round ends past the deadline, and rounds are 20 ms apart.
     */
    static void waitFor(String what, long timeoutMs, BooleanSupplier done) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt turns into an assertion failure rather than being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    static String clipboardText() {
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // Assumes some clip has been set and reads only the text of its first item.
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }
}
