/*
 * Robolectric tests drive WrapperVPNService with start and stop intents, as a user would, for both
 * protocols. Each test waits on broadcasts, log lines or notifications, then checks private fields
 * read by reflection and the stored preferences. setUp clears the static state the tests share and
 * records one excluded app. It also seeds the server repository and imports the stub list, so
 * every connect goes to the same listed server. start() builds the service on the first intent and
 * reuses that instance for later intents. Tests that see the service stop by itself set the field
 * to null so the next start builds a new one.
 */
package hyper.rex.vultravpn.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import androidx.core.app.NotificationCompat;

import app.prefs.ConfigStore;
import app.prefs.ServerRepository;
import app.prefs.SessionTimerStore;
import app.prefs.TrafficCounters;
import app.vpn.config.ConfigBuilder;
import app.vpn.config.WireGuardEngine;

import com.wireguard.android.backend.LightTUNBackend;

import hyper.rex.vultravpn.util.DebugLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.shadows.ShadowVpnService;

import server.LocalAppServer;

/**
 * The VPN service's jobs, started by intents as MainActivity starts them. The shadows below do the
 * host's part that Robolectric lacks: the system hands out a TUN descriptor, lets sockets be
 * protected and detaches descriptors.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WrapperVPNServiceTest.TunBuilder.class, WrapperVPNServiceTest.ProtectingVpnService.class,
        WrapperVPNServiceTest.DetachablePfd.class})
public class WrapperVPNServiceTest {
    // Extra key that connect() fills with "udp" or "v2ray"; STOP is the action that ends a
    // session.
    static final String PROTOCOL = "hyper.rex.vultravpn.PROTOCOL";
    static final String STOP = "hyper.rex.vultravpn.STOP_VPN";

    // Each overridden builder call returns the real builder so the service's chained calls keep
    // working, and it skips platform address parsing.
    @Implements(VpnService.Builder.class)
    public static class TunBuilder {
        @org.robolectric.annotation.RealObject VpnService.Builder real;

        // The platform parses these with libcore's InetAddress.parseNumericAddress, which the JVM
        // lacks; the system would take them as given.
        // The interface address the tunnel was given.
        static String address;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            // Static so tests can read it without the shadow instance; a later call overwrites an
            // earlier one, so only the last address is kept.
            TunBuilder.address = address;
            return real;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            // Routes and DNS servers are accepted and dropped; no test checks them.
            return real;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            return real;
        }

        // The apps kept outside the tunnel.
        static final Set<String> disallowed = new HashSet<>();

        @Implementation
        protected VpnService.Builder addDisallowedApplication(String packageName) {
            // A set, so an app added twice is counted once; setUp empties it before each test.
            disallowed.add(packageName);
            return real;
        }

        /**
         * Backs the tunnel with a temporary file opened read-write, so the service gets a real,
         * open descriptor instead of null.
         */
        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            File tun = File.createTempFile("tun", null);
            tun.deleteOnExit();
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    @Implements(VpnService.class)
    public static class ProtectingVpnService extends ShadowVpnService {
        @Implementation
        protected boolean protect(int fd) {
            // Reports success for any valid descriptor number and failure for a negative one, as
            // for a closed socket.
            return fd >= 0;
        }
    }

    @Implements(ParcelFileDescriptor.class)
    public static class DetachablePfd extends ShadowParcelFileDescriptor {
        @Implementation
        protected int detachFd() {
            // Hands back the number the descriptor already holds, so code that takes the raw fd
            // gets a usable value.
            return getFd();
        }
    }

    Application app;
    WrapperVPNService service;
    LocalAppServer stubData;

    @Before
    public void setUp() throws Exception {
        // The log buffer and the disallowed set are static and outlive a test, so each is emptied
        // here; otherwise an earlier test's lines would satisfy logged().
        app = RuntimeEnvironment.getApplication();
        DebugLog.logBuffer.clear();
        TunBuilder.disallowed.clear();
        // The user has granted the VPN consent (MainActivity asks through VpnService.prepare).
        ShadowVpnService.setPrepareResult(null);
        // The user has kept one app out of the tunnel (ExcludedAppsActivity stores it).
        app.getSharedPreferences("excluded_apps_prefs", 0).edit()
                .putStringSet("excluded_packages", Set.of("com.example.maps")).apply();
        // The system creates the tunnel library's own VpnService when LightTUNBackend starts it.
        Robolectric.buildService(LightTUNBackend.VpnService.class).create();
        // The server list as the app's fetch hands it over, from the stub server's data.
        stubData = new LocalAppServer(new byte[32]);
        // The path is relative to the working directory of the test run; listJson is what
        // importServerJson takes and what the first test compares against.
        stubData.load(new File("stubs/server/server_list.json"));
        // As at app start, the bundled list is seeded first; the fetched list then replaces it.
        ServerRepository repo = new ServerRepository(app);
        // Seeding first and then importing follows app start; the import must return true or every
        // connect would target the bundled list.
        repo.seedDefaults();
        assertTrue(repo.importServerJson(stubData.listJson));
    }

    @After
    public void tearDown() {
        // Only the instance still held is destroyed; tests null the field once the service has
        // already stopped itself.
        if (service != null) service.onDestroy();
        ShadowVpnService.reset();
    }

    // The first intent goes through the full create and onStartCommand path with start id 1. Later
    // intents reach the same instance with start id 2, as when the system delivers a second
    // startService. Two calls therefore create the service once and run the command twice.
    void start(Intent intent) {
        if (service == null) {
            service = Robolectric.buildService(WrapperVPNService.class, intent).create().startCommand(0, 1).get();
        } else {
            service.onStartCommand(intent, 0, 2);
        }
    }

    Intent connect(String protocol) {
        return new Intent(app, WrapperVPNService.class).putExtra(PROTOCOL, protocol);
    }

    // Scans every broadcast sent since the test began or since the last clear, so a STOPPED from
    // an earlier session still counts until cleared.
    boolean broadcast(String action) {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) return true;
        }
        return false;
    }

    // Polls for up to 15 seconds. Each round idles the main looper so work posted by the service's
    // threads runs, then sleeps 20 ms. On timeout it fails and includes the whole log.
    static void waitFor(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            // The service's threads log while this waits: the log is read under its lock.
            if (System.currentTimeMillis() > end) {
                synchronized (DebugLog.logBuffer) {
                    fail("timed out; log: " + DebugLog.logBuffer);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    // Reflection into a private field of the current service; a renamed field makes the test throw
    // NoSuchFieldException instead of failing an assertion.
    Object field(String name) throws Exception {
        java.lang.reflect.Field f = WrapperVPNService.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(service);
    }

    // The shadow manager returns the notification last posted under this id, or null if none was
    // posted.
    Notification notification(int id) {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        return shadowOf(nm).getNotification(id);
    }

    // Substring match under the buffer's lock, so a longer message that contains the text also
    // counts.
    boolean logged(String text) {
        synchronized (DebugLog.logBuffer) {
            for (String line : DebugLog.logBuffer) if (line.contains(text)) return true;
        }
        return false;
    }

    @Test
    public void aUdpConnectStartsTheTunnelToTheListedServerAndStopEndsIt() throws Exception {
        // The system has recreated the tunnel library's service; the device's locale writes
        // digits of its own.
        LightTUNBackend.VpnService recreated = Robolectric.buildService(LightTUNBackend.VpnService.class).create().get();
        Locale locale = Locale.getDefault();
        // The locale is switched only while the connect runs and is restored in finally even if
        // the wait fails. The ASCII-only pattern below shows the service writes the address
        // without locale digits.
        Locale.setDefault(Locale.forLanguageTag("th-TH-u-nu-thai"));
        try {
            start(connect("udp"));
            waitFor(() -> broadcast(WrapperVPNService.ACTION_VPN_STARTED));
        } finally {
            Locale.setDefault(locale);
        }
        assertSame(recreated, LightTUNBackend.getVpnService().get());
        // The stub server assigns a 172.16.0.x address.
        assertTrue(TunBuilder.address, TunBuilder.address.matches("172\\.16\\.0\\.[0-9]+"));
        WireGuardEngine engine = (WireGuardEngine) field("wireGuardEngine");
        // The first free server in the stub list is the one the connect is expected to reach; host
        // and base_port must match the engine's target.
        JSONObject listed = new JSONObject(stubData.listJson).getJSONArray("free_server_list").getJSONObject(0);
        assertEquals(listed.getString("host"), engine.host);
        assertEquals(listed.getInt("base_port"), engine.port);
        assertTrue(engine.connected.get());
        // A start time above zero is stored while connected; the stop below resets it to zero.
        assertTrue(app.getSharedPreferences("vpn_connection", 0).getLong("connection_start_time_ms", 0) > 0);
        assertEquals("Connected", NotificationCompat.getContentTitle(notification(1)).toString());
        // On the UDP path only the user's excluded app is disallowed; the V2Ray test expects this
        // app's own package as well.
        assertEquals(Set.of("com.example.maps"), TunBuilder.disallowed);

        start(new Intent(app, WrapperVPNService.class).setAction(STOP));
        waitFor(() -> broadcast(WrapperVPNService.ACTION_VPN_STOPPED));
        assertFalse(engine.connected.get());
        assertEquals(0, app.getSharedPreferences("vpn_connection", 0).getLong("connection_start_time_ms", 0));
        // The stop ends with the service stopping itself, not only closing the tunnel.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aV2RayConnectRunsTheCoreAndStopStopsIt() throws Exception {
        // A single stored config, selected at index 0, is what the V2Ray connect reads.
        ConfigStore store = new ConfigStore(app);
        store.addConfig("vless://0b6c1f5e-7a3d-4c2e-9f10-2b6e5d4c3a21@example.test:443?type=ws&security=tls&path=%2Fws&host=example.test#one");
        store.setSelectedIndex(0);
        start(connect("v2ray"));
        waitFor(() -> broadcast(WrapperVPNService.ACTION_VPN_STARTED));
        ConfigBuilder core = (ConfigBuilder) field("v2RayEngine");
        assertEquals(1, core.status);
        // Captured before the stop so the core's state can still be checked after the service lets
        // go of it.
        Object controller = core.controller;
        assertTrue(ConfigBuilder.isCoreRunning(controller));
        // The core's tunnel leaves out the excluded app and this app itself.
        assertEquals(Set.of("com.example.maps", app.getPackageName()), TunBuilder.disallowed);

        start(new Intent(app, WrapperVPNService.class).setAction(STOP));
        waitFor(() -> broadcast(WrapperVPNService.ACTION_VPN_STOPPED));
        assertFalse(ConfigBuilder.isCoreRunning(controller));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aFreeSessionDisconnectsAtItsLimitAPremiumOneHasNone() throws Exception {
        // Saved traffic counters are loaded, changed and stored before the connect, so the session
        // starts from these counters.
        SessionTimerStore timer = new SessionTimerStore(app);
        TrafficCounters tc = timer.loadCounters();
        tc.rxBytes = 2_000;
        timer.saveCounters(tc);
        start(connect("udp"));
        waitFor(() -> broadcast(WrapperVPNService.ACTION_VPN_STARTED));
        // A second idle runs notification work posted after the STARTED broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        // Under five minutes and under one minute left: both warnings show at once.
        assertNotNull(notification(2));
        Notification last = notification(3);
        assertNotNull(last);
        // The last warning's tap intent carries the foreground reconnect flag, so tapping it asks
        // for a reconnect.
        assertTrue(shadowOf(last.contentIntent).getSavedIntent().getBooleanExtra(WrapperVPNService.EXTRA_FOREGROUND_RECONNECT, false));
        // Advances the looper clock three seconds so the pending limit timer fires and the session
        // stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> broadcast(WrapperVPNService.ACTION_VPN_STOPPED));
        // The free allowance reads zero after the forced stop.
        assertEquals(0, timer.remainingMs());
        // The service stopped itself, so tearDown must not destroy it again, and the next start
        // must build a new instance.
        service = null;

        // A premium device: no limit, however long the session runs.
        shadowOf(app).clearBroadcastIntents();
        app.getSharedPreferences("vultra_premium", 0).edit().putBoolean("premium_device", true).apply();
        start(connect("udp"));
        waitFor(() -> broadcast(WrapperVPNService.ACTION_VPN_STARTED));
        // Six hours of looper time pass; the short sleep and extra idle let background threads
        // post and run anything they scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(6));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(broadcast(WrapperVPNService.ACTION_VPN_STOPPED));
    }

    @Test
    public void theConnectionShareProxiesRelayOnLoopback() throws Exception {
        // Binds port 0 so the system picks a free port, then closes the socket so the service can
        // bind the same number.
        int socks = freePort();
        int http = freePort();
        app.getSharedPreferences("connection_share_prefs", 0).edit()
                .putBoolean("enabled", true).putInt("socks_port", socks).putInt("http_port", http).apply();
        try (ServerSocket origin = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"))) {
            Thread originThread = new Thread(() -> serveOrigin(origin));
            // Daemon, so a thread blocked in accept does not keep the test JVM alive.
            originThread.setDaemon(true);
            originThread.start();
            start(connect("udp"));
            waitFor(() -> broadcast(WrapperVPNService.ACTION_VPN_STARTED));
            // The foreground notification lists both proxy ports once they are listening; ports
            // 40001 and 40002 would read ":40001/:40002".
            waitFor(() -> NotificationCompat.getContentText(notification(1)).toString().contains(":" + socks + "/:" + http));

            // SOCKS5 CONNECT, then a plain request through it.
            try (Socket s = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", socks)))) {
                s.connect(new InetSocketAddress("127.0.0.1", origin.getLocalPort()), 5000);
                assertEquals("HTTP/1.1 200 OK", request(s, "/socks"));
            }
            // HTTP CONNECT.
            try (Socket s = new Socket("127.0.0.1", http)) {
                s.getOutputStream().write(("CONNECT 127.0.0.1:" + origin.getLocalPort() + " HTTP/1.1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
                assertEquals("HTTP/1.1 200 Connection Established", r.readLine());
                // Skips the blank line that ends the proxy's reply, leaving the stream at the
                // origin's first response line.
                r.readLine();
                assertEquals("HTTP/1.1 200 OK", request(s, "/connect"));
            }
            // Plain HTTP through the proxy.
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + origin.getLocalPort() + "/plain")
                    .openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", http)));
            assertEquals(200, c.getResponseCode());
            try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.US_ASCII))) {
                assertEquals("path=/plain", r.readLine());
            }
        }

        // Turning the share off rebuilds the tunnel; a stop right after it stands.
        app.getSharedPreferences("connection_share_prefs", 0).edit().putBoolean("enabled", false).apply();
        // The apply intent starts a tunnel rebuild and the stop follows at once, before the
        // rebuild has finished.
        start(new Intent(app, WrapperVPNService.class).setAction(WrapperVPNService.ACTION_APPLY_CONNECTION_SHARE));
        start(new Intent(app, WrapperVPNService.class).setAction(STOP));
        AtomicBoolean rebuilding = (AtomicBoolean) field("shareReconnectInProgress");
        // Waiting for both the STOPPED broadcast and the end of the rebuild shows the rebuild did
        // not bring the tunnel back after the stop.
        waitFor(() -> broadcast(WrapperVPNService.ACTION_VPN_STOPPED) && !rebuilding.get());
        assertFalse((Boolean) field("wgTunnelUp"));
        assertNull(field("wireGuardEngine"));
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    // Sends GET path on an open connection and returns the status line once the body names the path.
    static String request(Socket s, String path) throws Exception {
        // Connection: close makes the origin close after one reply, so the read loop ends at end
        // of stream instead of blocking.
        OutputStream out = s.getOutputStream();
        out.write(("GET " + path + " HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
        String status = r.readLine();
        String line;
        boolean body = false;
        while ((line = r.readLine()) != null) {
            // Every line is read, so this returns only once the origin has closed; the status line
            // comes from the origin through the relay.
            if (line.equals("path=" + path)) body = true;
        }
        assertTrue(body);
        return status;
    }

    // A one-line HTTP origin on loopback: answers each request with its path.
    static void serveOrigin(ServerSocket origin) {
        // Serves one request per connection until the socket is closed; closing it makes accept
        // throw, which ends the thread through the catch.
        while (!origin.isClosed()) {
            try (Socket c = origin.accept()) {
                BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.US_ASCII));
                String first = r.readLine();
                String line;
                // Headers are read and ignored up to the blank line; a request without one ends at
                // end of stream.
                while ((line = r.readLine()) != null && !line.isEmpty()) { }
                // The path is the second field of the request line: "GET /plain HTTP/1.1" gives
                // "path=/plain\n".
                String bodyText = "path=" + first.split(" ")[1] + "\n";
                // The body is ASCII, so its character length equals the byte count sent as
                // Content-Length.
                c.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + bodyText.length()
                        + "\r\nConnection: close\r\n\r\n" + bodyText).getBytes(StandardCharsets.US_ASCII));
            } catch (Exception e) {
                return;
            }
        }
    }

    @Test
    public void dnsAndMtuSettingsMigrateOnConnect() throws Exception {
        SharedPreferences dns = app.getSharedPreferences("dns_prefs", Context.MODE_PRIVATE);
        // Old-style values are stored before the connect; the migration runs during start, so they
        // are checked after STARTED.
        dns.edit().putInt("mtu", 1500).putInt("camo_mode", 1).putString("dns_address", "223.5.5.5")
                .putString("dns_address_secondary", "1.1.1.1").apply();
        start(connect("udp"));
        waitFor(() -> broadcast(WrapperVPNService.ACTION_VPN_STARTED));
        // The legacy link MTU becomes the in-tunnel one, camo mode 1 becomes 3, 223.x becomes Google's.
        assertEquals(1418, dns.getInt("mtu", 0));
        assertEquals(3, dns.getInt("camo_mode", 0));
        assertEquals("8.8.8.8", dns.getString("dns_address", ""));
        // The secondary server is left as stored; only the primary is rewritten.
        assertEquals("1.1.1.1", dns.getString("dns_address_secondary", ""));
        // The migration leaves a flag set, which this test checks after one connect.
        assertTrue(dns.getBoolean("dns_migrated_no_dot_v4", false));
    }

    @Test
    public void v2RayFailuresLogTheirStatusNames() throws Exception {
        // With no stored config the V2Ray start fails with the NO_CONFIG status name and the
        // service stops itself.
        start(connect("v2ray"));
        waitFor(() -> logged("UDP+ start failed: NO_CONFIG detail=no UDP+ config selected"));
        waitFor(() -> broadcast(WrapperVPNService.ACTION_VPN_STOPPED));
        service = null;

        ConfigStore store = new ConfigStore(app);
        // A config with no port is stored and selected; the start must fail with CONFIG_INVALID
        // and never broadcast STARTED.
        store.addConfig("vless://no-port@example.test");
        store.setSelectedIndex(0);
        start(connect("v2ray"));
        waitFor(() -> logged("UDP+ start failed: CONFIG_INVALID detail=unsupported/invalid config format"));
        assertFalse(broadcast(WrapperVPNService.ACTION_VPN_STARTED));
    }

    @Test
    public void aBadServerKeyFallsBackAndStillConnects() throws Exception {
        // The first server's key is replaced with a short value; importing again replaces the list
        // seeded in setUp.
        JSONObject list = new JSONObject(stubData.listJson);
        list.getJSONArray("free_server_list").getJSONObject(0).put("wrapperKeyHex", "abc");
        assertTrue(new ServerRepository(app).importServerJson(list.toString()));
        start(connect("udp"));
        waitFor(() -> broadcast(WrapperVPNService.ACTION_VPN_STARTED));
        // The bad key is refused; without a default key in the library the session runs on fresh
        // random parameters.
        assertTrue(logged("Invalid server key for server 'Local', falling back to default key"));
        assertTrue(logged("Failed to get default key"));
        assertTrue(logged("Session parameters incomplete"));
    }
}
