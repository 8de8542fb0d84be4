/*
 * Drives ConnectionShareActivity through Robolectric, using stored SharedPreferences as the only
 * input. Turning the share switch on is refused, with a toast and no service start, unless
 * "vpn_connection" holds a session start time. With that start time present, the switch is saved
 * as enabled and an APPLY_CONNECTION_SHARE intent goes to a service. A third test checks the
 * SOCKS5 and HTTP address lines and the copy button, using the stored ports or their fallback.
 */
package hyper.rex.vultravpn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.zuri.vpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectionShareActivityTest {

    /**
     * The same application instance the activity uses, so preferences written here are the ones
     * the screen reads.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Returns a TextView's text as a plain String so it can be compared with assertEquals.
     */
    private static String text(ConnectionShareActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void sharingIsRefusedWhileTheVpnIsDown() {
        ConnectionShareActivity a = Robolectric.buildActivity(ConnectionShareActivity.class).setup().get();

        // setChecked fires the switch's change listener exactly as a user tap would.
        a.shareSwitch.setChecked(true);

        // The screen turns the switch back off itself when the VPN is not up.
        assertFalse(a.shareSwitch.isChecked());
        assertFalse(app.getSharedPreferences("connection_share_prefs", 0).getBoolean("enabled", false));
        assertEquals(a.getString(R.string.connection_share_vpn_required), ShadowToast.getTextOfLatestToast());
        // No service intent was queued, so the refusal happens before anything starts.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void sharingWhileConnectedAsksTheServiceToApplyIt() {
        // A stored connection start time is all this test sets up to make the screen treat the VPN
        // as connected.
        app.getSharedPreferences("vpn_connection", 0).edit().putLong("connection_start_time_ms", 1000L).commit();
        ConnectionShareActivity a = Robolectric.buildActivity(ConnectionShareActivity.class).setup().get();

        a.shareSwitch.setChecked(true);

        assertTrue(app.getSharedPreferences("connection_share_prefs", 0).getBoolean("enabled", false));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The action string must match exactly for the service to recognise the request.
        assertEquals("hyper.rex.vultravpn.APPLY_CONNECTION_SHARE", started.getAction());
    }

    @Test
    public void proxyAddressesUseTheStoredPortsOrTheDefaults() {
        // socks_port 0 is out of range and falls back to 1080.
        app.getSharedPreferences("connection_share_prefs", 0).edit()
                .putInt("socks_port", 0).putInt("http_port", 3128).commit();
        ConnectionShareActivity a = Robolectric.buildActivity(ConnectionShareActivity.class).setup().get();
        // The host IP depends on the machine running the test; when it is empty the screen shows
        // "…" in its place.
        String host = a.hostIp.isEmpty() ? "…" : a.hostIp;

        // The stored socks_port of 0 gives the fallback 1080, while the valid http_port of 3128 is
        // used as stored.
        assertEquals("SOCKS5: " + host + ":1080", text(a, R.id.socks_address_text));
        assertEquals("HTTP: " + host + ":3128", text(a, R.id.http_address_text));

        a.findViewById(R.id.copy_http_button).performClick();
        // The two branches cover both hosts: with no IP the copy shows the no-IP toast, otherwise
        // the clipboard holds "ip:3128".
        if (a.hostIp.isEmpty()) {
            assertEquals(a.getString(R.string.connection_share_no_ip), ShadowToast.getTextOfLatestToast());
        } else {
            assertEquals(a.hostIp + ":3128", ScreenTestSupport.clipboardText());
        }
    }
}
