/*
 * Runs the speed test screen against a local SpeedTestServer by pointing the activity's static
 * endpoint fields at it, then clicks start and waits until the start button is enabled again. One
 * test expects ping, download and upload figures from a running server. The other closes the
 * server first, so the ping address has nothing behind it, and expects the failure toast. The
 * endpoints are static, so any change persists into later tests unless it is put back.
 */
package hyper.rex.vultravpn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.zuri.vpn.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import speedtest.SpeedTestServer;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestActivityTest {

    private SpeedTestServer server;
    // The screen's own endpoints, put back for the tests after these.
    private final String[] urls = {SpeedTestActivity.PING_URL, SpeedTestActivity.DOWNLOAD_URL, SpeedTestActivity.UPLOAD_URL};

    @After
    public void stop() throws Exception {
        // The failure test closes its server itself and sets the field to null, so the server is
        // not closed a second time here.
        if (server != null) server.close();
        SpeedTestActivity.PING_URL = urls[0];
        SpeedTestActivity.DOWNLOAD_URL = urls[1];
        SpeedTestActivity.UPLOAD_URL = urls[2];
    }

    private static String text(SpeedTestActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void measuresPingDownloadAndUploadAgainstTheLocalServer() throws Exception {
        // The server is started with port 0, and each endpoint is built from it through url.
        server = SpeedTestServer.start(0);
        SpeedTestActivity.PING_URL = server.url("/generate_204");
        SpeedTestActivity.DOWNLOAD_URL = server.url("/files/10Mb.dat");
        SpeedTestActivity.UPLOAD_URL = server.url("/post");
        SpeedTestActivity a = Robolectric.buildActivity(SpeedTestActivity.class).setup().get();
        assertEquals(a.getString(R.string.speed_test_direct), text(a, R.id.speed_test_connection_note));

        a.findViewById(R.id.start_test_button).performClick();
        assertEquals(a.getString(R.string.speed_test_running), text(a, R.id.start_test_button));
        // The end of the run is detected by the start button being enabled again, with up to a
        // minute allowed for the transfers.
        ScreenTestSupport.waitFor("the test to finish", 60000, () -> a.findViewById(R.id.start_test_button).isEnabled());

        assertEquals(a.getString(R.string.speed_test_phase_done), text(a, R.id.gauge_phase));
        assertTrue(text(a, R.id.ping_value).matches("\\d+ ms"));
        // Parsing the shown text as a number checks both that a figure is there and that it is
        // above zero.
        assertTrue(Double.parseDouble(text(a, R.id.download_speed)) > 0);
        assertTrue(Double.parseDouble(text(a, R.id.upload_speed)) > 0);
    }

    @Test
    public void anUnreachableServerEndsInTheFailureToast() throws Exception {
        server = SpeedTestServer.start(0);
        // The port is kept and the server closed, leaving a local address with no server
        // listening.
        int port = server.port;
        server.close();
        server = null;
        // Only the ping endpoint is redirected here; the other two keep whatever the static fields
        // hold.
        SpeedTestActivity.PING_URL = "http://127.0.0.1:" + port + "/generate_204";
        SpeedTestActivity a = Robolectric.buildActivity(SpeedTestActivity.class).setup().get();

        a.findViewById(R.id.start_test_button).performClick();
        ScreenTestSupport.waitFor("the test to end", 20000, () -> a.findViewById(R.id.start_test_button).isEnabled());

        assertEquals(a.getString(R.string.speed_test_failed), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // After a failure, the gauge goes back to its ready phase instead of showing done.
        assertEquals(a.getString(R.string.speed_test_phase_ready), text(a, R.id.gauge_phase));
    }
}
