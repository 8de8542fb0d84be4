/*
 * Tests the port scan screen against a LocalAppServer started for the app. The first test checks
 * the ports prefilled from the bundled list and the toast for an out-of-range base port. It then
 * scans two ports with five packets each and expects every packet back. The second test starts a
 * long scan, stops it once it is under way, and checks that it is reported cancelled and start is
 * enabled again. Each test stops the server in a finally block, so a failed assertion does not
 * leave it running.
 */
package hyper.rex.vultravpn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.zuri.vpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.LocalAppServer;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

    @Test
    public void portTestCountsThePacketsTheServerSendsBackOnEachPort() throws Exception {
        LocalAppServer srv = LocalAppServer.start(RuntimeEnvironment.getApplication());
        try {
            TestActivity a = Robolectric.buildActivity(TestActivity.class).setup().get();
            // The bundled list's server fills in its ports.
            assertEquals("39980", a.basePortEdit.getText().toString());
            assertEquals("2", a.numPortsEdit.getText().toString());
            a.maxPacketEdit.setText("5");
            TextView result = a.findViewById(R.id.resultTextView);

            // A port past the int range is refused with a message.
            a.basePortEdit.setText("99999999999");
            a.findViewById(R.id.startScanButton).performClick();
            assertEquals("Please enter valid numbers for base port and number of ports", ShadowToast.getTextOfLatestToast());
            // A rejected input leaves start enabled, so the scan can be retried once the port is
            // corrected.
            assertTrue(a.startButton.isEnabled());
            a.basePortEdit.setText("39980");

            a.findViewById(R.id.startScanButton).performClick();
            // Completion is known only from the result text, so this wait depends on the exact
            // phrase the screen writes.
            ScreenTestSupport.waitFor("the scan", 30000, () -> result.getText().toString().contains("Mode 3 done."));

            String out = result.getText().toString();
            // With base 39980 and two ports, the scan covers 39980 and 39981, and 5/5 matches the
            // maximum packet count set above.
            assertTrue(out, out.contains("Port 39980: received 5/5 (success)"));
            assertTrue(out, out.contains("Port 39981: received 5/5 (success)"));
        } finally {
            srv.stop();
        }
    }

    @Test
    public void stopCancelsARunningScan() throws Exception {
        LocalAppServer srv = LocalAppServer.start(RuntimeEnvironment.getApplication());
        try {
            TestActivity a = Robolectric.buildActivity(TestActivity.class).setup().get();
            // A very large packet count keeps the scan running long enough for stop to arrive
            // mid-scan.
            a.maxPacketEdit.setText("100000");
            TextView result = a.findViewById(R.id.resultTextView);

            a.findViewById(R.id.startScanButton).performClick();
            // The scan clears the flag as it starts, so stop once it has begun.
            ScreenTestSupport.waitFor("the scan to start", 10000, () -> result.getText().toString().contains("Mode 3: fixed count"));
            a.findViewById(R.id.stopScanButton).performClick();
            ScreenTestSupport.waitFor("the cancel", 30000, () -> result.getText().toString().contains("Mode 3 cancelled."));
            // After cancelling, start must be usable again.
            assertTrue(a.startButton.isEnabled());
        } finally {
            srv.stop();
        }
    }
}
