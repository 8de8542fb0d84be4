/*
 * Keeps the server list current. requestUpdate throttles fetches and queues a RequestTask on a
 * single-thread executor; that task sends the packet from buildRequest and opens replies with
 * decryptResponse. applyFragments then reassembles and gunzips them, imports the JSON into
 * ServerRepository, saves the version and JSON in shared preferences, and notifies the listener on
 * the main thread. host, key and enabled are not set in this class and must be in place before
 * requestUpdate queues work.
 */
package app.serverlist;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import app.concurrent.NamedThreadFactory;
import app.crypto.AeadCipher;
import app.dispatch.ConfigUpdateCallback;
import app.prefs.ServerRepository;

public final class ServerListManager {

    public final Context context;
    public final SharedPreferences prefs;
    public final Handler mainHandler;
    public final SecureRandom random = new SecureRandom();
    /**
     * Seed 0 keeps its saved index apart from the invite manager's seed-3 hopper.
     */
    public final app.serverlist.PortHopper portHopper;

    public ExecutorService executor;
    public ConfigUpdateCallback listener;
    public String host;
    public byte[] key;
    public boolean enabled;

    /**
     * RequestTask sets this after a fetch that stored at least one fragment; it holds back normal
     * requests for 30 minutes.
     */
    public long lastFetchTime = 0;
    /**
     * Time of the last immediate request that passed the throttle.
     */
    public long lastForcedTime = 0;

    public ServerListManager(Context context) {
        this.context = context.getApplicationContext();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.prefs = context.getSharedPreferences("server_list_update_prefs", Context.MODE_PRIVATE);
        this.portHopper = new app.serverlist.PortHopper(context, 0);
    }

    // Joins the fragment payloads (12-byte header, payload length in bytes 10-11),
    // gunzips them and stores the list when its version differs from the saved one.
    public final void applyFragments(byte[][] fragments, int total) {
        ByteArrayOutputStream payloadStream = new ByteArrayOutputStream();
        long version = 0;

        for (int i = 0; i < total; i++) {
            byte[] fragment = fragments[i];
            // One missing or short slot drops the whole fetch, so a partial set never reaches the
            // repository.
            if (fragment == null || fragment.length < 12) {
                Log.w("ServerListManager", "Missing/short fragment " + i);
                return;
            }
            // Only fragment 0 supplies the version.
            if (i == 0) version = AeadCipher.readVersion(fragment);

            // Big-endian length: bytes 0x01 0x2C give 300 payload bytes from offset 12, and any
            // bytes after 12+300 are ignored.
            int chunkLen = ((fragment[10] & 0xFF) << 8) | (fragment[11] & 0xFF);
            // An empty fragment adds nothing but does not end the loop.
            if (chunkLen == 0) continue;
            if (fragment.length < 12 + chunkLen) {
                Log.w("ServerListManager", "Fragment " + i + " truncated");
                return;
            }
            payloadStream.write(fragment, 12, chunkLen);
        }

        byte[] gziped = payloadStream.toByteArray();
        // With no payload bytes at all, nothing is gunzipped, stored or announced.
        if (gziped.length == 0) return;

        String jsonContent;
        try {
            GZIPInputStream gzipIn = new GZIPInputStream(new ByteArrayInputStream(gziped));
            ByteArrayOutputStream jsonBuf = new ByteArrayOutputStream();
            byte[] tmp = new byte[4096];
            int n;
            while ((n = gzipIn.read(tmp)) != -1) {
                jsonBuf.write(tmp, 0, n);
            }
            gzipIn.close();
            jsonContent = jsonBuf.toString(StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            Log.e("ServerListManager", "Gunzip failed: " + e.getMessage());
            return;
        }

        long lastVer = prefs.getLong("last_list_ver", 0);

        ServerRepository repo = new ServerRepository(context);

        // Version 0 never counts as a match, so an unversioned list is imported every time; a
        // matching version still notifies the listener with the same JSON.
        if (version > 0 && version == lastVer) {
            // Same version - no need to re-import, just notify listener
            if (listener != null) {
                mainHandler.post(new ListenerNotifier(this, jsonContent, 0));
            }
        } else {
            // New version - import and save
            if (repo.importServerJson(jsonContent)) {
                prefs.edit()
                        .putLong("last_list_ver", version)
                        .putString("last_server_list_json", jsonContent)
                        .apply();
                if (listener != null) {
                    mainHandler.post(new ListenerNotifier(this, jsonContent, 1));
                }
            } else {
                Log.e("ServerListManager", "Failed to parse server list JSON — keeping existing list");
            }
        }
    }

    public final byte[] buildRequest() {
        byte[] iv = new byte[12];
        random.nextBytes(iv);
        byte[] header = new byte[7];
        header[0] = 0x03;
        header[1] = 0x0A;
        // Every request carries this fixed four-byte body under type 0x0A; RequestTask accepts
        // only 0x0B and 0x0C in reply.
        byte[] body = new byte[]{0x00, 0x00, 0x00, 0x03};
        byte[] encrypted = AeadCipher.encrypt(key, iv, header, body);
        if (encrypted == null) return null;
        byte[] packet = new byte[7 + 12 + encrypted.length];
        System.arraycopy(header, 0, packet, 0, 7);
        System.arraycopy(iv, 0, packet, 7, 12);
        System.arraycopy(encrypted, 0, packet, 19, encrypted.length);
        return packet;
    }

    public final byte[] decryptResponse(byte[] data) {
        // Uses the same 7+12 framing as buildRequest; under 35 bytes there is no room for the
        // header, nonce and 16 trailing bytes.
        if (data.length < 7 + 12 + 16) return null;
        byte[] h = Arrays.copyOfRange(data, 0, 7);
        byte[] iv = Arrays.copyOfRange(data, 7, 19);
        byte[] ciphertext = Arrays.copyOfRange(data, 19, data.length);
        return AeadCipher.decrypt(key, iv, h, ciphertext);
    }

    public final boolean requestUpdate(boolean immediate) {
        if (!enabled) return false;
        long now = System.currentTimeMillis();
        // With lastFetchTime at 0, the first normal request passes; after a stored fetch, the next
        // normal one passes only 1,800,000 ms later.
        if (!immediate && (now - lastFetchTime < 1800000L)) return false;
        // Immediate requests ignore lastFetchTime but get at most one per 10,000 ms;
        // lastForcedTime moves only when one passes.
        if (immediate && (now - lastForcedTime < 10000L)) return false;
        if (immediate) lastForcedTime = now;
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(6));
        }
        // true means only that the fetch was queued, not that it succeeded.
        executor.execute(new RequestTask(this, 1));
        return true;
    }
}
