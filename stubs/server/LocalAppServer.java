/*
 * Stand-in for the app's own backend server, which can't be had here: a small working replacement
 * on 127.0.0.1 that speaks the app's encrypted UDP protocol (7 header bytes, 12-byte nonce,
 * AES-256-GCM through the app's app.crypto.AeadCipher, reply fragments) for the server list, the
 * admin notice, subscriptions and invite rewards, and answers the plain UDP port test. Its key and
 * ports come from the app's res/raw/default_app_config.json; it answers from its own data: the
 * server list and notice in stubs/server/server_list.json, subscription records (a request is
 * recorded as pending; nothing here approves one), and an invite code table whose history rows
 * take their state from those records and the claims.
 */
package server;

import android.content.Context;

import app.crypto.AeadCipher;
import app.prefs.ErrorListener;
import app.serverlist.InviteRewardManager;
import app.serverlist.SubscriptionManager;

import com.zuri.vpn.R;

import hyper.rex.vultravpn.ui.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LocalAppServer {
    // Data bytes per reply fragment; a reply datagram stays far below the app's 4096-byte buffer.
    public static final int CHUNK = 1024;
    // What a bound invite pays the inviter.
    public static final long INVITE_REWARD_MS = 3_600_000L;

    public final byte[] key;
    public final List<DatagramSocket> sockets = new ArrayList<>();
    public final SecureRandom random = new SecureRandom();

    // Own data. The list and notice come from the data file; tests may replace them.
    public volatile long listVersion;
    public volatile String listJson;
    public volatile long noticeId;
    public volatile String noticeHtml;
    // device id -> {status, payer_name, requested_expiry, config_id, expiry_date, reject_reason}.
    // The server only ever records "pending"; an approval or rejection is put here by test code.
    public final Map<String, JSONObject> subscriptions = new HashMap<>();
    // device id -> invite record; code -> device id
    public final Map<String, Invite> invites = new HashMap<>();
    public final Map<String, String> codes = new HashMap<>();

    public static final class Invite {
        public String code;
        public long pendingMs;
        public long lifetimeMs;
        public String boundTo;
        public long boundAt;
        // How many of the invitees (in order) a claim has paid out.
        public int claimedInvitees;
        public final List<String> invitees = new ArrayList<>();
    }

    public LocalAppServer(byte[] key) {
        this.key = key;
    }

    /**
     * Starts the server as the app's config resource describes it: the app's ports from
     * "serverlist_server", the port test on the first free server's ports; data from
     * stubs/server/server_list.json (or the file named by -Dstub.serverlist).
     */
    public static LocalAppServer start(Context context) throws Exception {
        JSONObject config;
        try (InputStream in = context.getResources().openRawResource(R.raw.default_app_config)) {
            config = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        JSONObject s = config.getJSONObject("serverlist_server");
        LocalAppServer server = new LocalAppServer(MainActivity.hexToBytes(s.getString("wrapperKeyHex")));
        server.load(new File(System.getProperty("stub.serverlist", "stubs/server/server_list.json")));
        server.listen(s.getInt("port"), s.optInt("numPorts", 1), false);
        JSONArray free = config.optJSONArray("free_server_list");
        if (free != null && free.length() > 0) {
            JSONObject entry = free.getJSONObject(0);
            server.listen(entry.optInt("base_port", 78), entry.optInt("num_ports", 1), true);
        }
        return server;
    }

    public synchronized void load(File dataFile) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        listVersion = data.getLong("version");
        listJson = data.getJSONObject("list").toString();
        JSONObject notice = data.optJSONObject("notice");
        noticeId = notice != null ? notice.optLong("id", 0) : 0;
        noticeHtml = notice != null ? notice.optString("html", "") : "";
    }

    // Opens one socket per port on 127.0.0.1; portTest selects the plain port-test protocol. When a
    // port is taken, the ports opened by this call are closed again and the BindException thrown.
    public void listen(int basePort, int count, boolean portTest) throws Exception {
        List<DatagramSocket> opened = new ArrayList<>();
        try {
            for (int i = 0; i < count; i++) {
                opened.add(new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), basePort + i)));
            }
        } catch (Exception e) {
            for (DatagramSocket s : opened) s.close();
            throw e;
        }
        for (DatagramSocket socket : opened) {
            synchronized (sockets) {
                sockets.add(socket);
            }
            Thread t = new Thread(() -> serve(socket, portTest), "LocalAppServer-" + socket.getLocalPort());
            t.setDaemon(true);
            t.start();
        }
    }

    // Listens on count free consecutive ports and returns the first, for tests that run beside
    // another instance.
    public int listenAnywhere(int count, boolean portTest) throws Exception {
        for (int attempt = 0; ; attempt++) {
            int base = 20000 + random.nextInt(30000);
            try {
                listen(base, count, portTest);
                return base;
            } catch (java.net.BindException e) {
                if (attempt >= 20) throw e;
            }
        }
    }

    public void stop() {
        synchronized (sockets) {
            for (DatagramSocket s : sockets) s.close();
            sockets.clear();
        }
    }

    public void serve(DatagramSocket socket, boolean portTest) {
        byte[] buf = new byte[4096];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                byte[] data = Arrays.copyOf(buf, p.getLength());
                if (portTest) answerPortTest(socket, data, p.getSocketAddress());
                else answer(socket, data, p.getSocketAddress());
            } catch (Exception e) {
                // A closed socket ends the loop; a bad request is dropped.
            }
        }
    }

    // Port test: 7F E3, MTU (2), count (4), 0 (4), session (4) -> count packets 7F E2, session, seq.
    public void answerPortTest(DatagramSocket socket, byte[] req, SocketAddress to) throws Exception {
        if (req.length < 16 || req[0] != (byte) 0x7F || req[1] != (byte) 0xE3) return;
        int count = ErrorListener.readInt(4, req);
        for (int seq = 0; seq < count && seq < 100000; seq++) {
            byte[] out = new byte[10];
            out[0] = (byte) 0x7F;
            out[1] = (byte) 0xE2;
            System.arraycopy(req, 12, out, 2, 4);
            ErrorListener.writeInt(out, 6, seq);
            socket.send(new DatagramPacket(out, out.length, to));
        }
    }

    public void answer(DatagramSocket socket, byte[] req, SocketAddress to) throws Exception {
        if (req.length < 35 || req[0] != 3) return;
        byte[] plain = AeadCipher.decrypt(key, Arrays.copyOfRange(req, 7, 19), Arrays.copyOfRange(req, 0, 7), Arrays.copyOfRange(req, 19, req.length));
        if (plain == null) return;
        int type = req[1] & 0xFF;
        switch (type) {
            case 0x0A:
                byte[] list;
                long version;
                synchronized (this) {
                    list = gzip(listJson.getBytes(StandardCharsets.UTF_8));
                    version = listVersion;
                }
                reply(socket, to, 0x0B, 0x0C, version, list);
                return;
            case 0x07: {
                long lastSeen = ByteBuffer.wrap(plain).getLong();
                long id;
                String html;
                synchronized (this) {
                    id = noticeId;
                    html = noticeHtml;
                }
                // No notice: id 0. The notice the app already holds: its id with no HTML.
                byte[] body = id == 0 || id == lastSeen ? new byte[0] : html.getBytes(StandardCharsets.UTF_8);
                reply(socket, to, 0x08, 0x09, id, body);
                return;
            }
            case SubscriptionManager.MSG_STATUS:
            case SubscriptionManager.MSG_REQUEST:
                reply(socket, to, 0x0F, 0x10, 0, subscription(type, new JSONObject(new String(plain, StandardCharsets.UTF_8))).toString().getBytes(StandardCharsets.UTF_8));
                return;
            case 17:
            case 18:
            case 21:
                reply(socket, to, InviteRewardManager.REPLY_FINAL, InviteRewardManager.REPLY_MORE, 0, invite(type, new JSONObject(new String(plain, StandardCharsets.UTF_8))).toString().getBytes(StandardCharsets.UTF_8));
                return;
            default:
        }
    }

    public synchronized JSONObject subscription(int type, JSONObject req) throws Exception {
        String device = req.optString("device_id", "");
        if (device.isEmpty()) return new JSONObject().put("error", "device_id required");
        JSONObject record = subscriptions.get(device);
        if (type == SubscriptionManager.MSG_REQUEST) {
            // A request is recorded as pending, whatever the device had before.
            record = new JSONObject().put("status", "pending")
                    .put("payer_name", req.optString("payer_name", ""))
                    .put("requested_expiry", req.optString("requested_expiry", ""));
            subscriptions.put(device, record);
        }
        if (record == null) return new JSONObject().put("status", "none");
        JSONObject out = new JSONObject().put("status", record.getString("status"));
        for (String k : new String[]{"config_id", "expiry_date", "reject_reason"}) {
            if (record.has(k)) out.put(k, record.getString(k));
        }
        return out;
    }

    public synchronized JSONObject invite(int type, JSONObject req) throws Exception {
        String device = req.optString("device_id", "");
        if (device.isEmpty()) return new JSONObject().put("error", "device_id required");
        Invite own = inviteOf(device);
        if (type == 17) {
            // Claim pays out what is pending.
            long claimed = own.pendingMs;
            own.lifetimeMs += claimed;
            own.pendingMs = 0;
            own.claimedInvitees = own.invitees.size();
            return new JSONObject().put("claimed_ms", claimed);
        }
        if (type == 21) {
            String code = req.optString("code", "");
            String inviter = codes.get(code);
            if (inviter == null) return new JSONObject().put("error", "unknown code");
            if (inviter.equals(device)) return new JSONObject().put("error", "own code");
            if (own.boundTo != null) return new JSONObject().put("error", "already bound");
            own.boundTo = code;
            own.boundAt = System.currentTimeMillis();
            Invite host = invites.get(inviter);
            host.invitees.add(device);
            host.pendingMs += INVITE_REWARD_MS;
            return new JSONObject().put("ok", true).put("code", code);
        }
        JSONArray rows = new JSONArray();
        for (int i = 0; i < own.invitees.size(); i++) {
            String invitee = own.invitees.get(i);
            Invite in = invites.get(invitee);
            // premium: the invitee's subscription is approved; active: its reward was claimed;
            // pending: its reward still waits in pending_ms.
            JSONObject sub = subscriptions.get(invitee);
            String state = sub != null && "approved".equals(sub.optString("status")) ? "premium"
                    : i < own.claimedInvitees ? "active" : "pending";
            rows.put(new JSONObject().put("invitee_label", "device " + invitee.substring(Math.max(0, invitee.length() - 4)))
                    .put("state", state).put("reward_ms_total", INVITE_REWARD_MS)
                    .put("bound_at", Instant.ofEpochMilli(in.boundAt).toString()));
        }
        return new JSONObject().put("code", own.code).put("pending_ms", own.pendingMs)
                .put("lifetime_granted_ms", own.lifetimeMs).put("success_invite_count", own.invitees.size())
                .put("bound_as_invitee", own.boundTo != null).put("invitees", rows);
    }

    // Every device gets its own code the first time it is seen.
    public Invite inviteOf(String device) {
        Invite inv = invites.get(device);
        if (inv == null) {
            inv = new Invite();
            String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
            do {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < 6; i++) sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
                inv.code = sb.toString();
            } while (codes.containsKey(inv.code));
            codes.put(inv.code, device);
            invites.put(device, inv);
        }
        return inv;
    }

    /**
     * Sends data in fragments: [index, total, value (8, big-endian), length (2), data]; every
     * fragment but the last has the "more" type, the last the "final" one.
     */
    public void reply(DatagramSocket socket, SocketAddress to, int finalType, int moreType, long value, byte[] data) throws Exception {
        int total = Math.max(1, (data.length + CHUNK - 1) / CHUNK);
        for (int i = 0; i < total; i++) {
            int off = i * CHUNK;
            int len = Math.min(CHUNK, data.length - off);
            byte[] plain = new byte[12 + len];
            plain[0] = (byte) i;
            plain[1] = (byte) total;
            for (int b = 0; b < 8; b++) plain[2 + b] = (byte) (value >>> (56 - 8 * b));
            plain[10] = (byte) (len >>> 8);
            plain[11] = (byte) len;
            System.arraycopy(data, off, plain, 12, len);
            sendSealed(socket, to, i == total - 1 ? finalType : moreType, plain);
        }
    }

    public void sendSealed(DatagramSocket socket, SocketAddress to, int type, byte[] plain) throws Exception {
        byte[] header = {3, (byte) type, 0, 0, 0, 0, 0};
        byte[] nonce = new byte[12];
        random.nextBytes(nonce);
        byte[] sealed = AeadCipher.encrypt(key, nonce, header, plain);
        byte[] packet = new byte[19 + sealed.length];
        System.arraycopy(header, 0, packet, 0, 7);
        System.arraycopy(nonce, 0, packet, 7, 12);
        System.arraycopy(sealed, 0, packet, 19, sealed.length);
        socket.send(new DatagramPacket(packet, packet.length, to));
    }

    public static byte[] gzip(byte[] data) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
            gz.write(data);
        }
        return bos.toByteArray();
    }
}
