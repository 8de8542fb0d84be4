package app.vpn.config;

import android.content.Context;

import com.wireguard.android.backend.LightTUNBackend;
import com.wireguard.android.backend.Tunnel;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * State of one "udp" connection: the endpoint and identity WrapperVPNService fills in, the backend
 * that brought the tunnel up, and the last error of the connect loop. The engine is itself the
 * Tunnel handed to the backend.
 */
public final class WireGuardEngine implements Tunnel {
    public String host;
    public int port;
    public int portHopRange;
    public Context context;
    public byte[] wrapperKey;
    public byte[] clientId;
    public String deviceId;
    public String configId;
    public String expiry;
    public final AtomicBoolean connected = new AtomicBoolean(false);
    public int errorCode;
    public String errorMessage;
    public LightTUNBackend backend;
    public Tunnel tunnel = this;

    // The session name the system shows for the VPN, the same as the V2Ray path's.
    @Override
    public String getName() {
        return "ZuriVPN";
    }

    @Override
    public void onStateChange(Tunnel.State newState) {
        connected.set(newState == Tunnel.State.UP);
    }

    /**
     * Stops the backend's tunnel if one came up; safe to call more than once.
     */
    public void stop() {
        LightTUNBackend b = backend;
        backend = null;
        connected.set(false);
        if (b != null) {
            b.stopTunnel();
        }
    }

    /**
     * The in-tunnel MTU from the settings ("mtu" in dns_prefs, after the migration to in-tunnel
     * values); 1418, the default the settings screen shows, when unset or not positive.
     */
    public static int getMtu(Context context) {
        int mtu = context.getSharedPreferences("dns_prefs", Context.MODE_PRIVATE).getInt("mtu", 1418);
        return mtu > 0 ? mtu : 1418;
    }
}
