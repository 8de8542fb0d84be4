package app.serverlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import app.prefs.ServerEndpoint;
import app.prefs.ServerProfile;
import app.prefs.ServerRepository;

import hyper.rex.vultravpn.ui.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.LocalAppServer;

/** The app's UDP clients against the local replacement server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ServerProtocolTest {
    Context context;
    LocalAppServer server;
    byte[] key;
    int port;
    final List<String[]> results = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The key as the app reads it from its config resource.
        ServerRepository repo = new ServerRepository(context);
        ServerEndpoint endpoint = repo.readDefaultServer();
        // As at app start, the bundled list is seeded before any fetch.
        repo.seedDefaults();
        key = MainActivity.hexToBytes((String) endpoint.wrapperKeyHex);
        server = new LocalAppServer(key);
        server.load(new File("stubs/server/server_list.json"));
        port = server.listenAnywhere(3, false);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // Waits for what the worker queued before, then runs what it posted to the main thread.
    static void drain(ExecutorService executor) throws Exception {
        executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    ServerListManager listManager() {
        ServerListManager m = new ServerListManager(context);
        m.host = "127.0.0.1";
        m.key = key;
        m.enabled = true;
        m.portHopper.setPorts(port, 1);
        return m;
    }

    void fetch(ServerListManager m) throws Exception {
        m.lastForcedTime = 0;
        assertTrue(m.requestUpdate(true));
        drain(m.executor);
    }

    // A list of random names compresses badly, so its gzip needs several fragments.
    static String bigList(int n) throws Exception {
        JSONArray free = new JSONArray();
        for (int i = 0; i < n; i++) {
            free.put(new JSONObject().put("name", "S" + Long.toHexString(Double.doubleToLongBits(Math.random())))
                    .put("host", "0.0.0.0").put("base_port", 40000 + i).put("num_ports", 2));
        }
        return new JSONObject().put("free_server_list", free).toString();
    }

    @Test
    public void serverListIsFetchedJoinedAndImportedOncePerVersion() throws Exception {
        server.listJson = bigList(120);
        assertTrue(LocalAppServer.gzip(server.listJson.getBytes(StandardCharsets.UTF_8)).length > LocalAppServer.CHUNK);
        ServerListManager m = listManager();

        fetch(m);

        ServerRepository repo = new ServerRepository(context);
        ArrayList<ServerProfile> servers = repo.loadFreeServers();
        assertEquals(120, servers.size());
        assertEquals(40119, servers.get(119).basePort);
        assertEquals(1L, m.prefs.getLong("last_list_ver", 0));

        // The same version is not imported twice; a new one is.
        server.listJson = bigList(3);
        fetch(m);
        assertEquals(120, repo.loadFreeServers().size());

        server.listVersion = 2;
        fetch(m);
        assertEquals(3, repo.loadFreeServers().size());
        assertEquals(2L, m.prefs.getLong("last_list_ver", 0));
    }

    @Test
    public void missingOrShortFragmentOrMalformedListKeepsTheOldList() throws Exception {
        ServerListManager m = listManager();
        server.listJson = bigList(4);
        fetch(m);
        byte[] good = new byte[12 + 2];
        good[1] = 2;
        good[9] = 5;
        good[11] = 2;

        m.applyFragments(new byte[][]{good, null}, 2);
        m.applyFragments(new byte[][]{good, new byte[11]}, 2);
        // A fragment whose stated length overruns its data.
        m.applyFragments(new byte[][]{good, new byte[]{1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 50, 1}}, 2);
        // A new version whose array is cut off.
        server.listJson = "[{\"name\":\"S\",";
        server.listVersion = 2;
        fetch(m);

        assertEquals(4, new ServerRepository(context).loadFreeServers().size());
        assertEquals(1L, m.prefs.getLong("last_list_ver", 0));
    }

    @Test
    public void noticeUnchangedIdReshowsCacheAndIdZeroClears() throws Exception {
        View card = new View(context);
        AdminNoticeManager m = new AdminNoticeManager(context, new FrameLayout(context), new ProgressBar(context), card);
        m.host = "127.0.0.1";
        m.key = key;
        m.portHopper.setPorts(port, 1);
        new NoticeTask(m, 0).run();
        shadowOf(Looper.getMainLooper()).idle();

        // The request now carries id 1, so the server sends the id without HTML.
        server.noticeHtml = "<p>other</p>";
        card.setVisibility(View.GONE);
        new NoticeTask(m, 0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("<p><b>Welcome.</b> This notice comes from the local server.</p>", m.prefs.getString("last_html", null));
        assertEquals(View.VISIBLE, card.getVisibility());

        server.noticeId = 0;
        new NoticeTask(m, 0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0L, m.prefs.getLong("last_notice_id", -1));
        assertNull(m.prefs.getString("last_html", null));
        assertEquals(View.GONE, card.getVisibility());
    }

    final SubscriptionCallback recorder = (a, b, ok) -> results.add(new String[]{a, b, String.valueOf(ok)});

    @Test
    public void requestsHopOverAllPortsAndEachIsAnswered() throws Exception {
        SubscriptionManager m = new SubscriptionManager(context);
        m.configure(port, 3, "127.0.0.1", key);
        List<Integer> ports = new ArrayList<>();
        for (int i = 0; i < 6; i++) ports.add(m.portHopper.nextPort());
        // Rewound, so the six requests go to the ports just listed.
        m.portHopper.packetIndex = 0;

        for (int i = 0; i < 6; i++) m.checkSubscription("dev-2", recorder);
        drain(m.executor);

        // Seed 2, two packets per port: base+2, base+2, base, base, base+1, base+1.
        assertEquals(List.of(port + 2, port + 2, port, port, port + 1, port + 1), ports);
        assertEquals(6, results.size());
        for (String[] r : results) assertEquals("true", r[2]);
    }

    @Test
    public void inviteWithoutServerReportsNotConfigured() throws Exception {
        InviteRewardManager m = new InviteRewardManager(context);
        m.configure(port, 1, "", key);
        m.send(18, new JSONObject().put("device_id", "x"), (msg, body, ok) -> results.add(new String[]{msg, body, String.valueOf(ok)}));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("not configured", results.get(0)[0]);
        assertFalse(m.configured);
    }
}
