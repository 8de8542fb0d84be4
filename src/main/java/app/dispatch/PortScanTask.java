/*
 * Runs on a background thread and scans a range of UDP ports, one port at a time. For each port it
 * sends a 16-byte request asking the server for a fixed number of packets, then counts the
 * matching replies until a deadline. Progress lines go to the activity through UiUpdateTask on the
 * UI thread. The shared AtomicBoolean inside cancelFlag is polled between ports and between
 * receives, so a stop click ends the scan early.
 */
package app.dispatch;

import app.prefs.ErrorListener;
import app.prefs.ServerProfile;

import hyper.rex.vultravpn.ui.TestActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PortScanTask implements Runnable {

    public final TestActivity activity;
    /**
     * Holder whose value must be an AtomicBoolean; the same holder is stored on the activity so
     * the stop button can set it.
     */
    public final ErrorListener cancelFlag;
    public final ServerProfile server;
    public final int basePort;
    public final int portCount;
    /**
     * Packets the server is asked to send to each port; a port counts as a success only when all
     * of them arrive.
     */
    public final int packetCount;


    public PortScanTask(TestActivity activity, ErrorListener cancelFlag, ServerProfile server, int basePort, int portCount, int packetCount) {
        this.activity = activity;
        this.cancelFlag = cancelFlag;
        this.server = server;
        this.basePort = basePort;
        this.portCount = portCount;
        this.packetCount = packetCount;
    }

    @Override
    public void run() {
        // Mode 3: the server is asked to send a fixed number of packets to each port.
        final int FIXED_TIMEOUT_MS = 800;
        final int FIXED_COUNT_MAX = 100000;

        TestActivity activity = this.activity;

        // Wraps the activity so that progress and final messages reach the activity through this
        // session.
        ErrorListener localSession = new ErrorListener(activity);

        String serverIp = server.host;
        AtomicBoolean cancelled = (AtomicBoolean) cancelFlag.value;
        // Rejects a blank host or a base port outside 1..65535 before any socket is opened.
        if (serverIp == null || serverIp.trim().isEmpty() || this.basePort <= 0 || this.basePort > 65535) {
            localSession.reportMessage("Invalid server/port.");
            return;
        }
        if (this.packetCount <= 0 || this.packetCount > FIXED_COUNT_MAX) {
            localSession.reportMessage("Invalid packet count (use 1..100000).");
            return;
        }

        // Clears the flag before scanning, so the loop runs until a stop request sets it again.
        cancelled.set(false);

        int count = this.portCount;
        // An out-of-range port count falls back to scanning only the base port.
        if (count <= 0 || count > 65535) count = 1;

        // Always evaluates to 1464, which is written into the request and used to size the receive
        // buffer.
        int mtu = Math.max(10, 1464);

        try (DatagramSocket socket = new DatagramSocket()) {
            // Initial timeout; it is replaced for each port once the wait for that port is known.
            socket.setSoTimeout(Math.max(50, FIXED_TIMEOUT_MS));
            InetAddress serverAddr = InetAddress.getByName(serverIp.trim());

            final String modeLabel = "Mode 3: fixed count (MTU=" + mtu + ", count=" + this.packetCount + ", timeout=" + FIXED_TIMEOUT_MS + " ms)";
            activity.runOnUiThread(new UiUpdateTask(localSession, modeLabel, 1));

            for (int i = 0; i < count && !cancelled.get(); i++) {
                final int port = this.basePort + i;
                // Skips ports pushed past 65535 by basePort plus i, for example base 65530 with
                // count 10 tests only 65530..65535.
                if (port <= 0 || port > 65535) continue;

                // Ask the server to send packetCount packets to this port.
                int sessionId = (int) (System.nanoTime() & 0x7fffffff);
                // Layout: two fixed marker bytes, the MTU high byte then low byte, the requested
                // count at offset 4, zero at offset 8, and the session id at offset 12.
                byte[] req = new byte[16];
                req[0] = (byte) 0x7F;
                req[1] = (byte) 0xE3;
                req[2] = (byte) ((mtu >>> 8) & 0xFF);
                req[3] = (byte) (mtu & 0xFF);
                ErrorListener.writeInt(req, 4, this.packetCount);
                ErrorListener.writeInt(req, 8, 0);
                ErrorListener.writeInt(req, 12, sessionId);
                socket.send(new DatagramPacket(req, req.length, serverAddr, port));

                // Allows 3 ms per packet plus 2 seconds; for 10 packets this gives max(800, 2030)
                // = 2030 ms, and for 100000 packets 302000 ms.
                int waitMs = Math.max(FIXED_TIMEOUT_MS, this.packetCount * 3 + 2000);
                socket.setSoTimeout(Math.max(50, waitMs));

                // max(1464, 2048) gives a 2048-byte buffer, reused for every receive on this port.
                int bufSize = Math.max(mtu, 2048);
                byte[] respBuf = new byte[bufSize];
                DatagramPacket resp = new DatagramPacket(respBuf, respBuf.length);

                long deadline = System.currentTimeMillis() + waitMs;
                int received = 0;
                int nextExpected = 0;
                while (!cancelled.get() && System.currentTimeMillis() < deadline) {
                    try {
                        socket.receive(resp);
                    } catch (SocketTimeoutException e) {
                        break;
                    }
                    int length = resp.getLength();
                    // A reply needs at least 10 bytes: 2 marker bytes, a 4-byte session id and a
                    // 4-byte sequence number.
                    if (length < 10) continue;
                    int offset = resp.getOffset();
                    byte[] data = resp.getData();
                    if (data[offset] != (byte) 0x7F || data[offset + 1] != (byte) 0xE2) continue;
                    int respSess = ErrorListener.readInt(offset + 2, data);
                    // Drops late replies from an earlier port, because each port's request carries
                    // a fresh session id.
                    if (respSess != sessionId) continue;
                    int seq = ErrorListener.readInt(offset + 6, data);
                    // A jump forward counts only the packet that arrived, and older or repeated
                    // numbers are ignored; for example 0, 1, 3, 1 gives received 3 and
                    // nextExpected 4.
                    if (seq == nextExpected) {
                        received++;
                        nextExpected++;
                    } else if (seq > nextExpected) {
                        // Count gap conservatively.
                        received++;
                        nextExpected = seq + 1;
                    }
                }

                // Any shortfall, including replies still in flight when the deadline passes, marks
                // the port as a failure.
                boolean ok = (received == this.packetCount);
                final String status = "Port " + port + ": received " + received + "/" + this.packetCount + " (" + (ok ? "success" : "failure") + ")";
                ((TestActivity) localSession.value).runOnUiThread(new UiUpdateTask(localSession, status, 1));
            }

            // Reports whether the loop ended on the cancel flag or after the last port.
            if (cancelled.get()) {
                localSession.reportMessage("Mode 3 cancelled.");
            } else {
                localSession.reportMessage("Mode 3 done.");
            }
        } catch (Exception e) {
            // Name resolution or socket errors end the whole scan with the exception's class and
            // message.
            localSession.reportMessage("Test failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }
}
