package app.serverlist;

import android.content.Context;
import android.content.SharedPreferences;

/*
 Picks a destination UDP port within [basePort, basePort+portCount) from a
 packet index that is kept in shared preferences. The index advances on every
 call and the port changes once every `stride` packets, offset by `seed`.
*/
public final class PortHopper {
    public final SharedPreferences prefs;
    public final int seed;
    public final int stride;
    public final String indexKey;
    public int basePort;
    public int portCount;
    public int packetIndex;

    public PortHopper(Context context, int seed) {
        this.prefs = context.getApplicationContext().getSharedPreferences("shared_port_hopper_prefs", Context.MODE_PRIVATE);
        this.seed = seed;
        this.stride = 2;
        this.indexKey = "next_packet_index_" + seed;
        // The index is restored from preferences, so the rotation continues after a restart.
        this.packetIndex = prefs.getInt(indexKey, 0);
    }

    public final synchronized void setPorts(int basePort, int portCount) {
        this.basePort = basePort;
        this.portCount = portCount;
    }

    /**
     * With basePort 5000, portCount 3, seed 0 and stride 2, indexes 0-1 give 5000, 2-3 give 5001
     * and 4-5 give 5002. The index then wraps to 0.
     */
    public final synchronized int nextPort() {
        int ports = portCount > 0 ? portCount : 1;
        int port = basePort + ((packetIndex / stride + seed) % ports);
        // Wrapping at ports*stride keeps the index bounded.
        packetIndex = (packetIndex + 1) % (ports * stride);
        prefs.edit().putInt(indexKey, packetIndex).apply();
        return port;
    }
}
