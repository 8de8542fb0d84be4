/*
 * Shows this device's LAN IPv4 addresses and the SOCKS and HTTP proxy addresses built from the
 * first of them and the stored ports. onCreate binds views and listeners once, and onResume calls
 * refreshState, which rereads prefs and network interfaces each time the screen comes back to the
 * front. refreshState sets hostIp, and copyProxyAddress reads it, so copying uses the address
 * found on the last refresh. An empty hostIp disables both copy buttons and makes copyProxyAddress
 * show a toast instead.
 */
package hyper.rex.vultravpn.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.zuri.vpn.R;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import app.prefs.PremiumStore;
import app.vpn.VpnStatus;

import app.dispatch.BaseActivity;
import app.dispatch.ConnectionShareClickListener;
import app.dispatch.ConnectionShareToggleListener;

/**
 * Connection Share screen: lists this device's LAN IPv4 addresses and the
 * local SOCKS5 / HTTP proxy addresses that other devices on the network can use.
 */
public class ConnectionShareActivity extends BaseActivity {

    public static final int DEFAULT_STATE = 0;

    public PremiumStore settings;
    public SwitchCompat  shareSwitch;
    public TextView      vpnRequiredHint;
    public TextView      hostIpsText;
    public TextView      socksAddressText;
    public TextView      httpAddressText;
    public MaterialButton copySocksButton;
    public MaterialButton copyHttpButton;

    // True while we're programmatically setting the switch so the
    // OnCheckedChangeListener can ignore that change.
    public boolean ignoreToggle;

    /**
     * Stays empty until refreshState finds an address. Empty means no usable LAN address, and both
     * the copy buttons' enabled state and copyProxyAddress check for it.
     */
    public String hostIp = "";

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection_share);

        // Its prefs supply the stored share flag and both proxy ports, which refreshState and
        // copyProxyAddress read.
        settings = new PremiumStore(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());

        shareSwitch      = findViewById(R.id.share_switch);
        vpnRequiredHint  = findViewById(R.id.vpn_required_hint);
        hostIpsText      = findViewById(R.id.host_ips_text);
        socksAddressText = findViewById(R.id.socks_address_text);
        httpAddressText  = findViewById(R.id.http_address_text);
        copySocksButton  = findViewById(R.id.copy_socks_button);
        copyHttpButton   = findViewById(R.id.copy_http_button);
        MaterialButton hotspotButton = findViewById(R.id.hotspot_settings_button);

        shareSwitch.setOnCheckedChangeListener(new ConnectionShareToggleListener(this, 0));

        copySocksButton.setOnClickListener(v -> copyProxyAddress("socks"));
        copyHttpButton.setOnClickListener(v -> copyProxyAddress("http"));
        hotspotButton.setOnClickListener(new ConnectionShareClickListener(this, 3));
    }

    /**
     * Refreshing on every resume picks up network changes and pref edits made while the screen was
     * paused.
     */
    @Override public final void onResume() { super.onResume(); refreshState(); }

    // ── State ─────────────────────────────────────────────────────────────────

    /**
     * A VPN counts as active when {@code connection_start_time_ms} in the
     * {@code vpn_connection} prefs is non-zero, or when {@link VpnStatus}
     * reports it as running.
     */
    public final boolean isVpnActive() {
        // A start time of 0, the default when the key is absent, means no recorded connection, so
        // the check falls through to VpnStatus.
        long start = getApplicationContext()
                .getSharedPreferences("vpn_connection", MODE_PRIVATE)
                .getLong("connection_start_time_ms", 0L);
        if (start > 0) return true;

        return VpnStatus.isRunning(this);
    }

    // The name ConnectionShareToggleListener calls.
    public final boolean isVpnConnected() {
        return isVpnActive();
    }

    /**
     * Syncs every piece of UI to the current live state. Must only be called
     * from the main thread.
     */
    public final void refreshState() {
        boolean vpnLive = isVpnActive();
        // The switch shows the stored flag, not the VPN state, so it can be on while the hint says
        // a VPN is required.
        boolean isShared = settings.prefs.getBoolean("enabled", false);

        // Set the switch programmatically — the guard keeps the change
        // listener from reacting to our own setChecked().
        ignoreToggle = true;
        shareSwitch.setChecked(isShared);
        ignoreToggle = false;

        // VPN hint
        vpnRequiredHint.setVisibility(vpnLive ? View.GONE : View.VISIBLE);

        // Discover hotspot IPs
        List<String> ips = new ArrayList<>();
        // Any exception while enumerating interfaces is swallowed, leaving ips with whatever was
        // collected up to that point, possibly nothing.
        try {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            if (ifaces != null) {
                for (NetworkInterface iface : Collections.list(ifaces)) {
                    // Skips interfaces that are down or loopback, then any whose lowercased name
                    // starts with tun, wg or ppp, so tunnel interfaces contribute no addresses.
                    if (!iface.isUp() || iface.isLoopback()) continue;
                    String name = iface.getName() == null ? "" : iface.getName().toLowerCase();
                    if (name.startsWith("tun") || name.startsWith("wg") || name.startsWith("ppp")) continue;
                    for (InetAddress addr : Collections.list(iface.getInetAddresses())) {
                        if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
                            String hostAddress = addr.getHostAddress();
                            // Keeps IPv4 addresses only. It drops 169.254.x.x link-local addresses
                            // and any 10.200.x.x address, and contains() drops an address already
                            // seen on another interface.
                            if (hostAddress != null && !hostAddress.startsWith("169.254.") && !hostAddress.startsWith("10.200.") && !ips.contains(hostAddress)) {
                                ips.add(hostAddress);
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {        }

        // The order set by LanAddressComparator decides which address becomes hostIp, because only
        // the first one after sorting is used.
        ips.sort(new LanAddressComparator());
        hostIp = ips.isEmpty() ? "" : ips.get(0);

        if (ips.isEmpty()) {
            hostIpsText.setText(R.string.connection_share_no_ip);
        } else {
            StringBuilder sb = new StringBuilder(getString(R.string.connection_share_host_ips));
            for (String ip : ips) sb.append("\n• ").append(ip);
            hostIpsText.setText(sb.toString());
        }

        // Proxy addresses
        int socksPort = settings.prefs
                .getInt("socks_port", 1080);
        // A port outside 1..65535, such as 0 or a negative value, falls back to 1080.
        // copyProxyAddress repeats the same bounds and defaults, so the copied text matches the
        // displayed one.
        if (socksPort <= 0 || socksPort > 65535) socksPort = 1080;

        int httpPort = settings.prefs
                .getInt("http_port", 8080);
        if (httpPort <= 0 || httpPort > 65535) httpPort = 8080;

        // An ellipsis takes the host's place in both labels when no address was found.
        String ipLabel = hostIp.isEmpty() ? "…" : hostIp;
        socksAddressText.setText(
                getString(R.string.connection_share_socks_format, ipLabel, socksPort));
        httpAddressText.setText(
                getString(R.string.connection_share_http_format, ipLabel, httpPort));

        boolean hasIp = !hostIp.isEmpty();
        copySocksButton.setEnabled(hasIp);
        copyHttpButton.setEnabled(hasIp);
    }

    // ── Clipboard ─────────────────────────────────────────────────────────────

    public final void copyProxyAddress(String protocol) {
        // Relies on hostIp from the last refreshState and does not scan interfaces again.
        if (hostIp.isEmpty()) {
            Toast.makeText(this, R.string.connection_share_no_ip, Toast.LENGTH_SHORT).show();
            return;
        }
        String address;
        // Any protocol other than "http", including null, takes the SOCKS branch.
        if ("http".equals(protocol)) {
            int port = settings.prefs
                    .getInt("http_port", 8080);
            if (port <= 0 || port > 65535) port = 8080;
            address = hostIp + ":" + port;
        } else {
            int port = settings.prefs
                    .getInt("socks_port", 1080);
            if (port <= 0 || port > 65535) port = 1080;
            address = hostIp + ":" + port;
        }
        ClipboardManager cm =
                (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // If the clipboard service is unavailable, nothing is copied and no toast appears.
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("proxy", address));
            Toast.makeText(this, R.string.connection_share_copied, Toast.LENGTH_SHORT).show();
        }
    }

}
