/*
 * Runs one server-list fetch on the manager's executor. It takes the next hopped port, resolves
 * the host, sends the packet from buildRequest, and collects decrypted replies into an array
 * indexed by each fragment's first byte. The array goes to applyFragments, and lastFetchTime is
 * then set, which throttles later calls to requestUpdate. A timeout marks the address in
 * ServerlistResolver so the next resolve tries another one; other errors are logged and the stored
 * list stays as it was.
 */
package app.serverlist;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/*
 Mode 0 reports a failed request build to a result callback; any other mode
 fetches the server list over UDP for a ServerListManager.
*/
public final class RequestTask implements Runnable {
    public final int mode;
    public final Object target;

    public RequestTask(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        // Mode 0 expects target to be a ResultCallback and any other mode a ServerListManager. A
        // mismatched target throws ClassCastException.
        switch (mode) {
            case 0:
                ((ResultCallback) target).onResult("json build failed", null, false);
                break;
            default:
                ServerListManager serverListManager = (ServerListManager) target;
                // Without a host or key, nothing is sent, nothing is logged and the hop index
                // stays the same.
                if (serverListManager.host == null || serverListManager.key == null) return;

                // The port is taken before any socket work, so every attempt that gets this far
                // advances the saved hop index, even if it later fails.
                int port = serverListManager.portHopper.nextPort();
                DatagramSocket socket = null;
                InetAddress serverAddr = null;
                byte[][] fragments = null;
                // one packet is expected until the first fragment announces the total
                int total = 1;
                int received = 0;
                try {
                    socket = new DatagramSocket();
                    serverAddr = ServerlistResolver.resolve(serverListManager.host);

                    byte[] request = serverListManager.buildRequest();
                    if (request == null) {
                        Log.e("ServerListManager", "Failed to build request");
                        // Returning inside try still runs finally, which closes the socket.
                        return;
                    }

                    DatagramPacket reqPacket = new DatagramPacket(request, request.length, serverAddr, port);
                    socket.send(reqPacket);

                    // Set after the send, the timeout limits each receive to 6 seconds, so one
                    // missing packet ends the fetch through SocketTimeoutException.
                    socket.setSoTimeout(6000);

                    while (received < total) {
                        byte[] buffer = new byte[4096];
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        socket.receive(packet);
                        // Any datagram clears the address's mark, even one rejected by the checks
                        // below.
                        ServerlistResolver.clearUnresponsive(serverAddr);

                        byte[] data = Arrays.copyOf(buffer, packet.getLength());
                        // Byte 1 is the reply type; a datagram of one byte or less gets -1 and
                        // counts as unexpected.
                        int msgType = (data.length > 1) ? (data[1] & 0xFF) : -1;

                        if (msgType != 0x0B && msgType != 0x0C) {
                            Log.w("ServerListManager", "Unexpected msg_type=0x" + Integer.toHexString(msgType) + ", skip");
                            break;
                        }

                        byte[] plain = serverListManager.decryptResponse(data);
                        if (plain == null || plain.length < 12) {
                            Log.e("ServerListManager", "Decrypt failed or payload too short");
                            break;
                        }

                        // Only the first fragment to arrive sets the count. For example, if index
                        // 1 arrives first with count 3, the array gets 3 slots and counts in later
                        // fragments are ignored.
                        int idx = plain[0] & 0xFF;
                        int tot = plain[1] & 0xFF;

                        if (fragments == null) {
                            total = tot;
                            fragments = new byte[total][];
                        }
                        // Indexes outside the array are dropped and not counted.
                        if (idx < fragments.length) {
                            fragments[idx] = plain;
                            received++;
                        }

                        // 0x0C keeps reading; 0x0B stops right after its fragment is stored, even
                        // if slots are still empty.
                        if (msgType == 0x0B) break;
                    }

                    // Incomplete sets are passed on as well; applyFragments drops the whole set
                    // when any slot up to total is empty.
                    if (fragments != null && received > 0) {
                        serverListManager.applyFragments(fragments, total);
                        serverListManager.lastFetchTime = System.currentTimeMillis();
                    }
                } catch (SocketTimeoutException e) {
                    // serverAddr is still null if resolve threw; markUnresponsive ignores null.
                    ServerlistResolver.markUnresponsive(serverAddr);
                    Log.w("ServerListManager", "Server-list request timed out — keeping existing list");
                } catch (Exception e) {
                    Log.e("ServerListManager", "Server-list fetch error: " + e.getMessage() + " — keeping existing list");
                } finally {
                    if (socket != null) socket.close();
                }
        }
    }
}
