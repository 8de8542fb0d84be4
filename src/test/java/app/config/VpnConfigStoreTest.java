package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import hyper.rex.vultravpn.ui.ImportConfigActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VpnConfigStoreTest {

    @Test
    public void subscriptionStatusDecidesPremium() {
        ImportConfigActivity activity = Robolectric.buildActivity(ImportConfigActivity.class).setup().get();
        VpnConfigStore store = new VpnConfigStore((Object) activity);
        SharedPreferences premium = activity.getSharedPreferences("vultra_premium", 0);
        SharedPreferences status = activity.getSharedPreferences("subscription_prefs", 0);
        String approved = "{\"status\":\"approved\",\"config_id\":\"cfg-1\",\"expiry_date\":\"2099-12-31\"}";

        store.report("ok", approved, true);
        assertEquals("ready", status.getString("subscription_status", null));

        // Pending leaves an approved record alone.
        store.report("ok", "{\"status\":\"pending\"}", true);
        assertTrue(premium.getBoolean("premium_device", false));
        assertEquals("pending", status.getString("subscription_status", null));

        store.report("ok", "{\"status\":\"rejected\",\"reject_reason\":\"no payment\"}", true);
        assertFalse(premium.getBoolean("premium_device", true));
        assertEquals("no payment", status.getString("subscription_reject_reason", null));

        // Any status the app doesn't know clears premium too.
        store.report("ok", approved, true);
        store.report("ok", "{\"status\":\"paused\"}", true);
        assertFalse(premium.getBoolean("premium_device", true));
        assertEquals("paused", status.getString("subscription_status", null));

        // A failed request changes nothing.
        store.report("ok", approved, true);
        store.report("timeout", null, false);
        assertTrue(premium.getBoolean("premium_device", false));

        // An approval whose expiry has passed leaves the device free.
        store.report("ok", approved.replace("2099-12-31", "2020-01-31"), true);
        assertFalse(premium.getBoolean("premium_device", true));
        assertFalse(checks.ActivityChecks.isPremium(activity));
    }
}
