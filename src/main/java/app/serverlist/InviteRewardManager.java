/*
 * Builds JSON invite requests, queues each as an InviteRequestTask on a single-thread executor,
 * and reports early failures to the callback on the main thread. configure must run first: it
 * stores the key, host and port range, passes the range to the PortHopper and creates the
 * executor, and until it sets configured, send answers with a failure report instead of queuing.
 * encrypt and decrypt frame packets as a 7-byte header, a 12-byte random nonce and the cipher
 * output, and the header is also handed to AeadCipher.
 */
package app.serverlist;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.concurrent.NamedThreadFactory;
import app.crypto.AeadCipher;
import app.dispatch.InviteResultCallback;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

public final class InviteRewardManager {
    // Request types 17 (claim), 18 (info) and 21 (bind) are answered with these reply types,
    // shared with the stub server: "final" ends the reply, "more" announces further fragments.
    public static final int REPLY_FINAL = 0x13;
    public static final int REPLY_MORE = 0x14;

    public final Context context;
    public final Handler mainHandler;
    public final SecureRandom random = new SecureRandom();
    public final InviteRetryAction retryAction = new InviteRetryAction(this);
    /**
     * Only configure sets this; encrypt and decrypt pass whatever it stored to AeadCipher.
     */
    public byte[] key;
    public String host;
    public String label;
    public int portBase;
    public int portCount;
    /**
     * True only after configure got a non-null key and a non-empty host; send checks it before it
     * touches the executor, which configure also creates.
     */
    public boolean configured;
    // The same flag under the name the invite screen reads.
    public boolean ready;
    public final app.serverlist.PortHopper portHopper;
    public ExecutorService executor;

    public InviteRewardManager(Context context) {
        this.context = context.getApplicationContext();
        this.mainHandler = new Handler(Looper.getMainLooper());
        // Seed 3 gives this hopper its own saved index and shifts its port choice. For example,
        // with base 5000 and 4 ports, starting from index 0, the first two packets go to 5003 and
        // the next two to 5000.
        this.portHopper = new app.serverlist.PortHopper(context, 3);
    }

    public final void bindInviteCode(String code, String deviceId, app.serverlist.ResultCallback callback) {
        JSONObject payload = new JSONObject();
        try {
            // Locale.ROOT keeps case mapping independent of the device language, so " ab12 " is
            // always sent as "AB12".
            payload.put("code", code.trim().toUpperCase(Locale.ROOT));
            payload.put("invitee_device_id", deviceId);
            payload.put("device_id", deviceId);
        } catch (Exception e) {
            postToMain(new FailureReportTask(callback, 3));
            return;
        }
        send(21, payload, callback);
    }

    public final byte[] encrypt(int msgType, byte[] jsonPayload) {
        byte[] nonce = new byte[12];
        random.nextBytes(nonce);
        // Only bytes 0 and 1 are set and the other five stay zero; decrypt rebuilds this header
        // from the first 7 bytes of a packet.
        byte[] header = new byte[7];
        header[0] = 0x03;
        header[1] = (byte) msgType;
        byte[] ciphertextAndTag = AeadCipher.encrypt(key, nonce, header, jsonPayload);
        // A null from the cipher is passed on to the caller as null instead of a packet.
        if (ciphertextAndTag == null) return null;
        byte[] packet = new byte[7 + 12 + ciphertextAndTag.length];
        System.arraycopy(header, 0, packet, 0, 7);
        System.arraycopy(nonce, 0, packet, 7, 12);
        System.arraycopy(ciphertextAndTag, 0, packet, 19, ciphertextAndTag.length);
        return packet;
    }

    public final void claimRewards(String deviceId, InviteResultCallback callback) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("device_id", deviceId);
        } catch (Exception e) {
            postToMain(new RequestTask(callback, 0));
            return;
        }
        send(17, payload, callback);
    }

    public final void configure(int portBase, int portCount, String host, byte[] key) {
        this.key = key;
        this.host = host;
        this.portBase = portBase;
        // A count of zero or less becomes 1; for example, configure(5000, 0, ...) hops over port
        // 5000 only.
        this.portCount = portCount > 0 ? portCount : 1;
        this.configured = key != null && !host.isEmpty();
        this.ready = this.configured;
        this.portHopper.setPorts(this.portBase, this.portCount);
        // A missing or shut-down executor is replaced, so calling configure again revives sending.
        if (executor == null || executor.isShutdown())
            executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(5));
    }

    public final byte[] decrypt(byte[] packet) {
        // 35 bytes is the smallest packet accepted: 7 header, 12 nonce and 16 bytes of cipher
        // output.
        if (packet.length < 7 + 12 + 16) return null;
        byte[] header = Arrays.copyOfRange(packet, 0, 7);
        byte[] nonce = Arrays.copyOfRange(packet, 7, 19);
        byte[] ciphertextAndTag = Arrays.copyOfRange(packet, 19, packet.length);
        return AeadCipher.decrypt(key, nonce, header, ciphertextAndTag);
    }

    public final void postToMain(Runnable runnable) {
        mainHandler.post(runnable);
    }

    // The names the invite screen uses for postToMain and send.
    public final void runOnMain(Runnable runnable) {
        postToMain(runnable);
    }

    public final void sendRequest(int msgType, JSONObject payload, app.serverlist.ResultCallback callback) {
        send(msgType, payload, callback);
    }

    public final void send(int msgType, JSONObject payload, app.serverlist.ResultCallback callback) {
        if (!configured) {
            Log.w("InviteRewardManager", "not configured");
            postToMain(new FailureReportTask(callback, 4));
            return;
        }

        // Serialization happens on the caller's thread; the single executor thread then runs
        // queued requests one after another.
        byte[] json = payload.toString().getBytes(StandardCharsets.UTF_8);
        try {
            executor.execute(new InviteRequestTask(this, msgType, json, callback));
        } catch (RejectedExecutionException e) {
            Log.w("InviteRewardManager", "executor terminated", e);
            // Rejection means the executor was shut down after configure; the caller still gets a
            // failure report on the main thread.
            postToMain(new FailureReportTask(callback, 5));
        }
    }
}
