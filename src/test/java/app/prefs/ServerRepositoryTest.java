package app.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerRepositoryTest {

    @Test
    public void expiredPremiumIsClearedAndGetsNoPremiumServers() {
        Context context = RuntimeEnvironment.getApplication();
        ServerRepository repo = new ServerRepository(context);
        repo.importServerJson("{\"free_server_list\":[{\"name\":\"F\",\"host\":\"0.0.0.0\"}],"
                + "\"premium_server_list\":[{\"name\":\"P\",\"host\":\"0.0.0.0\"}]}");
        SharedPreferences premium = context.getSharedPreferences("vultra_premium", 0);
        premium.edit().putBoolean("premium_device", true).putString("config_id", "c").putString("expiry_date", "2099-01-01").commit();
        assertEquals(2, repo.loadAllServers().size());

        premium.edit().putString("expiry_date", "2001-02-03").commit();

        assertEquals(1, repo.loadAllServers().size());
        assertFalse(premium.getBoolean("premium_device", true));
        assertNull(premium.getString("config_id", null));
        assertNull(premium.getString("expiry_date", null));
    }
}
