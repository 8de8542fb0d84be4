package app.dispatch;

import static org.junit.Assert.assertTrue;

import app.prefs.ErrorListener;
import app.prefs.ServerProfile;

import hyper.rex.vultravpn.ui.TestActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.LocalAppServer;

@RunWith(RobolectricTestRunner.class)
public class PortScanTaskTest {

    @Test
    public void portTestCountsThePacketsOfEachPort() throws Exception {
        LocalAppServer server = new LocalAppServer(new byte[32]);
        int base = server.listenAnywhere(2, true);
        try {
            TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
            ServerProfile target = new ServerProfile();
            target.configText = "127.0.0.1";

            new PortScanTask(activity, new ErrorListener(4), target, base, 2, 25).run();

            String text = activity.resultText.getText().toString();
            assertTrue(text, text.contains("Port " + base + ": received 25/25 (success)"));
            assertTrue(text, text.contains("Port " + (base + 1) + ": received 25/25 (success)"));
            assertTrue(text, text.contains("Mode 3 done."));
        } finally {
            server.stop();
        }
    }
}
