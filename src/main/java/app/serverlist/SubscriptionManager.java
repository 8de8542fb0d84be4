/*
 * Sends an encrypted UDP request to a configured host and reassembles the encrypted, possibly
 * multi-chunk reply into a JSON string for a SubscriptionCallback. configure must run first: it
 * stores the key and host, sets the ports, creates the single-thread executor and sets the flags
 * that checkSubscription tests. checkSubscription builds the JSON request body and hands it to the
 * executor, while fetchSubscription does the blocking send and receive. buildRequest and
 * decryptResponse share one packet layout, and outcomes reach the callback as Runnables posted
 * through mainHandler.
 */
package app.serverlist;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

import app.ads.DispatchRunnable;
import app.concurrent.NamedThreadFactory;
import app.crypto.AeadCipher;

public final class SubscriptionManager {
    private static final String TAG = "SubscriptionManager";

    private static final int RECV_BUF_SIZE = 4096;
    private static final int RECV_TIMEOUT_MS = 12000;

    /**
     * Reply type read from header byte 1. A chunk of this type is stored and then ends the receive
     * loop at once.
     */
    private static final byte RESP_SUBSCRIPTION = 0x0f;

    /**
     * Reply type for a chunk that keeps the loop waiting until the announced number of chunks has
     * been stored.
     */
    private static final byte RESP_SUBSCRIPTION_HEARTBEAT = 0x10;

    // Request types, shared with the stub server: a status check and a subscription request.
    public static final int MSG_STATUS = 0x0D;
    public static final int MSG_REQUEST = 0x0E;

    /**
     * Bound to the main looper, so posted results run on the main thread whichever thread posts
     * them.
     */
    public final Handler mainHandler;
    public final PortHopper portHopper;
    /**
     * Source of the fresh 12-byte nonce drawn for every request.
     */
    public final SecureRandom random = new SecureRandom();
    /**
     * Used both to encrypt requests and to decrypt replies; while it is null, fetchSubscription
     * reports code 5 instead of sending.
     */
    public byte[] wrapperKey;
    public String serverHost;
    /**
     * Single-thread executor, so queued checks run one at a time in submission order.
     */
    public ExecutorService executor;
    /**
     * configure sets this flag; while it is false, checkSubscription reports code 2 without
     * building anything.
     */
    public boolean subscribed;
    // The same flag under the name the import screen reads.
    public boolean configured;

    public SubscriptionManager(Context context) {
        context.getApplicationContext();
        mainHandler = new Handler(Looper.getMainLooper());
        portHopper = new PortHopper(context, 2);
    }

    /**
     * May be called again: key, host and ports are replaced, but the executor is recreated only
     * when it is absent or shut down, so a live one keeps its queued work. A port count of zero or
     * below becomes 1; for example, (port, 0, host, key) configures a single port.
     */
    public final void configure(int serverPort, int serverPortCount, String serverHost, byte[] wrapperKey) {
        this.wrapperKey = wrapperKey;
        this.serverHost = serverHost;
        int portCount = serverPortCount > 0 ? serverPortCount : 1;
        subscribed = true;
        configured = true;
        portHopper.setPorts(serverPort, portCount);
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(9));
        }
    }

    /**
     * Builds {"device_id": ..., "compact": true} as UTF-8 and queues it. Failures before queueing
     * are posted with code 2 (not configured), 3 (JSON failed) or 4 (the executor rejected the
     * task, as after shutdown).
     */
    public final void checkSubscription(final String deviceId, final SubscriptionCallback callback) {
        if (!subscribed) {
            Log.w(TAG, "checkSubscriptionStatus: not configured");
            postToMain(new FetchFailure(callback, 2));
            return;
        }
        final byte[] profileJson;
        JSONObject profile = new JSONObject();
        try {
            profile.put("device_id", deviceId);
            profile.put("compact", true);
        } catch (Exception e) {
            postToMain(new FetchFailure(callback, 3));
            return;
        }
        profileJson = profile.toString().getBytes(StandardCharsets.UTF_8);
        try {
            executor.execute(new SubscriptionTask(25, this, profileJson, callback));
        } catch (RejectedExecutionException e) {
            Log.w(TAG, "checkSubscriptionStatus: executor terminated", e);
            postToMain(new FetchFailure(callback, 4));
        }
    }

    // Packet layout: 7-byte header (version, message type), 12-byte nonce, ciphertext.
    public final byte[] buildRequest(int msgType, byte[] payload) {
        // The 7-byte header is passed as associated data, so its type byte travels in the clear
        // but is authenticated. Bytes 2 to 6 stay zero. The method returns null when encryption
        // yields null, which fetchSubscription reports as code 3.
        byte[] nonce = new byte[12];
        random.nextBytes(nonce);
        byte[] header = new byte[7];
        header[0] = 3;
        header[1] = (byte) msgType;
        byte[] ciphertext = AeadCipher.encrypt(wrapperKey, nonce, header, payload);
        if (ciphertext == null) return null;
        // The size is 19 bytes plus the ciphertext; for example, a 40-byte ciphertext gives a
        // 59-byte packet.
        byte[] packet = new byte[7 + 12 + ciphertext.length];
        System.arraycopy(header, 0, packet, 0, 7);
        System.arraycopy(nonce, 0, packet, 7, 12);
        System.arraycopy(ciphertext, 0, packet, 19, ciphertext.length);
        return packet;
    }

    // Builds a printable preview of the bytes; the result is not used.
    public static void logPreview(byte[] data) {
        int max = Math.min(data.length, 200);
        StringBuilder sb = new StringBuilder(max);
        for (int i = 0; i < max; i++) {
            int b = data[i] & 0xFF;
            sb.append(b >= 0x20 ? (char) b : '.');
        }
        if (data.length > 200) {
            sb.append("... (").append(data.length).append(" bytes total)");
        }
    }

    // Builds a hex dump of the bytes; the result is not used.
    public static void hexDump(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xFF));
        }
    }

    public final byte[] decryptResponse(byte[] raw) {
        // Mirrors buildRequest's layout: bytes 0 to 6 are the associated data, 7 to 18 are the
        // nonce and the rest is ciphertext. Packets under 35 bytes (7 + 12 + 16) return null
        // without decrypting, and the caller treats any null as a failed decrypt.
        if (raw.length < 7 + 12 + 16) return null;
        byte[] aad = Arrays.copyOfRange(raw, 0, 7);
        byte[] nonce = Arrays.copyOfRange(raw, 7, 19);
        byte[] ciphertext = Arrays.copyOfRange(raw, 19, raw.length);
        return AeadCipher.decrypt(wrapperKey, nonce, aad, ciphertext);
    }

    /**
     * Blocks the calling thread on resolve, send and receive. Each path posts one runnable: code 5
     * for a missing host or key, 3 for an unbuildable request, 1 on timeout, 0 when no chunk was
     * stored, an error task or the assembled JSON otherwise, and DispatchRunnable 21 with the
     * exception for any other failure.
     */
    public final void fetchSubscription(int msgType, byte[] payload, SubscriptionCallback callback) {
        if (serverHost == null || wrapperKey == null) {
            Log.w(TAG, "Cannot fetch: serverHost=" + serverHost + " wrapperKey=" + (wrapperKey != null ? "present" : "null"));
            postToMain(new FetchFailure(callback, 5));
        } else {
            int port = portHopper.nextPort();
            DatagramSocket socket = null;
            InetAddress serverAddr = null;
            try {
                socket = new DatagramSocket();
                serverAddr = ServerlistResolver.resolve(serverHost);
                byte[] request = buildRequest(msgType, payload);
                if (request == null) {
                    Log.e(TAG, "Failed to build subscription request");
                    postToMain(new FetchFailure(callback, 3));
                    return;
                }
                socket.send(new DatagramPacket(request, request.length, serverAddr, port));
                // The 12-second limit applies to each receive, so every arriving chunk restarts
                // the wait.
                socket.setSoTimeout(RECV_TIMEOUT_MS);
                // totalChunks starts at 1 so the loop runs at least once; after that it holds the
                // count announced by the first decrypted chunk.
                int totalChunks = 1;
                int receivedCount = 0;
                byte[][] chunks = null;
                while (receivedCount < totalChunks) {
                    byte[] rawBuf = new byte[RECV_BUF_SIZE];
                    DatagramPacket packet = new DatagramPacket(rawBuf, rawBuf.length);
                    socket.receive(packet);
                    // Any packet clears the host's unresponsive mark, even one that is discarded
                    // next; a timeout sets the mark again in the catch below.
                    ServerlistResolver.clearUnresponsive(serverAddr);
                    byte[] raw = Arrays.copyOf(rawBuf, packet.getLength());
                    // A packet of one byte or less gets -1 and falls into the skip branch.
                    int respType = raw.length > 1 ? raw[1] & 0xFF : -1;
                    hexDump(raw);
                    logPreview(raw);
                    if (respType == RESP_SUBSCRIPTION || respType == RESP_SUBSCRIPTION_HEARTBEAT) {
                        byte[] plaintext = decryptResponse(raw);
                        // Fewer than 12 plaintext bytes cannot hold the chunk header. Breaking
                        // here keeps the chunks already stored, and these are still assembled
                        // below.
                        if (plaintext == null || plaintext.length < 12) {
                            Log.e(TAG, "Decrypt failed or payload too short (plaintext=" + (plaintext != null ? plaintext.length : "null") + ")");
                            break;
                        }
                        hexDump(plaintext);
                        logPreview(plaintext);
                        // Chunk header: index, total count; payload length at bytes 10-11, payload from byte 12.
                        int chunkIndex = plaintext[0] & 0xFF;
                        int chunkTotal = plaintext[1] & 0xFF;
                        // Only the first stored chunk sizes the array, and later totals are
                        // ignored. A total of 0 gives an empty array: nothing is stored, the loop
                        // exits and code 0 is posted.
                        if (chunks == null) {
                            chunks = new byte[chunkTotal][];
                            totalChunks = chunkTotal;
                        }
                        // An index beyond the array is dropped without counting. A repeated index
                        // overwrites its slot and still counts, so the loop can end with an empty
                        // slot, which assembly skips.
                        if (chunkIndex < chunks.length) {
                            chunks[chunkIndex] = plaintext;
                            receivedCount++;
                        }
                        // With a total of 3, heartbeat chunks 0 and 1 keep the loop going, and a
                        // subscription chunk ends it whether or not all three have arrived.
                        if (respType == RESP_SUBSCRIPTION) break;
                    } else {
                        Log.w(TAG, "Unexpected msg_type=0x" + Integer.toHexString(respType) + ", skip");
                        break;
                    }
                }
                // Joins chunks in index order, not arrival order, appending each chunk's declared
                // payload.
                if (receivedCount > 0) {
                    StringBuilder subJson = new StringBuilder();
                    for (byte[] chunk : chunks) {
                        if (chunk != null && chunk.length >= 12) {
                            // Big-endian length from bytes 10 and 11; for example, 0x01 and 0x2C
                            // give 300 bytes read from offset 12. A zero length, or a chunk
                            // shorter than 12 plus that length, adds nothing.
                            int chunkPayloadLen = ((chunk[10] & 0xFF) << 8) | (chunk[11] & 0xFF);
                            if (chunkPayloadLen > 0 && chunk.length >= 12 + chunkPayloadLen)
                                subJson.append(new String(chunk, 12, chunkPayloadLen, StandardCharsets.UTF_8));
                        }
                    }
                    String jsonResult = subJson.toString();
                    String serverError = null;
                    try {
                        // Text that does not parse as a JSON object is passed on as a success.
                        // Only a parsed object with an "error" key is routed as a server error.
                        var err = new JSONObject(jsonResult);
                        if (err.has("error")) {
                            serverError = err.optString("error", "server error");
                        }
                    } catch (Exception e) {
                    }
                    if (serverError != null) {
                        Log.w(TAG, "Subscription server error: " + serverError);
                        // Posts the error text together with the whole reply string.
                        postToMain(new SubscriptionTask(23, callback, serverError, jsonResult));
                        return;
                    }
                    postToMain(new DispatchRunnable(20, callback, jsonResult));
                } else {
                    postToMain(new FetchFailure(callback, 0));
                }
            } catch (SocketTimeoutException e) {
                // The timeout can come from any receive, even after heartbeat chunks were stored;
                // those chunks are then dropped and only code 1 is posted.
                ServerlistResolver.markUnresponsive(serverAddr);
                Log.w(TAG, "Subscription request timed out");
                postToMain(new FetchFailure(callback, 1));
            } catch (Exception e) {
                Log.e(TAG, "Subscription fetch error: " + e.getMessage());
                postToMain(new DispatchRunnable(21, callback, e));
            } finally {
                // Runs on every path, including the early return for an unbuildable request.
                if (socket != null) socket.close();
            }
        }
    }

    public final void postToMain(Runnable r) {
        mainHandler.post(r);
    }

    // The name the import screen uses for postToMain.
    public final void postResult(Runnable r) {
        postToMain(r);
    }
}
