/*
 * Runnable with three jobs chosen by kind: 0 polls the notice server over UDP on the scheduler
 * thread, 1 clears the shown notice, and 2, set by the long constructor, asks MainActivity to
 * refresh. AdminNoticeManager.assembleFragments posts kinds 1 and 2 to the main handler. A poll
 * sends one request, gathers the decrypted reply fragments into an array indexed by fragment
 * number and passes them to assembleFragments.
 */
package app.serverlist;

import android.util.Log;
import android.view.View;

import hyper.rex.vultravpn.ui.MainActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Objects;

public final class NoticeTask implements Runnable {
    public final int kind;
    public final AdminNoticeManager manager;

    public NoticeTask(AdminNoticeManager manager, int kind) {
        this.kind = kind;
        this.manager = manager;
    }

    /**
     * Each receive waits up to 5 seconds; a timeout marks the resolved address unresponsive and
     * any received packet clears that mark. The progress bar appears only when a refresh was
     * requested and is hidden in finally, whatever the outcome.
     */
    private final void poll() {
        if (this.manager.host == null || this.manager.key == null) {
            return;
        }
        this.manager.prefs.getLong("last_notice_id", 0L);
        int port = this.manager.portHopper.nextPort();
        boolean refreshRequested = this.manager.refreshRequested;
        // Cleared at once, so only the first poll after the flag is set shows the progress bar.
        this.manager.refreshRequested = false;
        if (refreshRequested) {
            this.manager.scheduleFetch(true);
        }
        byte[][] fragments = null;
        InetAddress address = null;
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            address = ServerlistResolver.resolve(this.manager.host);
            byte[] request = this.manager.buildRequest();
            if (request == null || request.length == 0) {
                Log.e("AdminNoticeManager", "Failed to build request packet");
                return;
            }
            socket.send(new DatagramPacket(request, request.length, address, port));
            socket.setSoTimeout(5000);
            int received = 0;
            // expected starts at 1 and becomes the total from the first decrypted fragment. With
            // total 3, fragments 0, 1 and 2 are needed, each of type 9 until a type-8 packet ends
            // the loop. A total of 0 ends the loop with nothing to assemble.
            int expected = 1;
            while (received < expected) {
                byte[] buffer = new byte[4096];
                DatagramPacket packet = new DatagramPacket(buffer, 4096);
                socket.receive(packet);
                ServerlistResolver.clearUnresponsive(address);
                byte[] data = Arrays.copyOf(buffer, packet.getLength());
                int length = data.length;
                Objects.toString(packet.getAddress());
                int msgType;
                if (data.length > 1) {
                    // Byte 1 of the clear header is the message type; a packet of one byte or less
                    // gets -1 and is rejected.
                    msgType = data[1] & 255;
                } else {
                    msgType = -1;
                }
                if (msgType != 8 && msgType != 9) {
                    Log.w("AdminNoticeManager", "Unexpected msg type 0x" + Integer.toHexString(msgType) + ", skip");
                    // Stopping on a bad packet still passes on the fragments gathered so far;
                    // assembleFragments drops the notice if any is missing.
                    break;
                }
                byte[] payload = this.manager.decryptResponse(data);
                if (payload == null || payload.length < 12) {
                    Log.e("AdminNoticeManager", "Decrypt failed or payload too short");
                    break;
                }
                Integer.toHexString(msgType);
                int index = payload[0] & 255;
                int total = payload[1] & 255;
                if (fragments == null) {
                    fragments = new byte[total][];
                    expected = total;
                }
                // Indexes past the announced total are ignored.
                if (index < fragments.length) {
                    fragments[index] = payload;
                    received++;
                }
                // Type 8 marks the last fragment
                if (msgType == 8) {
                    break;
                }
            }
            if (fragments != null && received > 0) {
                this.manager.assembleFragments(fragments, expected);
            }
        } catch (SocketTimeoutException e) {
            ServerlistResolver.markUnresponsive(address);
            Log.w("AdminNoticeManager", "Admin notice request timed out after 5000ms");
        } catch (Exception e) {
            Log.e("AdminNoticeManager", "Admin notice request error: " + e.getMessage());
        } finally {
            if (refreshRequested) {
                this.manager.scheduleFetch(false);
            }
            if (socket != null) {
                socket.close();
            }
        }
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                poll();
                return;
            case 1:
                if (this.manager.loadingView != null) {
                    this.manager.loadingView.setVisibility(View.GONE);
                }
                if (this.manager.webView != null) {
                    try {
                        this.manager.webView.loadDataWithBaseURL(null, "", "text/html", "UTF-8", null);
                    } catch (Throwable ignored) {
                    }
                }
                if (this.manager.textView != null) {
                    this.manager.textView.setText("");
                    return;
                }
                return;
            default: {
                // Refreshes MainActivity only if 30 seconds have passed since its last refresh, so
                // notices that arrive close together trigger one refresh.
                long currentTimeMillis = System.currentTimeMillis();
                MainActivity activity = this.manager.callback.host;
                if (currentTimeMillis - MainActivity.getLastRefreshTime(activity) >= 30000L) {
                    MainActivity.triggerRefresh(activity);
                }
                return;
            }
        }
    }

    public NoticeTask(AdminNoticeManager manager, long noticeId) {
        this.kind = 2;
        this.manager = manager;
    }
}
