/*
 * Runs the device VPN as an Android foreground service with two tunnel paths: a LightTUNBackend
 * tunnel built from the selected server profile and stored subscription state, or a TUN interface
 * handed to an in-process core set up through ConfigBuilder when the "v2ray" protocol is chosen.
 * onStartCommand routes each intent to one of four jobs: extending the free session, reapplying
 * connection sharing, stopping, or starting. Starts and stops it accepts run on threads of their
 * own, guarded by startInProgress and stopInProgress, while stopRequested and an interrupt of the
 * recorded starter thread let a stop cut a start short. Once a tunnel is up, tryBroadcastConnected
 * sends one connected broadcast, arms free-tier timers on the main-thread handler and starts the
 * local sharing proxy; stopVPNTunnels undoes this and deducts the free-tier time used.
 */
package hyper.rex.vultravpn.vpn;

import share.ConnectionShareProxy;
import share.ProxyThreadFactory;
import share.ShareReconnectTask;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;

import com.wireguard.android.backend.LightTUNBackend;
import com.wireguard.android.backend.LightTUNConfig;
import com.zuri.vpn.R;

import app.vpn.config.ConfigBuilder;
import app.vpn.config.FreeTierTask;
import app.vpn.config.IntegrityCheckTask;
import app.vpn.config.ServiceActionTask;
import app.vpn.config.StopTunnelsTask;
import app.vpn.config.WireGuardEngine;

import app.prefs.ServerProfile;
import app.prefs.ServerRepository;
import app.prefs.SessionTimerStore;
import app.prefs.TrafficCounters;

import app.serverlist.IntegrityTokenFetcher;

import app.config.ImportedConfig;
import app.config.VpnConfigStore;

import checks.ActivityChecks;
import app.util.Strings;

import hyper.rex.vultravpn.core.NativeSecrets;
import hyper.rex.vultravpn.ui.MainActivity;
import hyper.rex.vultravpn.util.DebugLog;

import integrity.BackendHandle;

import notifications.NotificationChannels;

import routing.ShareRouteConfig;

import status.ErrorCodes;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * State here is touched from the main thread, the starter thread, the stop thread and the
 * share-reconnect thread, which is why the tunnel flags are volatile and the in-progress guards
 * are AtomicBooleans.
 */
public class WrapperVPNService extends VpnService {
    private static final String TAG = "VpnService";
    
    /**
     * Ongoing status notification (id 1) is posted on this channel; on Android 8.0 and later a
     * notification only shows if its channel id matches one created in createNotificationChannel.
     */
    private static final String CHANNEL_ID = "vpn_channel";
    /**
     * Free-tier warning notifications (ids 2 and 3) are posted on this channel instead of the
     * status one.
     */
    private static final String CHANNEL_ID_ALERT = "vpn_alert_channel";
    private static final String WRAPPER_ID_PREFS = "wrapper_identity";
    private static final String KEY_WRAPPER_FALLBACK_ID = "fallback_device_id";
    
    /**
     * Sent once per connection from tryBroadcastConnected; ACTION_VPN_STOPPED is sent from
     * finishVpnServiceAfterStop and from onDestroy when a tunnel or engine was still present.
     */
    public static final String ACTION_VPN_STARTED = "hyper.rex.vultravpn.VPN_STARTED";
    public static final String ACTION_VPN_STOPPED = "hyper.rex.vultravpn.VPN_STOPPED";
    /**
     * A start command with this action only reschedules the free-tier timers; it never starts or
     * stops a tunnel.
     */
    public static final String ACTION_EXTEND_FREE_SESSION = "hyper.rex.vultravpn.EXTEND_FREE_SESSION";
    public static final String ACTION_APPLY_CONNECTION_SHARE = "hyper.rex.vultravpn.APPLY_CONNECTION_SHARE";
    /**
     * Boolean extra put on the activity intent of the one-minute foreground warning notification.
     */
    public static final String EXTRA_FOREGROUND_RECONNECT = "hyper.rex.vultravpn.FOREGROUND_RECONNECT";

    /**
     * Every free-tier runnable and every delayed stop follow-up runs on the main looper; posting
     * to a Handler is thread-safe, so the starter and stop threads post here as well.
     */
    private final android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
    private long wrapperStatsLastMs = 0;
    private Runnable wrapperStatsRunnable;
    /**
     * Written by the starter and stop threads and read in onStartCommand on the main thread, hence
     * volatile; at most one of the two is true after a start, depending on selectedProtocol.
     */
    private volatile boolean wgTunnelUp = false;
    private volatile boolean v2TunnelUp = false;
    /**
     * True from the connected broadcast until stopVPNTunnels resets it; guards against sending
     * ACTION_VPN_STARTED or arming timers twice for one connection.
     */
    private volatile boolean hasBroadcastConnected = false;
    /**
     * Null when no engine exists; stopVPNTunnels takes the current engines into locals and nulls
     * these fields before stopping them, so a later start never sees a half-stopped engine.
     */
    private WireGuardEngine wireGuardEngine;
    private ConfigBuilder v2RayEngine;
    /**
     * TUN descriptor for the "v2ray" path; the service owns it and stopVPNTunnels closes it.
     */
    private ParcelFileDescriptor v2TunInterface;
    private IntegrityTokenFetcher integrityManager;
    /**
     * Recorded by startVPN and read by runIntegrityCheckIfNeeded, which skips the check while
     * either is null or empty.
     */
    private String currentDeviceId;
    private String currentConfigId;
    /**
     * Claimed with compareAndSet before the starter thread is spawned and released in
     * startVpnBody's finally; while set, further start commands return without starting, and a
     * stop does not treat the service as idle.
     */
    private final java.util.concurrent.atomic.AtomicBoolean startInProgress = new java.util.concurrent.atomic.AtomicBoolean(false);
    /**
     * Ensures one VPN-Stop thread at a time; released in stopVpnTunnelsBody's finally before the
     * finish step is posted.
     */
    private final java.util.concurrent.atomic.AtomicBoolean stopInProgress = new java.util.concurrent.atomic.AtomicBoolean(false);
    /**
     * Set by every stop path and onDestroy, cleared only when a new start is accepted; startVPN
     * polls it at the top of each attempt and after a connect succeeds.
     */
    private volatile boolean stopRequested = false;
    /**
     * Thread currently inside startVPN, or null; requestStopVpnAsync interrupts it so a retry
     * sleep ends early.
     */
    private volatile Thread vpnStarterThread;
    /**
     * Either "udp" or "v2ray"; decides the branch in startVPN, the protocol label logged on
     * connect, and whether stats logging is started.
     */
    private String selectedProtocol = "udp";
    private static final String ACTION_STOP_VPN = "hyper.rex.vultravpn.STOP_VPN";
    private static final String EXTRA_VPN_PROTOCOL = "hyper.rex.vultravpn.PROTOCOL";

    // Free-tier warnings and session limit
    private Runnable warningRunnable;
    /**
     * Kept so cancelFreeTierLimits can remove the exact instances it posted; removeCallbacks
     * matches by instance.
     */
    private Runnable disconnectRunnable;
    private Runnable foregroundWarningRunnable;

    /**
     * One proxy object for the service's whole life; syncConnectionShareProxy stops it and gives
     * it fresh executors each time sharing is (re)applied.
     */
    private final ConnectionShareProxy connectionShareProxy = new ConnectionShareProxy();
    /**
     * Claimed in applyConnectionShare before a reconnect thread starts and released in
     * applyConnectionShareBody's finally, so only one share reconnect runs at a time.
     */
    private final java.util.concurrent.atomic.AtomicBoolean shareReconnectInProgress = new java.util.concurrent.atomic.AtomicBoolean(false);

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind request gets null, so control arrives only through onStartCommand intents and
        // results leave as broadcasts.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // DebugLog gets the application context here, before any start command can log through it.
        DebugLog.appContext = getApplicationContext() != null ? getApplicationContext().getApplicationContext() : null;
        // Channels are created before the first startForeground call in onStartCommand, so the
        // status notification has a channel to post to.
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // "Connected" is shown only when the connected broadcast went out and a tunnel is still
        // up, so a repeated command during a live session keeps the share-aware text instead of
        // falling back to "Connecting".
        boolean connected = hasBroadcastConnected && (wgTunnelUp || v2TunnelUp);
        String title = connected ? "Connected" : "Connecting";
        String text = connected
                ? connectionShareNotificationText()
                : "Establishing secure tunnel...";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setSmallIcon(R.drawable.ic_notification);
        // startForeground runs before any branch can return, so extend, share, stop and start
        // commands all put the service in the foreground; id 1 is later replaced in place by the
        // connected notification.
        startForeground(1, builder.build());

        try {
            if (intent != null && ACTION_EXTEND_FREE_SESSION.equals(intent.getAction())) {
                // Free users get their warning and disconnect timers rebuilt from the stored
                // remaining time; a premium user or an unconnected session leaves them as they
                // are.
                if (!ActivityChecks.isPremium(this) && hasBroadcastConnected) {
                    scheduleFreeTierLimits();
                }
                return START_STICKY;
            }

            if (intent != null && ACTION_APPLY_CONNECTION_SHARE.equals(intent.getAction())) {
                // The share intent reapplies the proxy and may rebuild the tunnel; if no tunnel,
                // engine or start exists afterwards, the service ends itself instead of staying in
                // the foreground.
                applyConnectionShare(true);
                if (!wgTunnelUp && !v2TunnelUp && !startInProgress.get() && wireGuardEngine == null && v2RayEngine == null) {
                    stopSelf();
                    return START_NOT_STICKY;
                }
                return START_STICKY;
            }

            if (intent != null && ACTION_STOP_VPN.equals(intent.getAction())) {
                // Already idle: finish immediately.
                if (wireGuardEngine == null && v2RayEngine == null && !wgTunnelUp && !v2TunnelUp && !startInProgress.get() && !stopInProgress.get()) {
                    // Clearing the stored start time here matches what requestStopVpnAsync does on
                    // the busy path, so the UI sees no running session either way.
                    try {
                        getApplicationContext()
                                .getSharedPreferences("vpn_connection", MODE_PRIVATE)
                                .edit()
                                .remove("connection_start_time_ms")
                                .apply();
                    } catch (Throwable ignored) {}
                    finishVpnServiceAfterStop(); // broadcasts ACTION_VPN_STOPPED
                    return START_NOT_STICKY;
                }
                // Something is up or starting, so the tunnels are torn down on a worker thread and
                // the stopped broadcast follows when that finishes.
                requestStopVpnAsync(true);
                return START_NOT_STICKY;
            }

            // Protocol is reset on each start command; an extra of "V2Ray" or "v2ray" selects the
            // core path, while a missing extra or any other value such as "tcp" gives "udp".
            selectedProtocol = "udp";
            if (intent != null) {
                String protocol = intent.getStringExtra(EXTRA_VPN_PROTOCOL);
                if (protocol != null && protocol.equalsIgnoreCase("v2ray")) {
                    selectedProtocol = "v2ray";
                }
            }

            // A start while another start is still running is dropped here and the service stays
            // sticky.
            if (!startInProgress.compareAndSet(false, true)) {
                return START_STICKY;
            }
            // Clearing this before the starter thread exists keeps an earlier stop request from
            // aborting the new start at its first attempt check.
            stopRequested = false;
            acquireVpnWakeLock();

            logPhoneState();

            // ServiceActionTask with kind 1 is handed a thread named VPN-Starter; the tunnel work
            // itself runs there, off the main thread.
            new Thread(new ServiceActionTask(this, 1), "VPN-Starter").start();

        } catch (Exception e) {
            DebugLog.logMessage("Start error", e);
            // If spawning the starter fails, the flag is released first so a later start command
            // is not blocked forever, then the usual async stop runs.
            startInProgress.set(false);
            disconnectNow();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Set first so a starter still inside startVPN abandons its engine at its next check
        // instead of reporting connected after the service is gone.
        stopRequested = true;
        if (wireGuardEngine != null || v2RayEngine != null || wgTunnelUp || v2TunnelUp) {
            // Teardown runs synchronously on the main thread here rather than on a VPN-Stop
            // thread, since the service is being destroyed.
            stopVPNTunnels();
            try { sendBroadcast(new Intent(ACTION_VPN_STOPPED)); } catch (Throwable ignored) {}
        }
        super.onDestroy();
    }

    private void disconnectNow() {
        // Every internal failure path stops the tunnels and also requests the stopped broadcast
        // and service finish.
        requestStopVpnAsync(true);
    }

    private void requestStopVpnAsync(boolean broadcastAfterStop) {
        // The flag is raised before the starter is interrupted so that, when the interrupted sleep
        // returns, startVPN already sees the stop.
        stopRequested = true;
        try {
            getApplicationContext()
                    .getSharedPreferences("vpn_connection", MODE_PRIVATE)
                    .edit()
                    .remove("connection_start_time_ms")
                    .apply();
        } catch (Throwable ignored) {}
        // The volatile field is copied to a local because the starter's finally block may null it
        // between the check and the interrupt.
        Thread starter = vpnStarterThread;
        if (starter != null) {
            try {
                starter.interrupt();
            } catch (Throwable ignored) {}
        }
        // Only one stop thread runs; a second request that wants a broadcast posts a
        // ServiceActionTask of kind 0 after 3000 ms instead of starting another teardown.
        if (!stopInProgress.compareAndSet(false, true)) {
            if (broadcastAfterStop) {
                mainHandler.postDelayed(new ServiceActionTask(this, 0), 3000);
            }
            return;
        }
        new Thread(new StopTunnelsTask(this, broadcastAfterStop), "VPN-Stop").start();
    }

    /**
     * Static entry that lets a task object reach the private idle check.
     */
    public static void finishStopIfIdle(WrapperVPNService svc) {
        svc.stopIfIdleBody();
    }

    private void stopIfIdleBody() {
        // Service finishes only if nothing is up, no engine object is left and no start is
        // running; otherwise it stays alive for the pending work to complete.
        if (!wgTunnelUp && !v2TunnelUp && wireGuardEngine == null && v2RayEngine == null && !startInProgress.get()) {
            finishVpnServiceAfterStop();
        }
    }

    /**
     * Static entry that runs the start body on whatever thread calls it, normally the VPN-Starter
     * thread.
     */
    public static void startVpnInBackground(WrapperVPNService svc) {
        svc.startVpnBody();
    }

    private void startVpnBody() {
        // Recorded so requestStopVpnAsync can interrupt this thread while startVPN sleeps between
        // connect attempts.
        vpnStarterThread = Thread.currentThread();
        try {
            startVPN();
        } catch (Exception e) {
            DebugLog.logMessage("Start error", e);
            // disconnectNow runs while startInProgress is still set; the finally block then
            // releases the flag whether startVPN returned or threw.
            disconnectNow();
        } finally {
            vpnStarterThread = null;
            startInProgress.set(false);
        }
    }

    public static void stopVpnTunnelsInBackground(WrapperVPNService svc, boolean broadcastAfterStop) {
        svc.stopVpnTunnelsBody(broadcastAfterStop);
    }

    /**
     * Body of the VPN-Stop thread; a teardown failure is logged and the finally block still
     * releases stopInProgress and, when asked, posts ServiceActionTask kind 2 to the main thread.
     */
    private void stopVpnTunnelsBody(boolean broadcastAfterStop) {
        try {
            stopVPNTunnels();
        } catch (Throwable t) {
            DebugLog.logMessage("stopVPNTunnels error", t);
        } finally {
            // Released before the finish step is posted so that a start command arriving after the
            // finish can be accepted.
            stopInProgress.set(false);
            if (broadcastAfterStop) {
                mainHandler.post(new ServiceActionTask(this, 2));
            }
        }
    }

    /**
     * Static entry that lets a task object reach the private finish step.
     */
    public static void postFinishVpnService(WrapperVPNService svc) {
        svc.finishVpnServiceAfterStop();
    }

    /**
     * Each step sits in its own try so a failure in one still lets the notification be removed and
     * stopSelf run; the broadcast goes out first so listeners hear of the stop even if a later
     * step throws.
     */
    private void finishVpnServiceAfterStop() {
        try { sendBroadcast(new Intent(ACTION_VPN_STOPPED)); } catch (Throwable ignored) {}
        // STOP_FOREGROUND_REMOVE drops the status notification together with the foreground state;
        // cancel(1) below removes it by id as well.
        try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (Throwable ignored) {}
        try {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.cancel(1);
        } catch (Throwable ignored) {}
        try { stopSelf(); } catch (Throwable ignored) {}
    }

    /**
     * Logs device model, API level, carrier name and the first IPv4 address of the active network,
     * each in its own try so one failing lookup does not hide the others.
     */
    private void logPhoneState() {
        try {
            String deviceModel = Build.MANUFACTURER + " " + Build.MODEL;
            DebugLog.logInfo(TAG, "Device model: " + deviceModel);
        } catch (Exception ignored) {}

        try {
            int apiLevel = Build.VERSION.SDK_INT;
            DebugLog.logInfo(TAG, "API level: " + apiLevel);
        } catch (Exception ignored) {}

        try {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String carrier = tm != null ? tm.getNetworkOperatorName() : null;
            // A null manager, null name or empty name all log as "unknown".
            if (carrier == null || carrier.isEmpty()) carrier = "unknown";
            DebugLog.logInfo(TAG, "Mobile network: " + carrier);
        } catch (Exception ignored) {}

        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            String ip = "unknown";
            if (cm != null) {
                Network network = cm.getActiveNetwork();
                if (network != null) {
                    LinkProperties lp = cm.getLinkProperties(network);
                    if (lp != null) {
                        // Only the first IPv4 link address is used; a network with only IPv6
                        // addresses logs "unknown".
                        for (LinkAddress addr : lp.getLinkAddresses()) {
                            if (addr.getAddress() instanceof Inet4Address) {
                                ip = addr.getAddress().getHostAddress();
                                break;
                            }
                        }
                    }
                }
            }
            DebugLog.logInfo(TAG, "IP address: " + ip);
        } catch (Exception ignored) {}
    }

    private void acquireVpnWakeLock() {}

    private void releaseVpnWakeLock() {}

    /**
     * Builds and starts one tunnel on the calling thread; every failure ends in disconnectNow,
     * success ends in tryBroadcastConnected, and a stop request mid-way abandons the
     * WireGuardEngine without broadcasting.
     */
    private void startVPN() throws Exception {
        // Both flags start false so a failure below cannot leave a previous session's flag
        // standing.
        wgTunnelUp = false;
        v2TunnelUp = false;

        if ("v2ray".equalsIgnoreCase(selectedProtocol)) {
            // A null descriptor means the builder could not establish the interface, so nothing
            // else is attempted.
            ParcelFileDescriptor establishedTun = establishV2RayTunnel();
            if (establishedTun == null) {
                DebugLog.logError(TAG, "UDP+ TUN establish failed");
                disconnectNow();
                return;
            }
            // Stored before the core starts so stopVPNTunnels closes the interface even if the
            // core fails below.
            v2TunInterface = establishedTun;

            ConfigBuilder engine = new ConfigBuilder();
            // status begins at 5 and each failing stage overwrites it with its own code; only a
            // running core sets 1.
            engine.status = 5;
            engine.detail = "";
            // Engine is published before the core starts so a concurrent stopVPNTunnels can reach
            // its controller.
            v2RayEngine = engine;

            Context appCtx = getApplicationContext();
            boolean startedOk = false;
            // The raw fd is passed to the core while the ParcelFileDescriptor stays owned here;
            // closing it in stopVPNTunnels ends the interface.
            int tunFdStart = establishedTun.getFd();

            if (appCtx == null) {
                engine.status = 5;
                engine.detail = "context is null";
            } else {
                try {
                    String selected = ConfigBuilder.getSelectedConfig(appCtx);
                    // A null or blank selected config sets status 2 without touching the core.
                    if (selected == null || selected.trim().isEmpty()) {
                        engine.status = 2;
                        engine.detail = "no UDP+ config selected";
                    } else {
                        String configJson = ConfigBuilder.toCoreConfig(selected.trim());
                        // A config that toCoreConfig cannot turn into core JSON sets status 4.
                        if (configJson == null || configJson.isEmpty()) {
                            engine.status = 4;
                            engine.detail = "unsupported/invalid config format";
                        } else {
                            engine.initCoreEnv(appCtx.getApplicationContext());
                            Object controller = ConfigBuilder.newCoreController();
                            if (controller == null) {
                                engine.status = 3;
                                engine.detail = "newCoreController returned null";
                            } else {
                                // Controller is stored on the engine before the loop starts so
                                // stopVPNTunnels can call stopLoop on it even if the start check
                                // below fails.
                                engine.controller = controller;
                                ConfigBuilder.startCoreLoop(configJson, tunFdStart, controller);
                                // Starting is not taken as success on its own; isCoreRunning must
                                // also report true, otherwise status 5.
                                if (ConfigBuilder.isCoreRunning(controller)) {
                                    engine.status = 1;
                                    engine.detail = "";
                                    startedOk = true;
                                } else {
                                    engine.status = 5;
                                    engine.detail = "core started but isRunning=false";
                                }
                            }
                        }
                    }
                } catch (ClassNotFoundException e) {
                    // ClassNotFoundException is caught before Throwable and reported as status 3,
                    // the same code as a null controller.
                    engine.status = 3;
                    engine.detail = e.getClass().getSimpleName() + ": " + e.getMessage();
                    DebugLog.logMessage("libv2ray classes missing. Put libv2ray.aar in app/libs", e);
                } catch (Throwable t) {
                    engine.status = 5;
                    engine.detail = t.getClass().getSimpleName() + ": " + t.getMessage();
                    DebugLog.logMessage("Failed to start UDP+ core", t);
                }
            }

            if (!startedOk) {
                String statusName;
                // Maps the status code to a log name; for example status 4 logs "UDP+ start
                // failed: CONFIG_INVALID detail=unsupported/invalid config format".
                switch (engine.status) {
                    case 1: statusName = "NONE"; break;
                    case 2: statusName = "NO_CONFIG"; break;
                    case 3: statusName = "CORE_MISSING"; break;
                    case 4: statusName = "CONFIG_INVALID"; break;
                    case 5: statusName = "START_FAILED"; break;
                    default: statusName = "null"; break;
                }
                StringBuilder msg = new StringBuilder();
                msg.append("UDP+ start failed: ").append(statusName);
                msg.append(" detail=").append(engine.detail);
                DebugLog.logError(TAG, msg.toString());
                disconnectNow();
                return;
            }

            // The flag is set only after the core reports running, so tryBroadcastConnected has a
            // live tunnel to announce.
            v2TunnelUp = true;
            tryBroadcastConnected();
            return;
        }

        // Server profile comes from ServerRepository, with getSelectedIndex choosing which entry
        // of the list to use.
        ServerRepository serverRepo = new ServerRepository(this);
        List<ServerProfile> wrapperServers = serverRepo.getServers();
        ServerProfile server = null;
        String endpointHost = null;
        // Fields are read as the list has them: host from host, port from basePort and hop
        // range from portCount. The hop range falls back to 16 when it lies outside 1..65535, and
        // the port falls back to 78 when it is not positive.
        int endpointPort = 78;
        int portHopRange = 100;
        // With a null or empty list the host stays null and the check below ends the start, so the
        // initial 78 and 100 never reach the engine.
        if (wrapperServers != null && !wrapperServers.isEmpty()) {
            server = wrapperServers.get(serverRepo.getSelectedIndex(wrapperServers));
            endpointHost = server.host;
            endpointPort = server.basePort;
            portHopRange = server.portCount;
        }
        if (endpointHost == null || endpointHost.isEmpty()) {
            DebugLog.logError(TAG, "No VPN server configured");
            disconnectNow();
            return;
        }

        // A leftover engine from an earlier start is stopped before being replaced, so two engines
        // never run at once.
        if (wireGuardEngine != null) {
            try {
                wireGuardEngine.stop();
            } catch (Throwable ignored) {}
        }
        WireGuardEngine engine = new WireGuardEngine();
        this.wireGuardEngine = engine;

        engine.host = (!endpointHost.isEmpty() ? endpointHost.trim() : null);
        engine.port = endpointPort > 0 ? endpointPort : 78;
        // Example: portCount 0 or 70000 gives 16, while 500 is kept.
        engine.portHopRange = (portHopRange > 0 && portHopRange <= 65535) ? portHopRange : 16;

        engine.context = getApplicationContext();

        // An empty ANDROID_ID falls back to the persisted fallback id, so androidId is non-empty
        // from here on.
        String androidId = getAndroidId(this);
        if (androidId == null || androidId.isEmpty()) {
            androidId = getOrCreateWrapperFallbackId(this);
        }

        byte[] wrapperKey = null;
        // A per-server key must decode to exactly 32 bytes, that is 64 hex digits; "ab12" decodes
        // to 2 bytes and is rejected, as is any non-hex text.
        if (server != null && server.wrapperKeyHex != null && !server.wrapperKeyHex.trim().isEmpty()) {
            wrapperKey = hexToBytes(server.wrapperKeyHex.trim());
            if (wrapperKey == null || wrapperKey.length != 32) {
                DebugLog.logError(TAG, "Invalid server key for server '" + server.name + "', falling back to default key");
                wrapperKey = null;
            }
        }

        if (wrapperKey == null) {
            try {
                // A failure here leaves wrapperKey null, which later turns into a random key for
                // the attempt.
                wrapperKey = NativeSecrets.getDefaultWrapperKey();
            } catch (Throwable e) {
                DebugLog.logMessage("Failed to get default key", e);
            }
        }

        VpnConfigStore configStore = new VpnConfigStore(this);
        // Defaults used when neither an imported config nor valid premium prefs supply values.
        String configId = "shared";
        String expiryDate = "";

        // An imported config takes precedence; the premium prefs are consulted only when none is
        // stored.
        if (configStore.hasImportedConfig()) {
            ImportedConfig wgConfig = configStore.getImportedConfig();
            if (wgConfig != null) {
                // Field c of the imported config, read as a String, becomes configId when
                // non-empty, and field f supplies the expiry string.
                String importedConfigId = (String) wgConfig.c;
                if (importedConfigId != null && !importedConfigId.isEmpty()) {
                    configId = importedConfigId;
                }
                String importedExpiry = (String) wgConfig.f;
                expiryDate = importedExpiry != null && !importedExpiry.isEmpty()
                        ? importedExpiry
                        : "";
            }
        } else {
            android.content.SharedPreferences premiumPrefs =
                getApplicationContext().getSharedPreferences("vultra_premium", MODE_PRIVATE);
            boolean isPremium = premiumPrefs.getBoolean("premium_device", false);

            if (isPremium) {
                String savedExpiry = premiumPrefs.getString("expiry_date", null);
                if (savedExpiry != null && !savedExpiry.isEmpty()) {
                    // An expired premium entry is cleared from prefs right away and treated as
                    // free for this start.
                    if (VpnConfigStore.isExpired(savedExpiry)) {
                        premiumPrefs.edit()
                            .putBoolean("premium_device", false)
                            .remove("config_id")
                            .remove("expiry_date")
                            .apply();
                        isPremium = false;
                    }
                }
            }

            if (isPremium) {
                String savedConfigId = premiumPrefs.getString("config_id", null);
                String savedExpiry = premiumPrefs.getString("expiry_date", null);

                if (savedConfigId != null && !savedConfigId.isEmpty()) {
                    configId = savedConfigId;
                }
                if (savedExpiry != null && !savedExpiry.isEmpty()) {
                    expiryDate = savedExpiry;
                }
            }
        }

        // Client id is derived from the device id and the config id chosen above, so it changes
        // when configId changes.
        byte[] clientId = getWrapperClientIdFromAndroidId(this, configId);

        currentDeviceId = androidId;
        currentConfigId = configId;

        // Key and client id are applied only together and only at their exact lengths; otherwise
        // the engine fields stay unset and the attempt loop fills both with random bytes.
        if (wrapperKey != null && wrapperKey.length == 32 && clientId != null && clientId.length == 8) {
            engine.wrapperKey = wrapperKey;
            engine.clientId = clientId;
            engine.deviceId = (androidId != null) ? androidId : "";
            engine.configId = (configId != null) ? configId : "";
            engine.expiry = (expiryDate != null) ? expiryDate : "";
        } else {
            int kLen = wrapperKey != null ? wrapperKey.length : 0;
            int cLen = clientId != null ? clientId.length : 0;
            StringBuilder warn = new StringBuilder();
            warn.append("Session parameters incomplete; connection may fail");
            warn.append(" (keyLen=").append(kLen).append(" clientIdLen=").append(cLen).append(")");
            DebugLog.logMessage(warn.toString(), null);
        }

        if (configStore.hasImportedConfig()) {
            ImportedConfig wgConfig = configStore.getImportedConfig();
            String importedConfig = wgConfig != null ? (String) wgConfig.b : null;
            if (importedConfig != null && !importedConfig.isEmpty()) {
                String configContent = importedConfig;

                if (configContent != null && !configContent.isEmpty()) {
                    // Endpoint lines are rewritten to the selected server's host and port.
                    String targetHost = engine.host;
                    int targetPort = engine.port;

                    if (targetHost != null && !targetHost.isEmpty()) {
                        // Example: host " vpn.example " with port 443 gives "vpn.example:443".
                        String modifiedEndpoint = targetHost.trim() + ":" + targetPort;

                        StringBuilder modified = new StringBuilder();
                        String[] lines = configContent.split("\n");
                        boolean inPeerSection = false;
                        boolean endpointReplaced = false;

                        // Each [Peer] section ends up with exactly one Endpoint line pointing at
                        // the selected server: existing Endpoint keys are replaced in place, and a
                        // section without one gets one appended when the next section header or
                        // the end of the text is reached.
                        for (String line : lines) {
                            String trimmed = line.trim();

                            // A [Peer] header closes a previous peer section too, so a missing
                            // endpoint is added before the new header; for "[Peer]\nPublicKey =
                            // x\n[Peer]" the endpoint lands between the two headers.
                            if (trimmed.equals("[Peer]")) {
                                if (inPeerSection && !endpointReplaced) {
                                    modified.append("Endpoint = ").append(modifiedEndpoint).append("\n");
                                }
                                inPeerSection = true;
                                endpointReplaced = false;
                                modified.append(line).append("\n");
                                continue;
                            }

                            if (trimmed.startsWith("[")) {
                                if (inPeerSection && !endpointReplaced) {
                                    modified.append("Endpoint = ").append(modifiedEndpoint).append("\n");
                                }
                                inPeerSection = false;
                            }

                            if (inPeerSection && trimmed.contains("=")) {
                                String key = trimmed.toLowerCase().replaceAll("\\s+", "").split("=")[0];
                                if ("endpoint".equals(key)) {
                                    modified.append("Endpoint = ").append(modifiedEndpoint).append("\n");
                                    endpointReplaced = true;
                                    continue;
                                }
                            }

                            if (inPeerSection && trimmed.toLowerCase().startsWith("endpoint=")) {
                                modified.append("Endpoint = ").append(modifiedEndpoint).append("\n");
                                endpointReplaced = true;
                                continue;
                            }

                            modified.append(line).append("\n");
                        }

                        if (inPeerSection && !endpointReplaced) {
                            modified.append("Endpoint = ").append(modifiedEndpoint).append("\n");
                        }

                        configContent = modified.toString();
                    }

                    WireGuardEngine.getMtu(engine.context);

                    String[] lines = configContent.split("\n");
                    boolean inInterfaceSection = false;
                    boolean mtuExists = false;

                    // Scans only the [Interface] section for an mtu key, with the same case and
                    // whitespace folding, stopping at the first match.
                    for (String line : lines) {
                        String trimmed = line.trim();

                        if (trimmed.equals("[Interface]")) {
                            inInterfaceSection = true;
                        } else if (trimmed.startsWith("[")) {
                            inInterfaceSection = false;
                        }

                        if (inInterfaceSection && trimmed.contains("=")) {
                            String key = trimmed.toLowerCase().replaceAll("\\s+", "").split("=")[0];
                            if ("mtu".equals(key)) {
                                mtuExists = true;
                                break;
                            }
                        }
                    }

                    if (!mtuExists) {
                        int interfacePos = configContent.indexOf("[Interface]");
                        if (interfacePos >= 0) {
                            int afterInterface = configContent.indexOf(10, interfacePos);
                            if (afterInterface > 0) {
                                configContent.substring(0, afterInterface + 1);
                                configContent.substring(afterInterface + 1);
                            }
                        }
                    }
                }
            }
            ((SharedPreferences) configStore.prefs).getBoolean("shared_imported_subscription", false);
        }

        DebugLog.logInfo(TAG, "Connecting…");

        // Three attempts with a growing pause; between attempts a stop request or an interrupt
        // ends the loop without a final error.
        final int MAX_ATTEMPTS = 3;
        final int RETRY_DELAY_MS = 400;

        for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
            // Checked before each attempt, so a stop that arrives during a retry pause is honoured
            // at the next iteration.
            if (stopRequested) {
                abandonEngineAfterAbort(engine);
                return;
            }
            if (!engine.connected.get()) {
                // errorCode is reset to 1 each attempt; 4 marks a backend that could not be
                // created and 5 a failed startTunnel.
                engine.errorCode = 1;
                engine.errorMessage = "";

                LightTUNBackend backend = null;
                try {
                    // A fresh backend is created for every attempt and stored on the engine so
                    // stop and the integrity check can reach it.
                    backend = new LightTUNBackend(this);
                    engine.backend = backend;
                } catch (Throwable t) {
                    engine.errorCode = 4;
                    engine.errorMessage = t.getMessage() != null ? t.getMessage() : t.toString();
                }

                if (backend != null) {
                    android.content.SharedPreferences dnsPrefs =
                        getApplicationContext().getSharedPreferences("dns_prefs", MODE_PRIVATE);

                    // One-shot migrations, each guarded by its own flag so it runs at most once
                    // per install; the same four also run in collectUiDnsServersForVpn.
                    if (!dnsPrefs.getBoolean("mtu_migrated_wireguard_only_v1", false)) {
                        String mtuKey = "mtu";
                        android.content.SharedPreferences.Editor editor = dnsPrefs.edit();
                        editor.putBoolean("mtu_migrated_wireguard_only_v1", true);
                        String legacyMtuKey = "wg_interface_mtu";
                        if (dnsPrefs.contains(legacyMtuKey)) {
                            int wgInterfaceMtu = dnsPrefs.getInt(legacyMtuKey, 1500);
                            if (wgInterfaceMtu < 0) wgInterfaceMtu = 1500;
                            int inTunnelMtu = wgInterfaceMtu;
                            editor.putInt(mtuKey, inTunnelMtu).remove(legacyMtuKey);
                        } else if (dnsPrefs.contains(mtuKey)) {
                            // A stored "mtu" without the legacy key is reduced by 82, with 576 as
                            // the floor: 1500 becomes 1418, 600 becomes 576; a value of 0 or less
                            // is left unchanged.
                            int legacy = dnsPrefs.getInt(mtuKey, 1500);
                            if (legacy > 0) {
                                int udpOverhead = 82;
                                int inTunnel = Math.max(576, legacy - udpOverhead);
                                editor.putInt(mtuKey, inTunnel);
                            }
                        }
                        editor.apply();
                    }

                    if (!dnsPrefs.getBoolean("camo_migrated_zoom_v2", false)) {
                        int legacyCamoMode = dnsPrefs.getInt("camo_mode", 0);
                        // Only a stored camo_mode of 1 is rewritten, to 3; any other value is kept
                        // and the flag is set either way.
                        if (legacyCamoMode == 1) {
                            dnsPrefs.edit().putInt("camo_mode", 3).putBoolean("camo_migrated_zoom_v2", true).apply();
                        } else {
                            dnsPrefs.edit().putBoolean("camo_migrated_zoom_v2", true).apply();
                        }
                    }

                    if (!dnsPrefs.getBoolean("dns_migrated_no_dot_v3", false)) {
                        android.content.SharedPreferences.Editor editor = dnsPrefs.edit();
                        editor.putBoolean("dns_migrated_no_dot_v3", true);

                        String primary = dnsPrefs.getString("dns_address", "");
                        String secondary = dnsPrefs.getString("dns_address_secondary", "");

                        // The v3 migration resets blank entries and entries starting with "8.8."
                        // or "223." to the defaults; the v4 migration below resets only "223."
                        // entries.
                        if (primary != null && (primary.startsWith("8.8.") || primary.startsWith("223.") || primary.isEmpty())) {
                            editor.putString("dns_address", "8.8.8.8");
                        }
                        if (secondary != null && (secondary.startsWith("8.8.") || secondary.startsWith("223.") || secondary.isEmpty())) {
                            editor.putString("dns_address_secondary", "8.8.4.4");
                        }

                        editor.apply();
                    }

                    if (!dnsPrefs.getBoolean("dns_migrated_no_dot_v4", false)) {
                        android.content.SharedPreferences.Editor editor = dnsPrefs.edit();
                        editor.putBoolean("dns_migrated_no_dot_v4", true);

                        String primary = dnsPrefs.getString("dns_address", "");
                        String secondary = dnsPrefs.getString("dns_address_secondary", "");
                        if (primary != null && primary.startsWith("223.")) {
                            editor.putString("dns_address", "8.8.8.8");
                        }
                        if (secondary != null && secondary.startsWith("223.")) {
                            editor.putString("dns_address_secondary", "8.8.4.4");
                        }
                        editor.apply();
                    }

                    boolean hasData = dnsPrefs.getBoolean("has_data", false);
                    final int DEFAULT_SWITCH_COUNT = 2;
                    int switchCount;
                    // Without has_data the per-port packet count comes from prefs clamped to
                    // 1..10000 (0 gives 2, 20000 gives 10000); with has_data it is fixed at 10000.
                    if (!hasData) {
                        int packetsPerPort = dnsPrefs.getInt("packets_per_port", DEFAULT_SWITCH_COUNT);
                        switchCount = packetsPerPort < 1 ? DEFAULT_SWITCH_COUNT : (packetsPerPort > 10000 ? 10000 : packetsPerPort);
                    } else {
                        switchCount = 10000;
                    }
                    int udpResponseIdleMs = dnsPrefs.getInt("reply_keepalive_ms", 4000);
                    // Values below 500 fall back to 4000 rather than to 500: 300 gives 4000, 60000
                    // gives 50000, 7000 is kept.
                    if (udpResponseIdleMs < 500) {
                        udpResponseIdleMs = 4000;
                    } else if (udpResponseIdleMs > 50000) {
                        udpResponseIdleMs = 50000;
                    }
                    int totalExtraUdpSockets = dnsPrefs.getInt("extra_sockets", 7);
                    // Extra socket count is clamped to 0..7; -3 gives 0 and 12 gives 7.
                    if (totalExtraUdpSockets < 0) {
                        totalExtraUdpSockets = 0;
                    } else if (totalExtraUdpSockets > 7) {
                        totalExtraUdpSockets = 7;
                    }

                    backend.setPortHoppingParams(engine.portHopRange, switchCount, udpResponseIdleMs);
                    backend.setExtraSocketCount(totalExtraUdpSockets);

                    int udpMtu = WireGuardEngine.getMtu(this);
                    // Native MTU is the in-tunnel MTU plus 35 bytes, clamped to 600..1800.
                    int logicalMtu = udpMtu + 28 + 7;
                    // Example: an in-tunnel MTU of 1280 gives 1315 and is kept; 500 gives 535 and
                    // is raised to 600; 1800 gives 1835 and is capped at 1800.
                    if (logicalMtu < 600) {
                        logicalMtu = 600;
                    }
                    int maxLogicalMtu = 1800;
                    if (logicalMtu > maxLogicalMtu) {
                        logicalMtu = maxLogicalMtu;
                    }
                    backend.setNativeMtus(logicalMtu, WireGuardEngine.getMtu(this));

                    String serverAddr = engine.host != null ? engine.host : "127.0.0.1";
                    int serverPort = engine.port > 0 ? engine.port : 51820;
                    int mtu = WireGuardEngine.getMtu(this);

                    StringBuilder dnsBuilder = new StringBuilder();
                    String primaryDns = dnsPrefs.getString("dns_address", "8.8.8.8");
                    if (primaryDns == null || primaryDns.trim().isEmpty()) {
                        primaryDns = "8.8.8.8";
                    }
                    dnsBuilder.append(primaryDns.trim()).append(",");

                    String secondaryDns = dnsPrefs.getString("dns_address_secondary", "");
                    if (secondaryDns == null || secondaryDns.trim().isEmpty()) {
                        secondaryDns = "8.8.4.4";
                    }
                    dnsBuilder.append(secondaryDns.trim());

                    String dns = dnsBuilder.toString();

                    // When the session key or client id was not applied to the engine above,
                    // random bytes are used for this attempt only; each attempt draws new ones.
                    byte[] freshKey = engine.wrapperKey;
                    if (freshKey == null || freshKey.length != 32) {
                        freshKey = new byte[32];
                        new SecureRandom().nextBytes(freshKey);
                    }
                    byte[] freshClientId = engine.clientId;
                    if (freshClientId == null || freshClientId.length != 8) {
                        freshClientId = new byte[8];
                        new SecureRandom().nextBytes(freshClientId);
                    }

                    LightTUNConfig config = new LightTUNConfig.Builder()
                        .setServerHost(serverAddr)
                        .setServerPort(serverPort)
                        .setWrapperKey(freshKey)
                        .setClientId(freshClientId)
                        .setDeviceId(engine.deviceId)
                        .setConfigId(engine.configId)
                        .setExpiry(engine.expiry)
                        .setMtu(mtu)
                        .setDns(dns)
                        .build();

                    try {
                        // engine.tunnel is passed as the tunnel handle; only the UP state counts
                        // as connected and any other returned state is recorded as error 5.
                        com.wireguard.android.backend.Tunnel.State state =
                            backend.startTunnel(engine.tunnel, config);

                        if (state == com.wireguard.android.backend.Tunnel.State.UP) {
                            engine.connected.set(true);
                        } else {
                            engine.errorCode = 5;
                            engine.errorMessage = "startTunnel returned state=" + state;
                        }
                    } catch (com.wireguard.android.backend.BackendException e) {
                        engine.errorCode = 5;
                        StringBuilder sb = new StringBuilder();
                        // Include the reason and optional format args.
                        sb.append("BackendException:").append(e.getReason());
                        // Format arguments are appended comma-separated; reason R with args {"a",
                        // 3} gives "BackendException:R args=[a,3]".
                        Object[] format = e.getFormat();
                        if (format != null && format.length > 0) {
                            sb.append(" args=[");
                            for (int i = 0; i < format.length; i++) {
                                if (i > 0) sb.append(',');
                                sb.append(String.valueOf(format[i]));
                            }
                            sb.append(']');
                        }
                        engine.errorMessage = sb.toString();
                    } catch (Exception e) {
                        engine.errorCode = 5;
                        String msg = e.getMessage();
                        // Message is "Type: message" when the exception has a non-empty message,
                        // otherwise just the simple class name.
                        engine.errorMessage = (msg != null && !msg.isEmpty()) ? (e.getClass().getSimpleName() + ": " + msg) : e.getClass().getSimpleName();
                    }
                }
            }

            if (engine.connected.get()) {
                // A stop requested during the connect attempt tears down the tunnel that came up.
                if (stopRequested) {
                    try {
                        engine.stop();
                    } catch (Throwable ignored) {}

                    // The field is cleared only if it still holds this engine, since a concurrent
                    // stopVPNTunnels may already have nulled or replaced it.
                    if (this.wireGuardEngine == engine) {
                        this.wireGuardEngine = null;
                    }
                    wgTunnelUp = false;
                    return;
                }

                wgTunnelUp = true;
                tryBroadcastConnected();
                return;
            }

            // Error 2 is not retried: premium state is cleared and the service disconnects at
            // once.
            if (engine.errorCode == 2) {
                String errMsg = engine.errorMessage != null ? engine.errorMessage : "";
                DebugLog.logError(TAG, "Session rejected; disconnecting" + (errMsg.isEmpty() ? "" : (" (" + errMsg + ")")));
                clearPremiumState();
                disconnectNow();
                return;
            }

            String errMsg = engine.errorMessage != null ? engine.errorMessage : "";
            String attemptMsg = "Connection attempt " + (attempt + 1) + " failed: " + ErrorCodes.errorCodeText(engine.errorCode) + (errMsg.isEmpty() ? "" : (" — " + errMsg)) + ", retrying…";
            DebugLog.logMessage(attemptMsg, null);

            try {
                // Pause grows linearly: 400 ms after the first failure, 800 after the second, 1200
                // after the third.
                Thread.sleep(RETRY_DELAY_MS * (attempt + 1));
            } catch (InterruptedException e) {
                // The interrupt flag is restored after the catch so code further up the starter
                // thread can still see it, then the engine is abandoned without a connected
                // broadcast.
                Thread.currentThread().interrupt();
                abandonEngineAfterAbort(engine);
                return;
            }
        }

        String errMsg = engine.errorMessage != null ? engine.errorMessage : "";
        // Reached only after every attempt failed; the last attempt's error code and message are
        // logged before disconnecting.
        DebugLog.logError(TAG, "Could not connect after " + MAX_ATTEMPTS + " attempts (last: " + ErrorCodes.errorCodeText(engine.errorCode) + (errMsg.isEmpty() ? "" : (" — " + errMsg)) + ")");
        disconnectNow();
    }

    /**
     * Static entry used by the share reconnect task to reach the private rebuild body.
     */
    public static void reconnectForConnectionShare(WrapperVPNService svc, boolean enabled, String protocolSelection) {
        svc.applyConnectionShareBody(enabled, protocolSelection);
    }

    /**
     * Tunnels are torn down and rebuilt with the same protocol. startInProgress is claimed first,
     * so an onStartCommand start is refused meanwhile and a stop does not take the service for
     * idle; this thread stands as the starter, so a stop interrupts it. A stop requested since the
     * share change stands: the tunnel is then not rebuilt.
     */
    private void applyConnectionShareBody(boolean shareEnabled, String protocolSelection) {
        try {
            DebugLog.logInfo(TAG, "Rebuilding VPN for connection share routes (enabled=" + shareEnabled + ")");
            if (!startInProgress.compareAndSet(false, true)) return;
            vpnStarterThread = Thread.currentThread();
            try {
                stopVPNTunnels();
                if (stopRequested) return;
                selectedProtocol = protocolSelection;
                startVPN();
            } finally {
                vpnStarterThread = null;
                startInProgress.set(false);
            }
        } catch (Throwable t) {
            DebugLog.logMessage("Connection share reconnect failed", t);
            disconnectNow();
        } finally {
            shareReconnectInProgress.set(false);
        }
    }

    /**
     * Stops the engine and clears the field only if it still refers to this engine, so an engine
     * installed by a newer start is left alone.
     */
    private void abandonEngineAfterAbort(WireGuardEngine engine) {
        try {
            engine.stop();
        } catch (Throwable ignored) {}
        
        if (wireGuardEngine == engine) {
            wireGuardEngine = null;
        }
        wgTunnelUp = false;
    }

    /**
     * Called on error 2; downgrades the device to free by clearing premium prefs, and clears the
     * imported-config prefs only when they hold a non-empty wg_config.
     */
    private void clearPremiumState() {
        try {
            DebugLog.logMessage("Server rejected AUTH; clearing premium state and downgrading to free", null);

            android.content.SharedPreferences f = getApplicationContext().getSharedPreferences("vultra_imported_config", MODE_PRIVATE);
            String wg = f.getString("wg_config", "");
            boolean hasPremiumWg = wg != null && !wg.isEmpty();
            if (hasPremiumWg) {
                f.edit().clear().apply();
            }

            android.content.SharedPreferences premiumPrefs = getApplicationContext().getSharedPreferences("vultra_premium", MODE_PRIVATE);
            premiumPrefs.edit()
                .putBoolean("premium_device", false)
                .remove("config_id")
                .remove("expiry_date")
                .apply();
        } catch (Exception e) {
            DebugLog.logMessage("Failed to clear premium state", e);
        }
    }

    // ==================== Free-tier limits ====================

    public static void checkFreeTierSession(WrapperVPNService svc, SessionTimerStore sm) {
        // Static entry that lets a FreeTierTask reach the session check.
        svc.freeTierSessionBody(sm);
    }

    private void freeTierSessionBody(SessionTimerStore sm) {
        // Premium users have all free-tier timers cancelled instead of being checked.
        if (ActivityChecks.isPremium(this)) {
            cancelFreeTierLimits();
            return;
        }

        // With no time left the service disconnects; otherwise the warning and disconnect timers
        // are rebuilt from the current remaining time, so an extended session pushes them back.
        long sessionRemaining = sm.remainingMs();
        if (sessionRemaining <= 0) {
            DebugLog.logInfo(TAG, "Free tier: session limit reached, disconnecting");
            disconnectNow();
        } else {
            scheduleFreeTierLimits();
        }
    }

    public static void checkFreeTierForegroundWarning(WrapperVPNService svc, SessionTimerStore sm) {
        // Fixes the warning window at 60,000 ms before the session ends.
        svc.foregroundWarningBody(sm, 60_000L);
    }

    private void foregroundWarningBody(SessionTimerStore sm, long oneMinuteMs) {
        if (ActivityChecks.isPremium(this)) {
            cancelFreeTierForegroundWarning();
            return;
        }

        long sessionRemaining = sm.remainingMs();
        // With more than a minute left the check is rescheduled to the one-minute mark; at or
        // under a minute the warning notification is shown.
        if (sessionRemaining > oneMinuteMs) {
            scheduleFreeTierForegroundWarning();
        } else {
            DebugLog.logInfo(TAG, "Free tier: 1 minute left — showing foreground warning");
            showFreeTierForegroundWarningNotification();
        }
    }

    public static void warnFreeTierLimit(WrapperVPNService svc) {
        // Fixed lead time of 300,000 ms; the log line reads "Free tier: 5 minutes until
        // disconnect".
        svc.warningBody(300_000L);
    }

    private void warningBody(long remainingMs) {
        // A user who became premium since scheduling gets no warning and has the remaining timers
        // cancelled.
        if (ActivityChecks.isPremium(this)) {
            cancelFreeTierLimits();
            return;
        }

        showFreeTierWarningNotification();
        DebugLog.logInfo(TAG, "Free tier: " + (remainingMs / 60_000L) + " minutes until disconnect");
    }

    private void scheduleFreeTierLimits() {
        // Existing timers are removed first so repeated calls never leave duplicate warnings or
        // disconnects queued.
        cancelFreeTierLimits();

        if (ActivityChecks.isPremium(this)) {
            return;
        }

        SessionTimerStore sm = new SessionTimerStore(this);
        long sessionRemaining = sm.remainingMs();

        if (sessionRemaining <= 0) {
            DebugLog.logInfo(TAG, "Free tier: session expired, disconnecting");
            disconnectNow();
            return;
        }

        // Example: 1,800,000 ms remaining posts the warning after 1,500,000 ms and the disconnect
        // check after 1,800,000 ms; with 120,000 ms remaining the warning is posted immediately.
        long warningDelay = sessionRemaining - 300_000L;
        warningRunnable = new ServiceActionTask(this, 3);
        // FreeTierTask kind 1 is posted for the end of the session; kind 0 is used for the
        // foreground warning.
        disconnectRunnable = new FreeTierTask(this, sm, 1);
        if (warningDelay > 0) {
            mainHandler.postDelayed(warningRunnable, warningDelay);
        } else {
            mainHandler.post(warningRunnable);
        }
        mainHandler.postDelayed(disconnectRunnable, sessionRemaining);
    }

    private void cancelFreeTierLimits() {
        // Also cancels the foreground warning, so one call clears all three free-tier timers.
        if (warningRunnable != null) {
            mainHandler.removeCallbacks(warningRunnable);
            warningRunnable = null;
        }
        if (disconnectRunnable != null) {
            mainHandler.removeCallbacks(disconnectRunnable);
            disconnectRunnable = null;
        }
        cancelFreeTierForegroundWarning();
    }

    private void scheduleFreeTierForegroundWarning() {
        // Same cancel-then-post pattern as scheduleFreeTierLimits, but with no time left it simply
        // returns instead of disconnecting.
        cancelFreeTierForegroundWarning();

        if (ActivityChecks.isPremium(this)) {
            return;
        }

        SessionTimerStore sm = new SessionTimerStore(this);
        long sessionRemaining = sm.remainingMs();

        if (sessionRemaining <= 0) {
            return;
        }

        // Example: 300,000 ms remaining fires the check after 240,000 ms; 45,000 ms remaining
        // posts it immediately.
        long warningTime = sessionRemaining - (60_000L);
        foregroundWarningRunnable = new FreeTierTask(this, sm, 0);
        if (warningTime > 0) {
            mainHandler.postDelayed(foregroundWarningRunnable, warningTime);
        } else {
            mainHandler.post(foregroundWarningRunnable);
        }
    }

    private void cancelFreeTierForegroundWarning() {
        if (foregroundWarningRunnable != null) {
            mainHandler.removeCallbacks(foregroundWarningRunnable);
            foregroundWarningRunnable = null;
        }
    }

    // ==================== Wrapper identity ====================

    private static String getAndroidId(Context context) {
        // Never returns null: a null context, a null setting or any exception all give "".
        if (context == null) return "";
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return id != null ? id : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Same id choice startVPN makes: ANDROID_ID when present, otherwise the persisted fallback id.
     */
    public static String getEffectiveDeviceId(Context context) {
        String androidId = getAndroidId(context);
        if (!androidId.isEmpty()) {
            return androidId;
        }
        return getOrCreateWrapperFallbackId(context);
    }

    /**
     * Returns the id stored in the file, creating and storing a new "fallback-" plus random UUID
     * id when the file is missing or blank; any I/O failure gives "fallback-default", so the
     * result is never null or empty.
     */
    private static String getOrCreateWrapperFallbackId(Context context) {
        if (context == null) {
            return "fallback-default";
        }
        try {
            // The no-backup directory keeps the file out of automatic backups, so a restored
            // backup does not carry the id to another device; the regular files directory is used
            // only if it is null.
            File dir = context.getNoBackupFilesDir();
            if (dir == null) {
                dir = context.getFilesDir();
            }
            File file = new File(dir, "wrapper_fallback_device_id.txt");
            if (file.exists()) {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                    String existing = br.readLine();
                    // Only the first line is read and it is trimmed; a blank first line leads to a
                    // new id being written over the file.
                    if (existing != null && !existing.trim().isEmpty()) {
                        return existing.trim();
                    }
                }
            }

            String newId = "fallback-" + UUID.randomUUID().toString();
            try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file, false), StandardCharsets.UTF_8)) {
                out.write(newId);
            }
            return newId;
        } catch (Throwable t) {
            return "fallback-default";
        }
    }

    /**
     * Client id is the first 8 bytes of SHA-256 over "deviceId:configId", so it is stable for a
     * given device and config and changes when either changes.
     */
    private static byte[] getWrapperClientIdFromAndroidId(Context context, String configId) {
        String androidId = getAndroidId(context);
        String deviceId = !androidId.isEmpty() ? androidId : getOrCreateWrapperFallbackId(context);
        // A null or blank config id is treated as "shared", so the no-config case and the default
        // case produce the same client id.
        String cfg = (configId == null || configId.trim().isEmpty()) ? "shared" : configId.trim();
        String seed = Strings.concat(deviceId, ":", cfg);
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] clientIdBytes = sha256.digest(seed.getBytes(StandardCharsets.UTF_8));
            byte[] clientId = new byte[8];
            System.arraycopy(clientIdBytes, 0, clientId, 0, 8);
            return clientId;
        } catch (NoSuchAlgorithmException e) {
            // Without SHA-256 the id is the first 8 UTF-8 bytes of the seed, padded with zeros
            // when the seed is shorter.
            byte[] encoded = seed.getBytes(StandardCharsets.UTF_8);
            byte[] out = new byte[8];
            for (int i = 0; i < out.length; i++) {
                out[i] = (i < encoded.length) ? encoded[i] : 0;
            }
            return out;
        }
    }

    /**
     * Decodes hex two digits per byte; "0aFF" gives {0x0A, (byte) 0xFF}, while null, empty,
     * odd-length or non-hex input gives null.
     */
    private static byte[] hexToBytes(String hex) {
        if (hex == null) {
            return null;
        }
        String value = hex.trim();
        if (value.length() == 0 || value.length() % 2 != 0) {
            return null;
        }
        byte[] out = new byte[value.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(value.charAt(i * 2), 16);
            int lo = Character.digit(value.charAt(i * 2 + 1), 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            // The high digit is shifted into the upper 4 bits; the cast wraps values above 127, so
            // "ff" becomes -1.
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /**
     * Runs the same one-shot prefs migrations as the attempt loop, then returns the primary and
     * secondary DNS servers with blanks dropped and duplicates removed in order.
     */
    private java.util.List<String> collectUiDnsServersForVpn() {
        java.util.List<String> result = new ArrayList<>();
        Context ctx = getApplicationContext();

        android.content.SharedPreferences prefs = ctx.getSharedPreferences("dns_prefs", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("mtu_migrated_wireguard_only_v1", false)) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("mtu_migrated_wireguard_only_v1", true);
            if (prefs.contains("wg_interface_mtu")) {
                int wgInterfaceMtu = prefs.getInt("wg_interface_mtu", 1500);
                if (wgInterfaceMtu < 0) wgInterfaceMtu = 1500;
                int inTunnelMtu = wgInterfaceMtu;
                editor.putInt("mtu", inTunnelMtu).remove("wg_interface_mtu");
            } else if (prefs.contains("mtu")) {
                int legacy = prefs.getInt("mtu", 1500);
                if (legacy > 0) {
                    int udpOverhead = 82;
                    int inTunnel = Math.max(576, legacy - udpOverhead);
                    editor.putInt("mtu", inTunnel);
                }
            }
            editor.apply();
        }
        if (!prefs.getBoolean("camo_migrated_zoom_v2", false)) {
            int legacyCamoMode = prefs.getInt("camo_mode", 0);
            if (legacyCamoMode == 1) {
                prefs.edit().putInt("camo_mode", 3).putBoolean("camo_migrated_zoom_v2", true).apply();
            } else {
                prefs.edit().putBoolean("camo_migrated_zoom_v2", true).apply();
            }
        }
        if (!prefs.getBoolean("dns_migrated_no_dot_v3", false)) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("dns_migrated_no_dot_v3", true);
            String primary = prefs.getString("dns_address", "");
            String secondary = prefs.getString("dns_address_secondary", "");
            if (primary != null && (primary.startsWith("8.8.") || primary.startsWith("223.") || primary.isEmpty())) {
                editor.putString("dns_address", "8.8.8.8");
            }
            if (secondary != null && (secondary.startsWith("8.8.") || secondary.startsWith("223.") || secondary.isEmpty())) {
                editor.putString("dns_address_secondary", "8.8.4.4");
            }
            editor.apply();
        }
        if (!prefs.getBoolean("dns_migrated_no_dot_v4", false)) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("dns_migrated_no_dot_v4", true);
            String primary = prefs.getString("dns_address", "");
            String secondary = prefs.getString("dns_address_secondary", "");
            if (primary != null && primary.startsWith("223.")) {
                editor.putString("dns_address", "8.8.8.8");
            }
            if (secondary != null && secondary.startsWith("223.")) {
                editor.putString("dns_address_secondary", "8.8.4.4");
            }
            editor.apply();
        }

        String primary = prefs.getString("dns_address", "8.8.8.8");
        if (primary == null || primary.trim().isEmpty()) primary = "8.8.8.8";
        StringBuilder sb = new StringBuilder();
        sb.append(primary.trim()).append(",");
        String secondary = prefs.getString("dns_address_secondary", "");
        if (secondary == null || secondary.trim().isEmpty()) secondary = "8.8.4.4";
        sb.append(secondary.trim());
        String dns = sb.toString();
        if (dns != null) {
            for (String part : dns.split(",")) {
                String t = part == null ? "" : part.trim();
                if (!t.isEmpty() && !result.contains(t)) {
                    result.add(t);
                }
            }
        }
        return result;
    }

    /**
     * Adds every package in the user's excluded set as disallowed, so those apps' traffic bypasses
     * the tunnel; with no set stored nothing is added.
     */
    private void applyUserExcludedAppsToBuilder(android.net.VpnService.Builder builder) {
        android.content.SharedPreferences prefs =
            getApplicationContext().getSharedPreferences("excluded_apps_prefs", MODE_PRIVATE);
        Set<String> excluded = prefs.getStringSet("excluded_packages", null);
        if (excluded == null || excluded.isEmpty()) {
            return;
        }
        // Iterates a copy, since a set returned by getStringSet must not be modified.
        for (String pkg : new LinkedHashSet<>(excluded)) {
            try {
                builder.addDisallowedApplication(pkg);
            } catch (android.content.pm.PackageManager.NameNotFoundException ignored) {
                // App no longer installed — skip.
            }
        }
    }

    /**
     * Builds the TUN interface for the "v2ray" path; returns null when any builder call throws or
     * when establish itself returns null.
     */
    private ParcelFileDescriptor establishV2RayTunnel() {
        try {
            android.net.VpnService.Builder builder = new android.net.VpnService.Builder();
            builder.setSession("ZuriVPN");
            int tunMtu = 1500;
            builder.setMtu(tunMtu);

            // Single-host addresses in IPv4 and IPv6 plus default routes for both families send
            // all traffic into the interface.
            builder.addAddress("10.9.0.2", 32);
            builder.addAddress("fdfe:dcba:9876::2", 128);
            builder.addRoute("0.0.0.0", 0);
            builder.addRoute("::", 0);
            applyUserExcludedAppsToBuilder(builder);
            try {
                // This app's own traffic, including the in-process core's outbound sockets, is
                // kept outside the tunnel.
                builder.addDisallowedApplication(getPackageName());
            } catch (android.content.pm.PackageManager.NameNotFoundException ignored) {}
            boolean shareOn = getApplicationContext()
                .getSharedPreferences("connection_share_prefs", MODE_PRIVATE)
                .getBoolean("enabled", false);
            // Share state is read here so the routes match whether connection sharing is on at the
            // time the interface is built.
            ShareRouteConfig.apply(builder, shareOn);
            for (String dns : collectUiDnsServersForVpn()) {
                // A DNS entry the builder rejects is skipped rather than failing the whole
                // interface.
                try {
                    builder.addDnsServer(dns);
                } catch (Throwable ignored) {}
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    // setMetered exists only from API 29, hence the version check.
                    builder.setMetered(false);
                } catch (Throwable ignored) {}
            }
            // establish returns null when the app is no longer prepared as the VPN, which startVPN
            // treats as a failed start.
            return builder.establish();
        } catch (Throwable t) {
            DebugLog.logMessage("establishUDPPlusTunnel failed", t);
            return null;
        }
    }

    // ==================== Connection share ====================

    private void applyConnectionShare(boolean reconnect) {
        // The proxy is synced first; a full tunnel rebuild follows only when asked, a tunnel is
        // up, the device runs API 33 or later and no other share reconnect is running.
        syncConnectionShareProxy();
        boolean shareEnabled = getApplicationContext()
                .getSharedPreferences("connection_share_prefs", MODE_PRIVATE)
                .getBoolean("enabled", false);
        boolean tunnelUp = wgTunnelUp || v2TunnelUp;
        if (reconnect && tunnelUp && Build.VERSION.SDK_INT >= 33 && shareReconnectInProgress.compareAndSet(false, true)) {
            String protocol = selectedProtocol;
            // The reconnect runs on its own thread with the current protocol, so the rebuilt
            // tunnel uses the same path as the one being replaced.
            new Thread(new ShareReconnectTask(this, shareEnabled, protocol, 6), "VPN-Share-Reconnect").start();
        }
    }

    /**
     * Starts the local proxy when sharing is enabled and a tunnel is up, otherwise stops it, then
     * refreshes the connected notification so its text shows the current sharing state.
     */
    private void syncConnectionShareProxy() {
        android.content.SharedPreferences sharePrefs =
            getApplicationContext().getSharedPreferences("connection_share_prefs", MODE_PRIVATE);
        boolean shareEnabled = sharePrefs.getBoolean("enabled", false);
        boolean tunnelUp = wgTunnelUp || v2TunnelUp;
        if (shareEnabled && tunnelUp) {
            int socksPort = sharePrefs.getInt("socks_port", 1080);
            // Ports outside 1..65535 fall back to the defaults; a stored 0 gives 1080 for SOCKS
            // and 70000 gives 8080 for HTTP.
            if (socksPort <= 0 || socksPort > 65535) {
                socksPort = 1080;
            }
            int httpPort = sharePrefs.getInt("http_port", 8080);
            if (httpPort <= 0 || httpPort > 65535) {
                httpPort = 8080;
            }
            synchronized (connectionShareProxy) {
                // The old listeners are stopped before new executors are assigned, so a resync
                // never leaves two sets of servers on the same ports.
                connectionShareProxy.stop();
                connectionShareProxy.acceptExecutor = Executors.newCachedThreadPool(new ProxyThreadFactory(0));
                connectionShareProxy.relayExecutor = Executors.newCachedThreadPool(new ProxyThreadFactory(1));
                connectionShareProxy.running.set(true);
                // Both listeners are attempted; stop only if neither started.
                if (!(connectionShareProxy.startServer(socksPort, true) | connectionShareProxy.startServer(httpPort, false))) {
                    connectionShareProxy.stop();
                }
            }
        } else {
            connectionShareProxy.stop();
        }
        // The notification is refreshed only after the connected broadcast, so a sync during
        // connecting does not show "Connected" early.
        if (hasBroadcastConnected) {
            try {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
                builder.setContentTitle("Connected");
                builder.setContentText(connectionShareNotificationText());
                builder.setSmallIcon(R.drawable.ic_notification);
                android.app.Notification notif = builder.build();
                NotificationManager manager = getSystemService(NotificationManager.class);
                if (manager != null) {
                    manager.notify(1, notif);
                }
            } catch (Throwable ignored) {}
        }
    }

    private String connectionShareNotificationText() {
        android.content.SharedPreferences sharePrefs =
            getApplicationContext().getSharedPreferences("connection_share_prefs", MODE_PRIVATE);
        // Sharing text appears only when it is enabled in prefs and the proxy is actually running.
        if (!sharePrefs.getBoolean("enabled", false) || !connectionShareProxy.running.get()) {
            return "Secure tunnel active";
        }
        int socksPort = sharePrefs.getInt("socks_port", 1080);
        if (socksPort <= 0 || socksPort > 65535) {
            socksPort = 1080;
        }
        int httpPort = sharePrefs.getInt("http_port", 8080);
        if (httpPort <= 0 || httpPort > 65535) {
            httpPort = 8080;
        }
        // Example: ports 1080 and 8080 give "Secure tunnel + sharing :1080/:8080".
        return "Secure tunnel + sharing :" + socksPort + "/:" + httpPort;
    }

    /**
     * Synchronized together with the hasBroadcastConnected check, so two threads reporting up at
     * once broadcast only one connected event.
     */
    private synchronized void tryBroadcastConnected() {
        if (hasBroadcastConnected) return;
        String proto = "v2ray".equalsIgnoreCase(selectedProtocol) ? "UDP+" : "udp";
        // Returns without broadcasting if no tunnel flag is set, for example when a stop ran after
        // the connect succeeded.
        if (!wgTunnelUp && !v2TunnelUp) return;
        hasBroadcastConnected = true;
        DebugLog.logInfo(TAG, "VPN connected (protocol=" + proto + ")");

        long now = System.currentTimeMillis();
        // Start time is stored for other readers; every stop path removes it.
        getApplicationContext()
                .getSharedPreferences("vpn_connection", MODE_PRIVATE)
                .edit()
                .putLong("connection_start_time_ms", now)
                .apply();

        if (!ActivityChecks.isPremium(this)) {
            SessionTimerStore sm = new SessionTimerStore(this);
            TrafficCounters tc = sm.loadCounters();
            // rxBytes holds the remaining free time in ms and txBytes the elapsedRealtime stamp of
            // when the current run began; with no time stored, 1,800,000 ms is seeded.
            if (tc.rxBytes <= 0) {
                long initialBytes = Math.min(1_800_000L, 432_000_000L);
                tc.rxBytes = initialBytes;
                tc.txBytes = 0;
                sm.saveCounters(tc);
            }

            tc = sm.loadCounters();
            // Stamping the run's start lets stopVPNTunnels deduct exactly the time this connection
            // ran.
            if (tc.rxBytes > 0) {
                tc.txBytes = SystemClock.elapsedRealtime();
                sm.saveCounters(tc);
            }

            scheduleFreeTierLimits();
            scheduleFreeTierForegroundWarning();
        }

        // Replaces the "Connecting" notification under the same id 1.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setContentTitle("Connected");
        builder.setContentText(connectionShareNotificationText());
        builder.setSmallIcon(R.drawable.ic_notification);
        android.app.Notification notif = builder.build();
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.notify(1, notif);
        }

        sendBroadcast(new Intent(ACTION_VPN_STARTED));

        if (!"v2ray".equalsIgnoreCase(selectedProtocol)) {
            // Stats logging is started only for the "udp" path.
            startWrapperStatsLogging();
        }
        // Integrity check and proxy sync run last, after listeners have been told the VPN is up.
        runIntegrityCheckIfNeeded();
        syncConnectionShareProxy();
    }

    private void runIntegrityCheckIfNeeded() {
        // Skips the check unless startVPN recorded both a device id and a config id.
        if (currentDeviceId == null || currentDeviceId.isEmpty() || currentConfigId == null || currentConfigId.isEmpty()) {
            return;
        }

        if (integrityManager == null) {
            integrityManager = new IntegrityTokenFetcher(this);
        }
        // Only a WireGuardEngine with a backend is checked, so the "v2ray" path never runs it.
        LightTUNBackend backend = wireGuardEngine != null ? wireGuardEngine.backend : null;
        if (backend == null) {
            return;
        }
        IntegrityTokenFetcher fetcher = integrityManager;
        // The check runs on the fetcher's executor; stopVPNTunnels shuts that executor down and
        // drops the fetcher, so each connection gets a fresh one.
        fetcher.executor.execute(new IntegrityCheckTask(fetcher, currentDeviceId, currentConfigId, new BackendHandle(backend)));
    }

    private void startWrapperStatsLogging() {}

    private void stopWrapperStatsLogging() {
        // Removes the posted stats runnable, if any, so no stats callback runs after teardown.
        if (wrapperStatsRunnable != null) {
            mainHandler.removeCallbacks(wrapperStatsRunnable);
            wrapperStatsRunnable = null;
        }
    }

    /**
     * Reads a "key=value" number from space-separated text; for "rx=120 tx=40" and key "tx" it
     * gives 40, while a missing key or non-numeric value gives 0.
     */
    private static long parseStatLong(String text, String key) {
        String search = key + "=";
        int start = text.indexOf(search);
        if (start < 0) return 0;
        int end = text.indexOf(' ', start + search.length());
        if (end < 0) end = text.length();
        try {
            return Long.parseLong(text.substring(start + search.length(), end));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Same lookup returning the raw text; a missing key gives "".
     */
    private static String parseStatString(String text, String key) {
        String search = key + "=";
        int start = text.indexOf(search);
        if (start < 0) return "";
        int end = text.indexOf(' ', start + search.length());
        if (end < 0) end = text.length();
        return text.substring(start + search.length(), end);
    }

    /**
     * Tears down everything a start set up and resets the shared state; safe to call when nothing
     * is running, since every engine and descriptor is null-checked.
     */
    private void stopVPNTunnels() {
        stopWrapperStatsLogging();
        cancelFreeTierLimits();
        releaseVpnWakeLock();
        try {
            connectionShareProxy.stop();
        } catch (Throwable ignored) {}
        getApplicationContext()
                .getSharedPreferences("vpn_connection", MODE_PRIVATE)
                .edit()
                .remove("connection_start_time_ms")
                .apply();

        // Pause the free-tier timer: deduct the elapsed running time from the remaining time.
        if (!ActivityChecks.isPremium(this)) {
            SessionTimerStore sm = new SessionTimerStore(this);
            TrafficCounters tc = sm.loadCounters();
            // Example: 1,800,000 ms remaining and a run stamped at 10,000,000 stopped at
            // 10,600,000 leaves 1,200,000 ms; the result never goes below 0 and the stamp is
            // cleared so a second stop deducts nothing.
            if (tc.txBytes > 0) {
                long accrued = SystemClock.elapsedRealtime() - tc.txBytes;
                tc.rxBytes = Math.max(0, tc.rxBytes - accrued);
                tc.txBytes = 0;
            }
            sm.saveCounters(tc);
        }
        // Fields are copied and nulled before anything is stopped, so concurrent readers stop
        // seeing the engines as soon as teardown begins.
        WireGuardEngine engine = this.wireGuardEngine;
        ConfigBuilder v2Engine = this.v2RayEngine;
        ParcelFileDescriptor tun = this.v2TunInterface;
        this.wireGuardEngine = null;
        this.v2RayEngine = null;
        this.v2TunInterface = null;
        wgTunnelUp = false;
        v2TunnelUp = false;
        // Reset so the next successful start broadcasts and arms its timers again.
        hasBroadcastConnected = false;
        if (integrityManager != null) {
            // shutdownNow also interrupts a running integrity check.
            try { integrityManager.executor.shutdownNow(); } catch (Throwable ignored) {}
            integrityManager = null;
        }
        if (engine != null) {
            try {
                engine.stop();
            } catch (Throwable ignored) {}
        }

        if (v2Engine != null) {
            try {
                Object controller = v2Engine.controller;
                if (controller != null) {
                    try {
                        // stopLoop is found and called by reflection on the controller's runtime
                        // class; the controller is dropped in the finally block even if that call
                        // throws.
                        Method stopLoop = controller.getClass().getMethod("stopLoop");
                        stopLoop.invoke(controller);
                    } catch (Throwable ignored) {
                    } finally {
                        v2Engine.controller = null;
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        if (tun != null) {
            try {
                // Closing the descriptor happens after the core loop was asked to stop, so the
                // core is told to stop before its fd goes away.
                tun.close();
            } catch (Throwable ignored) {}
        }
        DebugLog.logInfo(TAG, "VPN stopped");
    }

    // ==================== Notification ====================

    private void createNotificationChannel() {
        // Notification channels exist only from Android 8.0, so older versions skip creation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) return;

        NotificationChannel channel = NotificationChannels.createVpnChannel();
        manager.createNotificationChannel(channel);

        NotificationChannel alertChannel = NotificationChannels.createAlertChannel();
        // The alert channel gets extra setup from NotificationChannels before it is registered.
        NotificationChannels.configureAlertChannel(alertChannel);
        manager.createNotificationChannel(alertChannel);
    }

    /**
     * Posts the five-minute warning as notification id 2 on the alert channel; tapping it opens
     * MainActivity.
     */
    private void showFreeTierWarningNotification() {
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK is needed because the activity is started from a service; CLEAR_TOP reuses an
        // existing MainActivity instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pending = PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID_ALERT);
        builder.setContentTitle(getString(R.string.free_tier_warning_title));
        builder.setContentText(getString(R.string.free_tier_warning_message));
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setContentIntent(pending);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setCategory(NotificationCompat.CATEGORY_STATUS);
        builder.setAutoCancel(true);
        android.app.Notification notif = builder.build();

        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.notify(2, notif);
        }
    }

    /**
     * Posts the one-minute warning as notification id 3; its intent carries
     * EXTRA_FOREGROUND_RECONNECT so MainActivity can tell it apart from a plain launch.
     */
    private void showFreeTierForegroundWarningNotification() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_FOREGROUND_RECONNECT, true);
        // Request code 3 differs from the other warning's 0, so FLAG_UPDATE_CURRENT cannot merge
        // the two PendingIntents, whose intents differ only in extras.
        PendingIntent pending = PendingIntent.getActivity(
                this,
                3,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID_ALERT);
        builder.setContentTitle(getString(R.string.free_tier_foreground_warning_title));
        builder.setContentText(getString(R.string.free_tier_foreground_warning_message));
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setContentIntent(pending);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setCategory(NotificationCompat.CATEGORY_REMINDER);
        builder.setAutoCancel(true);
        android.app.Notification notif = builder.build();

        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.notify(3, notif);
        }
    }

}
