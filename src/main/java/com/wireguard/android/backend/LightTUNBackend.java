/*
 * Brings a single VPN tunnel up and down by pairing an Android VpnService with a native tunnel
 * engine called through JNI. startTunnel checks the config and waits for the service instance
 * published through a static CompletableFuture. It then resolves the server, authenticates
 * natively to get an IPv4 address, builds and establishes the TUN interface, hands its descriptor
 * to the native engine, protects the engine's sockets and starts forwarding. The handle, tunnel
 * and config are then kept in instance fields that getState, getStatistics, sendIntegrityRequest
 * and stopTunnel read, and stopTunnel clears them before stopping the native handle. Static entry
 * points pass service start commands and integrity results on to an application callback and to
 * local checks.
 */
package com.wireguard.android.backend;

import checks.ActivityChecks;

import app.vpn.ui.ThemeCompat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;
import android.util.Log;

import android.util.ArraySet;

import com.wireguard.android.backend.BackendException.Reason;
import com.wireguard.config.Config;

import compat.VpnBuilderCompat;

import java.net.InetAddress;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import platform.PlatformBuilderHelper;


/**
 * LightTUN backend that drives the native wg-go library through JNI.
 */
public final class LightTUNBackend implements Backend {
    private static final String TAG = "LightTUN";

    // Load native library
    static {
        // Runs once when the class is initialized, so the library is loaded before any native
        // method below can be called; diagnostic logging starts disabled (0).
        System.loadLibrary("wg-go");
        lightTUNSetDiagLogging(0);
    }

    // Native methods
    private static native int lightTUNAuth(String serverHost, int serverPort,
                                          String wrapperKeyHex, String clientIdHex,
                                          String deviceId, String configId, String expiry);
    private static native int lightTUNGetAssignedIP(int handle);
    private static native void lightTUNGetStats(int handle, long[] stats);
    /**
     * Receives the raw descriptor detached from the established interface; a negative result is an
     * error code decoded under the "create" stage.
     */
    private static native int lightTUNCreate(int fd, String serverHost, int serverPort,
                                            String wrapperKeyHex, String clientIdHex);
    private static native String lightTUNGetPktStats();
    private static native int lightTUNOpenSockets(int handle);
    private static native int lightTUNGetSocketCount(int handle);
    private static native int lightTUNGetSocketFdAt(int handle, int index);
    private static native int lightTUNGetSocketV4(int handle);
    private static native int lightTUNStart(int handle);
    private static native int lightTUNSendIntegrityRequest(int handle, String nonce,
                                                           String integrityToken, String sessionId);
    private static native void lightTUNStop(int handle);
    private static native void lightTUNSetMTU(int mtu);
    private static native void lightTUNSetTunMTU(int mtu);
    private static native void lightTUNSetNumPorts(int numPorts);
    private static native void lightTUNSetPacketsPerPort(int packetsPerPort);
    private static native void lightTUNSetKeepaliveIntervalMs(int ms);
    private static native void lightTUNSetExtraSockets(int n);
    private static native void lightTUNSetDiagLogging(int enabled);

    private final Context context;
    /**
     * Native handle of the running tunnel, or -1 when none runs; every check on it treats any
     * negative value as no tunnel.
     */
    private int currentHandle = -1;
    /**
     * Tunnel recorded by the last successful startTunnel; getState and getStatistics compare
     * against it by identity.
     */
    private Tunnel currentTunnel;
    private LightTUNConfig currentConfig;

    /**
     * VpnService that manages the VPN connection
     */
    public static class VpnService extends android.net.VpnService
    {
        /**
         * Start commands are forwarded only after setOwner has given a non-null backend.
         */
        private LightTUNBackend owner;

        public void setOwner(final LightTUNBackend owner)
        {
            this.owner = owner;
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId)
        {
            // A null intent or missing owner is skipped; the superclass result is returned in
            // every case.
            if (owner != null && intent != null)
            {
                forwardStartCommand(owner, intent);
            }
            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        public void onCreate()
        {
            // Completes the shared future so a startTunnel waiting on it can continue. A service
            // recreated by the system replaces the destroyed instance held there.
            if (!vpnService.complete(this)) vpnService.obtrudeValue(this);
            super.onCreate();
        }

        /**
         * Creates a new VpnService Builder.
         *
         * @return VpnService.Builder
         */
        public Builder getBuilder()
        {
            // Builder is the inner class of android.net.VpnService, so each call gives a fresh,
            // unconfigured builder tied to this service.
            return new Builder();
        }
    }

    // The VPN service coordinator.
    private static CompletableFuture<VpnService> vpnService = new CompletableFuture<>();

    /* Forwards a start command from the service to its owning backend. */
    private static void forwardStartCommand(final LightTUNBackend backend, final Intent intent)
    {
        backend.onStartCommand(intent);
    }

    /**
     * Returns a Future VpnService instance that can be fulfilled in the future.
     *
     * @return CompletableFuture<VpnService>
     */
    public static CompletableFuture getVpnService()
    {
        return vpnService;
    }

    private static String intToIp(int ip) {
        return String.format(Locale.ROOT, "%d.%d.%d.%d",
            (ip >> 24) & 0xFF,
            (ip >> 16) & 0xFF,
            (ip >> 8) & 0xFF,
            ip & 0xFF
        );
    }

    /**
     * Detect if running on emulator.
     * Uses Build.FINGERPRINT + Build.MODEL.
     */
    private static boolean isEmulator() {
        // Each string is lower-cased before the substring tests, so matching ignores case; a
        // fingerprint match returns at once, otherwise only the model is tested.
        String fp = Build.FINGERPRINT;
        if (fp != null) {
            fp = fp.toLowerCase();
            if (fp.contains("generic") || fp.contains("emulator") ||
                fp.contains("ranchu") || fp.contains("goldfish") ||
                fp.contains("sdk_gphone")) {
                return true;
            }
        }
        String model = Build.MODEL;
        return (model != null && model.toLowerCase().contains("emulator"));
    }

    /**
     * Application context — set once from the first LightTUNBackend instance.
     * Used by the integrity callbacks to run security checks.
     */
    private static Context applicationContext;

    // Constructor
    public LightTUNBackend(Context context) {
        this.context = context;
        // Only the first non-null context is stored in the static field; later instances leave it
        // unchanged, so the integrity callbacks always use that first application context.
        if (applicationContext == null && context != null) {
            applicationContext = context.getApplicationContext();
        }
    }

    private void applyUserExcludedAppsToBuilder(VpnService.Builder builder) {
        // Reads excluded package names from private preferences; a missing or empty set yields an
        // empty loop and leaves the builder unchanged.
        SharedPreferences prefs =
                context.getApplicationContext().getSharedPreferences(
                        "excluded_apps_prefs",
                        Context.MODE_PRIVATE);
        Set<String> excluded = prefs.getStringSet("excluded_packages", null);
        // The preference set is copied into a new LinkedHashSet, so the loop iterates a set this
        // method owns.
        Set<String> packages = excluded != null && !excluded.isEmpty()
                ? new LinkedHashSet<>(excluded)
                : new LinkedHashSet<>();

        for (String pkg : packages) {
            try {
                // A package that is not installed throws NameNotFoundException and is skipped, so
                // one stale entry doesn't stop the rest from being excluded.
                builder.addDisallowedApplication(pkg);
            } catch (PackageManager.NameNotFoundException ignored) {}
        }
    }

    @Override
    public Set<String> getRunningTunnelNames() {
        // Holds at most one name because only one tunnel is tracked at a time.
        Set<String> names = new ArraySet<>(0);
        if (currentTunnel != null) {
            names.add(currentTunnel.getName());
        }
        return names;
    }

    @Override
    public Tunnel.State getState(Tunnel tunnel) {
        // Only the exact Tunnel object passed to the last successful startTunnel reports UP; an
        // equal but different object reports DOWN.
        if (currentTunnel == tunnel) {
            return Tunnel.State.UP;
        }
        return Tunnel.State.DOWN;
    }

    @Override
    public Statistics getStatistics(Tunnel tunnel) throws Exception {
        Statistics stats = new Statistics();
        // Native counters are read only when a valid handle exists and the tunnel is the running
        // one; a new Statistics object is returned in every case.
        if (currentHandle >= 0 && currentTunnel == tunnel) {
            long[] arr = new long[4];
            lightTUNGetStats(currentHandle, arr);
        }
        return stats;
    }

    @Override
    public String getVersion() throws Exception {
        return "LightTUN 1.0 (WireGuard-free)";
    }

    @Override
    public boolean isAlwaysOn() throws Exception {
        // Before the service's onCreate the future is incomplete and false is returned; once
        // complete, get with a zero timeout returns without blocking.
        if (!vpnService.isDone()) return false;
        return vpnService.get(0, TimeUnit.NANOSECONDS).isAlwaysOn();
    }

    @Override
    public boolean isLockdownEnabled() throws Exception {
        // Same guard as isAlwaysOn: false until the service instance exists.
        if (!vpnService.isDone()) return false;
        return vpnService.get(0, TimeUnit.NANOSECONDS).isLockdownEnabled();
    }

    public interface AlwaysOnCallback
    {
        void onAlwaysOnTriggered();
    }

    /** Application-level callback, triggered on start commands (always-on). */
    private static AlwaysOnCallback alwaysOnCallback;

    public static void setAlwaysOnCallback(AlwaysOnCallback callback)
    {
        // Static, so a single callback serves every backend instance and replaces any earlier one.
        alwaysOnCallback = callback;
    }

    /**
     * Handles start command intents.
     * Triggers always-on callback for connect/disconnect handling.
     *
     * @param intent Intent
     */
    private void onStartCommand(final Intent intent)
    {
        // Read once into a local so a concurrent setAlwaysOnCallback cannot change it between the
        // null check and the call.
        final AlwaysOnCallback callback = alwaysOnCallback;
        if (callback != null)
        {
            callback.onAlwaysOnTriggered();
        }
    }

    // ============= Integrity callbacks =============

    /**
     * Integrity rejection callback — re-runs the local environment checks.
     */
    public static void onIntegrityRejected() {
        try {
            // Nothing runs until a backend has stored the application context, and any Throwable
            // from the checks is swallowed.
            if (applicationContext != null) {
                ActivityChecks.runChecks(applicationContext);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Integrity response callback.
     * Re-runs the local environment checks when the result is not valid.
     */
    public static void onIntegrityResponse(final boolean valid, final String checksum) {
        try {
            // Only an invalid result triggers the checks; a valid one returns without doing
            // anything.
            if (!valid && applicationContext != null) {
                ActivityChecks.runChecks(applicationContext);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Sends an integrity request through the native tunnel.
     * Does nothing when no tunnel is running.
     */
    public void sendIntegrityRequest(String nonce, String integrityToken, String sessionId) {
        // Copied to a local so a stopTunnel that resets the field to -1 meanwhile doesn't change
        // the handle checked and passed below.
        int handle = currentHandle;
        if (handle < 0) {
            return;
        }
        try {
            // Native failures are swallowed and the result is discarded, so the caller learns
            // nothing either way.
            lightTUNSendIntegrityRequest(handle, nonce, integrityToken, sessionId);
        } catch (Throwable ignored) {
        }
    }

    // ============= Diagnostics =============

    public static String getWrapperPktStatsNative()
    {
        try {
            // Both a null result and any Throwable from the native call come back as an empty
            // string.
            String s = lightTUNGetPktStats();
            return s != null ? s : "";
        } catch (Throwable e) {
            return "";
        }
    }

    // ============= JNI Configuration Methods =============

    /**
     * Set MTU for data packets and optionally the TUN device MTU.
     * Values that are not positive are ignored.
     */
    public void setNativeMtus(int udpMtu, int tunMtu) {
        // Each MTU is sent independently, so passing 0 for one leaves the native setting for that
        // value alone.
        if (udpMtu > 0) {
            lightTUNSetMTU(udpMtu);
        }
        if (tunMtu > 0) {
            lightTUNSetTunMTU(tunMtu);
        }
    }

    /**
     * Set the port hopping parameters.
     * Values that are not positive fall back to 16 ports, 10 packets per port and 4000 ms.
     */
    public void setPortHoppingParams(int numPorts, int packetsPerPort, int keepaliveMs) {
        // Example: setPortHoppingParams(0, 5, -1) sends 16 ports, 5 packets per port and a 4000 ms
        // keepalive.
        lightTUNSetNumPorts(numPorts > 0 ? numPorts : 16);
        lightTUNSetPacketsPerPort(packetsPerPort > 0 ? packetsPerPort : 10);
        lightTUNSetKeepaliveIntervalMs(keepaliveMs > 0 ? keepaliveMs : 4000);
    }

    /**
     * Set how many extra sockets are used, clamped to [0, 7].
     */
    public void setExtraSocketCount(int n) {
        // Example: -3 becomes 0 and 12 becomes 7 before reaching native code.
        if (n < 0) n = 0;
        if (n > 7) n = 7;
        lightTUNSetExtraSockets(n);
    }

    // ============= Implementation =============

    public Tunnel.State startTunnel(Tunnel tunnel, LightTUNConfig config) throws Exception {
        if (config == null) {
            throw new BackendException(Reason.TUNNEL_MISSING_CONFIG);
        }
        // Checked before any service or network work, so wrong-length credentials fail at once
        // with an explanatory message.
        if (!config.hasValidAuth()) {
            throw new BackendException(Reason.TUNNEL_MISSING_CONFIG,
                "Invalid auth: wrapperKey must be 32 bytes, clientId must be 8 bytes");
        }

        // Check VpnService
        if (VpnService.prepare(context) != null) {
            // A non-null prepare intent means the user hasn't granted VPN consent yet, which has
            // to be requested from an Activity.
            throw new BackendException(Reason.VPN_NOT_AUTHORIZED);
        }

        // Start VPN service if needed
        if (!vpnService.isDone()) {
            // Starting the service leads to onCreate, which completes the shared future awaited
            // below.
            Intent intent = new Intent(context, VpnService.class);
            context.startService(intent);
        }

        VpnService service;
        try {
            // Waits at most 2 seconds for onCreate; a timeout becomes UNABLE_TO_START_VPN while
            // other failures of get propagate unchanged.
            service = vpnService.get(2, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            throw new BackendException(Reason.UNABLE_TO_START_VPN);
        }

        // DNS lookup using Java.
        // Retry up to 10 times, one second apart, while the lookup returns a loopback address.
        final int DNS_RESOLUTION_RETRIES = 10;
        final long DNS_RETRY_DELAY_MS = 1000;
        String serverHost = config.getServerHost();
        int serverPort = config.getServerPort();
        InetAddress serverAddr = null;
        for (int attempt = 0; attempt < DNS_RESOLUTION_RETRIES; attempt++) {
            // An UnknownHostException from getByName is not caught here, so an unresolvable name
            // ends startTunnel at once instead of being retried.
            serverAddr = InetAddress.getByName(serverHost);
            if (serverAddr != null && !serverAddr.isLoopbackAddress()) {
                break; // success
            }
            // On the tenth loopback result (attempt 9) the loop throws instead of sleeping, so the
            // retries add at most 9 seconds of sleep.
            if (attempt >= DNS_RESOLUTION_RETRIES - 1) {
                throw new BackendException(Reason.DNS_RESOLUTION_FAILURE, serverHost);
            }
            Thread.sleep(DNS_RETRY_DELAY_MS);
        }
        // serverAddr is non-null here because the loop can only end by break or by throwing.
        String serverHostIP = serverAddr.getHostAddress();

        // Convert auth data
        String wrapperKeyHex = bytesToHex(config.getWrapperKey());
        // Lengths were checked by hasValidAuth above, so these strings are 64 and 16 hex
        // characters.
        String clientIdHex = bytesToHex(config.getClientId());
        String deviceId = config.getDeviceId();
        String configId = config.getConfigId();
        String expiry = config.getExpiry();
        int mtu = config.getMtu();

        // 1. Auth
        int assignedIP = lightTUNAuth(serverHostIP, serverPort, wrapperKeyHex, clientIdHex,
                                      deviceId, configId, expiry);
        // Zero or a small negative value is an error code; the "auth" table decodes it. An address
        // from 128.0.0.0 up packs into a negative int below -255.
        if (assignedIP <= 0 && assignedIP > -256) {
            throw new BackendException(Reason.GO_ACTIVATION_ERROR_CODE, assignedIP, "stage=auth",
                decodeGoActivationCode(assignedIP, "auth"));
        }
        currentAssignedIP = intToIp(assignedIP);

        // 2. Configure VpnService
        VpnService.Builder builder = service.getBuilder();
        builder.setSession(tunnel.getName());
        builder.setMtu(mtu);
        builder.addAddress(currentAssignedIP, 24);
        applyUserExcludedAppsToBuilder(builder);

        // Platform builder tweaks apply only on API 29 and later, and any failure is ignored so
        // the tunnel still comes up.
        if (android.os.Build.VERSION.SDK_INT >= 29) {
            try {
                PlatformBuilderHelper.configureBuilder(builder);
            } catch (Throwable ignored) {}
        }

        String dns = config.getDns();
        // Add DNS servers from config (comma-separated)
        if (dns != null && !dns.isEmpty()) {
            // Example: a value with a blank piece between two commas adds only the two non-blank
            // entries; an address the builder rejects only logs a warning.
            for (String server : dns.split(",")) {
                String trimmed = server.trim();
                if (!trimmed.isEmpty()) {
                    try {
                        builder.addDnsServer(trimmed);
                    } catch (Exception e) {
                        Log.w(TAG, "Failed to add DNS server: " + trimmed);
                    }
                }
            }
        }
        // The default route sends all IPv4 traffic into the tunnel; the exclusions below carve
        // exceptions out of it.
        builder.addRoute("0.0.0.0", 0);

        // Connection sharing setting
        boolean connectionShareEnabled = service.getApplicationContext()
                .getSharedPreferences("connection_share_prefs", Context.MODE_PRIVATE)
                .getBoolean("enabled", false);
        // The sharing flag defaults to false when unset and is passed on to decide local-network
        // exclusion.
        ThemeCompat.excludeLocalNetworks(builder, connectionShareEnabled);

        // Excluded routes (Android 13+)
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            try {
                // On API 33 and later the routes that getLocalRoutes gives for the resolved server
                // address are excluded; any error skips this step.
                VpnBuilderCompat.addExcludedRoutes(builder,
                    VpnBuilderCompat.getLocalRoutes(InetAddress.getByName(serverHostIP)));
            } catch (Exception ignored) {}

            // On emulators, also exclude the 10.0.2.0 network.
            if (isEmulator()) {
                try {
                    InetAddress hostReachable = InetAddress.getByName("10.0.2.0");
                    VpnBuilderCompat.addExcludedRoutes(builder,
                        VpnBuilderCompat.getSubnetRoutes(hostReachable));
                } catch (Exception ignored) {}
            }
        }

        builder.allowFamily(OsConstants.AF_INET);  // IPv4 only
        builder.setBlocking(false);  // Non-blocking for concurrent reads

        // 3. Create TUN
        ParcelFileDescriptor vpnInterface;
        try {
            // establish can throw, or return null when the app isn't prepared for VPN; both cases
            // end as TUN_CREATION_ERROR.
            vpnInterface = builder.establish();
        } catch (Exception e) {
            throw new BackendException(Reason.TUN_CREATION_ERROR);
        }

        if (vpnInterface == null) {
            throw new BackendException(Reason.TUN_CREATION_ERROR);
        }

        // Detaching takes the raw descriptor out of the ParcelFileDescriptor, so closing that
        // object no longer closes the TUN; only the int is handed to native code.
        int tunFd = vpnInterface.detachFd();

        // 4. Create LightTUN handle
        int handle = lightTUNCreate(tunFd, serverHostIP, serverPort, wrapperKeyHex, clientIdHex);
        // No native stop is called here because no valid handle was created.
        if (handle < 0) {
            throw new BackendException(Reason.GO_ACTIVATION_ERROR_CODE, handle, "stage=create",
                decodeGoActivationCode(handle, "create"));
        }

        // 5a. Open UDP sockets
        int openResult = lightTUNOpenSockets(handle);
        if (openResult < 0) {
            // The handle is stopped before throwing so the failed start doesn't keep a native
            // tunnel; error text comes from the "start" table.
            lightTUNStop(handle);
            throw new BackendException(Reason.GO_ACTIVATION_ERROR_CODE, openResult,
                    "stage=open_sockets", decodeGoActivationCode(openResult, "start"));
        }

        // 5b. Protect all data sockets now that they exist.
        int protectedCount = 0;
        // Each socket is protected so its own traffic bypasses the tunnel's default route instead
        // of looping back into it.
        int socketCount = lightTUNGetSocketCount(handle);
        for (int i = 0; i < socketCount; i++) {
            int fd = lightTUNGetSocketFdAt(handle, i);
            // A negative descriptor is skipped and not counted.
            if (fd < 0) continue;
            if (service.protect(fd)) {
                protectedCount++;
            }
        }

        //     At least one data socket must be protected.
        if (protectedCount == 0) {
            lightTUNStop(handle);
            throw new BackendException(Reason.TUN_CREATION_ERROR);
        }

        // 5c. Start forwarding
        int startResult = lightTUNStart(handle);

        if (startResult < 0) {
            lightTUNStop(handle);
            throw new BackendException(Reason.GO_ACTIVATION_ERROR_CODE, startResult,
                    "stage=start", decodeGoActivationCode(startResult, "start"));
        }
        // Handle, tunnel and config are recorded only after every stage succeeded, so a failed
        // start never records a new handle, tunnel or config.
        currentHandle = handle;
        currentTunnel = tunnel;
        currentConfig = config;
        return Tunnel.State.UP;
    }

    /**
     * The same code means different things per stage: -1 is an invalid wrapper key for "auth" and
     * "create" but an invalid handle for "start". An unrecognised stage gives "unknown stage" for
     * any code.
     */
    private static String decodeGoActivationCode(int code, String stage) {
        if ("auth".equals(stage)) {
            switch (code) {
                case -1: return "invalid wrapper key";
                case -2: return "invalid client id";
                case -3: return "invalid server address";
                case -5: return "AUTH timeout/rejected";
                case -6: return "serverHost jstring read failed";
                case -7: return "wrapperKeyHex jstring read failed";
                case -8: return "clientIDHex jstring read failed";
                case -9: return "deviceId jstring read failed";
                case -10: return "configId jstring read failed";
                case -11: return "expiry jstring read failed";
                default: return "unknown auth error";
            }
        }

        if ("create".equals(stage)) {
            switch (code) {
                case -10: return "serverHost jstring read failed";
                case -11: return "wrapperKeyHex jstring read failed";
                case -12: return "clientIDHex jstring read failed";
                case -1: return "invalid wrapper key";
                case -2: return "invalid client id";
                case -3: return "CreateTUNFromFD failed";
                case -4: return "invalid server address";
                default: return "unknown create error";
            }
        }

        if ("start".equals(stage)) {
            switch (code) {
                case -1: return "invalid handle";
                case -2: return "bind open failed";
                case -3: return "no receive function";
                case -4: return "missing pre-auth session";
                case -5: return "LightTUN start failed";
                default: return "unknown start error";
            }
        }

        return "unknown stage";
    }

    /**
     * Null gives an empty string; each byte becomes two lower-case hex digits, and %02x prints a
     * negative byte as its low eight bits, so (byte) -1 becomes "ff".
     */
    private static String bytesToHex(byte[] bytes) {
        if (bytes == null) return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Dotted address set during the auth stage of startTunnel and reset to empty by stopTunnel.
     */
    private String currentAssignedIP = "";

    public void stopTunnel() {
        // Fields are cleared before the native stop, so getState reports DOWN and
        // sendIntegrityRequest returns early right away, even while the native stop still runs.
        final int handle = currentHandle;
        currentHandle = -1;
        currentTunnel = null;
        currentConfig = null;
        currentAssignedIP = "";
        // With no running tunnel the handle is -1, so a repeated call only clears the fields.
        if (handle >= 0) {
            // Run JNI stop in its own thread; the calling thread waits with a timeout.
            Thread stopThread = new Thread(() -> {
                try {
                    lightTUNStop(handle);
                } catch (Throwable e) {
                    Log.e(TAG, "lightTUNStop failed", e);
                }
            }, "LightTUN-Stop");
            stopThread.start();
            try {
                // The caller waits at most 8 seconds; if the native stop hangs, its thread keeps
                // running and this method returns anyway.
                stopThread.join(8_000); // max 8s
                if (stopThread.isAlive()) {
                    Log.w(TAG, "lightTUNStop still running after 8s");
                }
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag so the caller can still see that the wait was
                // interrupted.
                Thread.currentThread().interrupt();
            }
        }
    }

    private void stopLightTUN() {
        stopTunnel();
    }

    @Override
    public Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception {
        // Every call throws; tunnels in this backend start only through startTunnel with a
        // LightTUNConfig.
        throw new BackendException(Reason.TUNNEL_MISSING_CONFIG,
                "Use startTunnel() with LightTUNConfig instead of setState() with WireGuard Config");
    }
}
