/*
 * Runs one encrypted UDP exchange with the invite server. It checks that the manager has a host
 * and key, encrypts the message, sends it to the next hopped port, then reads packets until it has
 * all fragments or gets a final one. Fragments are stored by index, and their length-prefixed
 * payloads are joined into UTF-8 text. A JSON "error" key in that text makes the result a failure.
 * Every exit posts one result to the main thread, and the socket is closed on every path.
 */
package app.serverlist;

import android.util.Log;

import app.ads.DispatchRunnable;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Sends one invite request on the manager's worker thread and joins the reply fragments (same
 * layout as the subscription reply). Every outcome reaches the callback on the main thread.
 */
public final class InviteRequestTask implements Runnable {
    public final InviteRewardManager manager;
    public final int msgType;
    public final byte[] json;
    public final ResultCallback callback;

    public InviteRequestTask(InviteRewardManager manager, int msgType, byte[] json, ResultCallback callback) {
        this.manager = manager;
        this.msgType = msgType;
        this.json = json;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Code 6 means no server host or key is known, so nothing is sent.
        if (manager.host == null || manager.key == null) {
            manager.postToMain(new FailureReportTask(callback, 6));
            return;
        }
        byte[] request = manager.encrypt(msgType, json);
        if (request == null) {
            // Code 3 means encryption returned nothing.
            manager.postToMain(new FailureReportTask(callback, 3));
            return;
        }
        // The server reads requests into the same 4096-byte buffer as the replies.
        if (request.length > 4096) {
            manager.postToMain(new FailureReportTask(callback, 7));
            return;
        }
        // Each request takes the hopper's next port.
        int port = manager.portHopper.nextPort();
        DatagramSocket socket = null;
        InetAddress serverAddr = null;
        try {
            socket = new DatagramSocket();
            serverAddr = ServerlistResolver.resolve(manager.host);
            socket.send(new DatagramPacket(request, request.length, serverAddr, port));
            // The timeout is set after the send and applies to each receive on its own, so a reply
            // in several fragments may wait up to 12 seconds per packet.
            socket.setSoTimeout(12000);
            byte[][] fragments = null;
            // total starts at 1 so the loop runs at least once. The first decrypted fragment
            // replaces it with its count from byte 1, so a reply in 3 fragments sets total to 3
            // and makes three slots.
            int total = 1;
            int received = 0;
            while (received < total) {
                byte[] buffer = new byte[4096];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                ServerlistResolver.clearUnresponsive(serverAddr);
                byte[] raw = Arrays.copyOf(buffer, packet.getLength());
                // Byte 1 of the raw packet is its message type. Any other type ends the loop with
                // whatever has been received so far.
                int type = raw.length > 1 ? raw[1] & 0xFF : -1;
                if (type != InviteRewardManager.REPLY_FINAL && type != InviteRewardManager.REPLY_MORE) {
                    Log.w("InviteRewardManager", "Unexpected msg_type=0x" + Integer.toHexString(type));
                    break;
                }
                byte[] plain = manager.decrypt(raw);
                // Plaintext layout: byte 0 is the index, byte 1 the total, bytes 10-11 the
                // big-endian payload length, and the payload starts at byte 12.
                if (plain == null || plain.length < 12) break;
                int idx = plain[0] & 0xFF;
                if (fragments == null) {
                    total = plain[1] & 0xFF;
                    fragments = new byte[total][];
                }
                // An index past the slots is dropped and not counted. A repeated index overwrites
                // its slot and is counted again.
                if (idx < fragments.length) {
                    fragments[idx] = plain;
                    received++;
                }
                // A final-type packet stops the read even while slots are empty, and the join
                // below then rejects the reply.
                if (type == InviteRewardManager.REPLY_FINAL) break;
            }
            // Code 1 means no fragment was stored. This check also ensures fragments is allocated
            // before the join.
            if (received == 0) {
                manager.postToMain(new FailureReportTask(callback, 1));
                return;
            }
            StringBuilder body = new StringBuilder();
            for (byte[] fragment : fragments) {
                // For example, bytes 0x01 0x2C give a length of 300, so the fragment must be at
                // least 312 bytes.
                int len = fragment == null ? -1 : ((fragment[10] & 0xFF) << 8) | (fragment[11] & 0xFF);
                // A missing or truncated fragment makes the reply unusable.
                if (len < 0 || fragment.length < 12 + len) {
                    manager.postToMain(new FailureReportTask(callback, 0));
                    return;
                }
                body.append(new String(fragment, 12, len, StandardCharsets.UTF_8));
            }
            String reply = body.toString();
            String error = null;
            try {
                JSONObject obj = new JSONObject(reply);
                // Text that is not valid JSON is not treated as an error and goes on as a success.
                if (obj.has("error")) error = obj.optString("error", "server error");
            } catch (Exception ignored) {
            }
            if (error != null) {
                final String message = error;
                manager.postToMain(() -> callback.onResult(message, reply, false));
                return;
            }
            // On success, DispatchRunnable kind 18 gets the whole reply text.
            manager.postToMain(new DispatchRunnable(18, callback, reply));
        } catch (SocketTimeoutException e) {
            // A timeout marks the resolved address as unresponsive, until a later received packet
            // clears it, and reports code 2.
            ServerlistResolver.markUnresponsive(serverAddr);
            manager.postToMain(new FailureReportTask(callback, 2));
        } catch (Exception e) {
            // Any other exception, including a failed resolve, goes to DispatchRunnable kind 19.
            manager.postToMain(new DispatchRunnable(19, callback, e));
        } finally {
            if (socket != null) socket.close();
        }
    }
}
