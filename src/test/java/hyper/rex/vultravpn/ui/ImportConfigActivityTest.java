/*
 * Checks ImportConfigActivity with files served through a Robolectric content resolver and a
 * LocalAppServer stub. Files can arrive in an ACTION_VIEW intent or be picked from
 * ACTION_OPEN_DOCUMENT, and each test reads the result from the latest toast and from
 * SharedPreferences. One test checks that refused files each give their own message and store
 * nothing. Another checks that a server list above 64 KiB is imported whole. The subscription test
 * runs a full round trip against the stub, from request to pending to approved, and ends with this
 * device marked premium.
 */
package hyper.rex.vultravpn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.widget.EditText;
import android.widget.TextView;

import app.prefs.ServerProfile;
import app.prefs.ServerRepository;

import com.zuri.vpn.R;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.LocalAppServer;

@RunWith(RobolectricTestRunner.class)
public class ImportConfigActivityTest {

    /**
     * Each test uses this fixed ANDROID_ID, so the screen and the stub server agree on which
     * device is asking.
     */
    private static final String DEVICE = "1a2b3c4d5e6f7a8b";
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setDevice() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
    }

    private Uri file(String name, byte[] content) {
        Uri uri = Uri.parse("content://files.test/" + name);
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(content));
        return uri;
    }

    /**
     * Only setup() runs, so the import happens while the screen is created; the latest toast is
     * taken as the outcome.
     */
    private String openedWithView(String name, byte[] content) {
        Intent view = new Intent(Intent.ACTION_VIEW, file(name, content));
        Robolectric.buildActivity(ImportConfigActivity.class, view).setup();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void filesTheCheckRefusesAreRefusedWithTheirMessageAndNothingIsStored() {
        // A file without the "VULTRA1" header line is refused as not this kind of file.
        assertEquals(app.getString(R.string.import_config_not_vultra_file),
                openedWithView("plain.txt", "hello".getBytes(StandardCharsets.UTF_8)));
        // A file with the header but a body that is not Base64 gets the passphrase message.
        assertEquals(app.getString(R.string.import_config_bad_passphrase),
                openedWithView("bad64.vultra", "VULTRA1\n%%% not base64 %%%".getBytes(StandardCharsets.UTF_8)));
        // 96 bytes of the value 7 are valid Base64 once encoded, yet the check still refuses them
        // with the same passphrase message.
        byte[] junk = new byte[96];
        Arrays.fill(junk, (byte) 7);
        assertEquals(app.getString(R.string.import_config_bad_passphrase),
                openedWithView("junk.vultra", ("VULTRA1\n" + Base64.encodeToString(junk, Base64.NO_WRAP)).getBytes(StandardCharsets.UTF_8)));
        // 600 KiB is large enough to be refused for its size alone, before its content is looked
        // at.
        byte[] big = new byte[600 * 1024];
        Arrays.fill(big, (byte) 'A');
        // "VULTRA1\n" is exactly 8 bytes, so the header sits at the start and the rest stays 'A'.
        System.arraycopy("VULTRA1\n".getBytes(StandardCharsets.UTF_8), 0, big, 0, 8);
        assertEquals(app.getString(R.string.import_config_file_too_large), openedWithView("big.vultra", big));

        // None of the four refused files left an imported config or a premium flag behind.
        assertNull(app.getSharedPreferences("vultra_imported_config", 0).getString("wg_config", null));
        assertFalse(app.getSharedPreferences("vultra_premium", 0).getBoolean("premium_device", false));
    }

    @Test
    public void aServerListLargerThan64KiBIsImportedWhole() throws Exception {
        JSONObject server = new JSONObject().put("name", "Imported").put("host", "0.0.0.0")
                .put("base_port", 40000).put("num_ports", 4).put("protocol", "udp")
                .put("wrapperKeyHex", "d37a24f7f735577d3a65d783204699921188a776097ca43c6d2424075768680c");
        // Each "padding " adds 8 characters until the note reaches 80 KiB, pushing the whole JSON
        // past 64 KiB.
        StringBuilder pad = new StringBuilder();
        while (pad.length() < 80 * 1024) pad.append("padding ");
        String json = new JSONObject().put("note", pad).put("free_server_list", new org.json.JSONArray().put(server)).toString();
        // MainActivity seeds the bundled list first on a real start.
        new ServerRepository(app).seedDefaults();
        ImportConfigActivity a = Robolectric.buildActivity(ImportConfigActivity.class).setup().get();

        a.findViewById(R.id.updateServerListButton).performClick();
        // The button starts an ACTION_OPEN_DOCUMENT picker for a result; the test answers it with
        // the served file.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(file("servers.json", json.getBytes(StandardCharsets.UTF_8))));

        assertEquals(a.getString(R.string.update_server_list_success), ShadowToast.getTextOfLatestToast());
        ArrayList<ServerProfile> free = new ServerRepository(app).loadFreeServers();
        // The imported server comes first in the stored free list, so the large file was parsed in
        // full.
        assertEquals("Imported", free.get(0).name);
    }

    @Test
    public void deviceIdStartsRevealedMasksOnTapAndCopies() {
        ImportConfigActivity a = Robolectric.buildActivity(ImportConfigActivity.class).setup().get();
        TextView id = a.findViewById(R.id.importDeviceIdText);
        // On this screen the ID starts in full and the first tap masks it.
        assertEquals(DEVICE, id.getText().toString());

        a.findViewById(R.id.importDeviceIdRevealButton).performClick();
        assertEquals("1a••••••••••••8b", id.getText().toString());
        a.findViewById(R.id.importDeviceIdCopyButton).performClick();
        assertEquals(DEVICE, ScreenTestSupport.clipboardText());
    }

    @Test
    public void subscriptionRequestIsSentThenTheApprovalMakesThisDevicePremium() throws Exception {
        // The stub is stopped in finally, so its threads never outlive the test.
        LocalAppServer srv = LocalAppServer.start(app);
        try {
            ImportConfigActivity a = Robolectric.buildActivity(ImportConfigActivity.class).setup().get();
            TextView status = a.findViewById(R.id.subscriptionStatusText);
            ((EditText) a.findViewById(R.id.subscriptionPayerName)).setText("Jane Payer");

            a.findViewById(R.id.subscriptionRequestButton).performClick();
            // The request button asks for confirmation first, and the positive button sends the
            // request.
            androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The stub's threads write the subscriptions map, so every read and write here holds
            // the server's lock.
            ScreenTestSupport.waitFor("the request to reach the server", 15000, () -> {
                synchronized (srv) {
                    return srv.subscriptions.containsKey(DEVICE);
                }
            });
            ScreenTestSupport.waitFor("the pending answer", 15000, () -> status.getText().toString()
                    .equals(a.getString(R.string.subscription_status_pending)));
            // While the request is pending, the request button stays disabled so it cannot be sent
            // twice.
            assertFalse(a.findViewById(R.id.subscriptionRequestButton).isEnabled());
            synchronized (srv) {
                assertEquals("Jane Payer", srv.subscriptions.get(DEVICE).getString("payer_name"));
                // Replacing this device's entry with an approved record is how the test plays the
                // admin side.
                srv.subscriptions.put(DEVICE, new JSONObject().put("status", "approved")
                        .put("config_id", "cfg-7").put("expiry_date", "2099-01-31"));
            }

            // Refresh asks the stub again and gets the approved record back.
            a.findViewById(R.id.subscriptionRefreshButton).performClick();
            ScreenTestSupport.waitFor("the approval", 15000, () -> app.getSharedPreferences("vultra_premium", 0)
                    .getBoolean("premium_device", false));
            // The config_id from the approval is stored next to the premium flag.
            assertEquals("cfg-7", app.getSharedPreferences("vultra_premium", 0).getString("config_id", null));
            assertTrue(((TextView) a.findViewById(R.id.config_status_text)).getText().toString()
                    .contains(a.getString(R.string.config_status_value_premium)));
        } finally {
            srv.stop();
        }
    }
}
