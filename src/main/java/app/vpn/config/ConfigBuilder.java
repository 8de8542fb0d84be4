/*
 * Turns a stored proxy share link into JSON for a v2ray-style core and drives that core through
 * reflection, since its classes are only looked up by name. getSelectedConfig picks the stored
 * entry, and toCoreConfig sends it by scheme to the vless, vmess or trojan parser. Each parser
 * wraps one proxy outbound in the same inbounds, direct and block outbounds, and routing rules.
 * initCoreEnv prepares the native library once per instance, newCoreController builds a controller
 * with a proxied callback, startCoreLoop starts it with config text and a descriptor, and
 * isCoreRunning polls it. The instance fields keep that engine state between calls.
 */
package app.vpn.config;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import app.prefs.ConfigEntry;
import app.prefs.ConfigStore;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigBuilder {

    public int fd;
    public String config;
    public boolean initialized;
    /**
     * Held as Object because the controller class is reached only by reflection, as returned by
     * newCoreController.
     */
    public Object controller;
    // The engine state WrapperVPNService reports: 1 running, 2 no config, 3 core missing, 4 config
    // invalid, 5 start failed; detail says why.
    public int status;
    public String detail;

    /**
     * Synchronized together with the initialized flag so repeated or concurrent calls set up the
     * core once. The flag is set only after the final invoke returns, so a call that throws leaves
     * it false and a later call tries again.
     */
    public final synchronized void initCoreEnv(Context context) throws ClassNotFoundException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        if (initialized) return;
        Class<?> seqClass = Class.forName("go.Seq");
        Method setContext = seqClass.getMethod("setContext", Context.class);
        // The Android context is handed to go.Seq before any libv2ray method is looked up or
        // invoked.
        setContext.invoke(null, context);
        Class<?> libClass = Class.forName("libv2ray.Libv2ray");
        String base = context.getFilesDir().getAbsolutePath();
        String seedStr = "";
        try {
            // Any failure reading ANDROID_ID is swallowed and leaves the empty seed, and a null
            // result becomes empty on the next check.
            seedStr = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable ignored) {}
        if (seedStr == null) seedStr = "";
        // 32-byte key from the ANDROID_ID bytes, zero-padded or cut
        byte[] keyBytes = seedStr.getBytes(StandardCharsets.UTF_8);
        byte[] key = new byte[32];
        // Math.min bounds the copy both ways: a 16-byte seed fills key[0..15], and a 40-byte seed
        // keeps only its first 32 bytes.
        System.arraycopy(keyBytes, 0, key, 0, Math.min(keyBytes.length, key.length));
        // 32 bytes give 43 URL-safe Base64 characters with no '=' padding and no line break.
        String key32 = Base64.encodeToString(key, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        // Found by name and parameter count; it receives the app files directory and the encoded
        // key.
        Method initCoreEnv = findMethod(2, libClass, "initCoreEnv");
        if (initCoreEnv == null) throw new NoSuchMethodException("Libv2ray.initCoreEnv");
        initCoreEnv.invoke(null, base, key32);
        initialized = true;
    }

    /**
     * Scans getMethods, which covers public and inherited public methods, and returns the first
     * one matching name and arity, or null. When two overloads share an arity, which one wins
     * depends on the array order getMethods returns.
     */
    public static Method findMethod(int paramCount, Class<?> cls, String name) {
        for (Method method : cls.getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == paramCount) {
                return method;
            }
        }
        return null;
    }

    public static Object newCoreController() throws ClassNotFoundException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        Class<?> libClass = Class.forName("libv2ray.Libv2ray");
        Class<?> cbClass = Class.forName("libv2ray.CoreCallbackHandler");
        Method newCoreController = findMethod(1, libClass, "newCoreController");
        if (newCoreController == null) throw new NoSuchMethodException("Libv2ray.newCoreController");
        // The callback interface is implemented by a dynamic proxy that forwards every call to a
        // CoreCallbackProxy handler.
        Object cb = Proxy.newProxyInstance(cbClass.getClassLoader(), new Class<?>[] { cbClass }, new CoreCallbackProxy());
        return newCoreController.invoke(null, cb);
    }

    public static void startCoreLoop(String config, int fd, Object controller) throws IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        // The lookup runs on the controller's runtime class, so startLoop must be public there or
        // inherited as public.
        Method startLoop = findMethod(2, controller.getClass(), "startLoop");
        if (startLoop == null) throw new NoSuchMethodException("CoreController.startLoop");
        // The second parameter is passed as int or long, whichever startLoop declares
        Class<?>[] types = startLoop.getParameterTypes();
        Class<?> fdType = types[1];
        // An fd of 42 is passed as Integer 42 when startLoop declares int and as Long 42L when it
        // declares long.
        if (fdType == Integer.TYPE || fdType == Integer.class) startLoop.invoke(controller, config, fd);
        else if (fdType == Long.TYPE || fdType == Long.class) startLoop.invoke(controller, config, (long) fd);
        else startLoop.invoke(controller, config, 0);
    }

    public static boolean isCoreRunning(Object controller) {
        // Tries the getter methods first, then the public fields; assumes running if nothing answers
        try {
            Class<?> cls = controller.getClass();
            Method getter = findMethod(0, cls, "isRunning");
            if (getter == null) getter = findMethod(0, cls, "getIsRunning");
            if (getter != null) {
                Object result = getter.invoke(controller);
                if (result instanceof Boolean) return (Boolean) result;
            }
        } catch (Throwable ignored) {
            // An exception from the getter lookup or call counts as running, and the field checks
            // below are then skipped. A getter that returns a non-Boolean instead falls through to
            // them.
            return true;
        }
        try {
            // getField finds only public fields, and each attempt swallows its own failure before
            // the next spelling is tried.
            Field field = controller.getClass().getField("IsRunning");
            Object value = field.get(controller);
            if (value instanceof Boolean) return (Boolean) value;
        } catch (Throwable ignored) {}
        try {
            Field field = controller.getClass().getField("isRunning");
            Object value = field.get(controller);
            if (value instanceof Boolean) return (Boolean) value;
        } catch (Throwable ignored) {}
        return true;
    }

    public static String getSelectedConfig(Context context) {
        // Embedded entries come first and saved ones follow, so selected_index counts across both
        // lists in that order. With 2 embedded and 3 saved, index 3 picks the second saved entry.
        ConfigStore store = new ConfigStore(context);
        List<ConfigEntry> all = new ArrayList<>(store.loadEmbeddedList());
        all.addAll(store.loadConfigList());
        if (all.isEmpty()) return null;
        int sel = store.prefs.getInt("selected_index", -1);
        // A missing index (-1) or one past the end falls back to the first entry: index 7 with 5
        // entries yields entry 0.
        if (sel < 0 || sel >= all.size()) sel = 0;
        ConfigEntry e = all.get(sel);
        // Returns the stored link text as is; conversion into core JSON happens separately in
        // toCoreConfig.
        return e == null ? null : e.config;
    }

    /**
     * Builds a SOCKS inbound on loopback port 10808 with no auth, UDP on and http/tls sniffing,
     * plus a tun inbound named xray0 with MTU 1500. The routing rules below match only the tun
     * tag.
     */
    public static JSONArray buildInboundConfig() throws JSONException {
        JSONArray inbounds = new JSONArray();
        JSONObject socksInbound = new JSONObject()
                .put("tag", "socks")
                .put("listen", "127.0.0.1")
                .put("port", 10808)
                .put("protocol", "socks")
                .put("settings", new JSONObject()
                        .put("auth", "noauth")
                        .put("udp", true)
                        .put("userLevel", 8))
                .put("sniffing", new JSONObject()
                        .put("enabled", true)
                        .put("destOverride", new JSONArray().put("http").put("tls")));
        inbounds.put(socksInbound);
        JSONObject tunInbound = new JSONObject()
                .put("tag", "tun")
                .put("port", 0)
                .put("protocol", "tun")
                .put("settings", new JSONObject()
                        .put("name", "xray0")
                        .put("MTU", 1500)
                        .put("userLevel", 8));
        inbounds.put(tunInbound);
        return inbounds;
    }

    public static JSONObject buildRoutingConfig() throws JSONException {
        // Rules are listed in order: UDP to port 53 from tun goes to the direct outbound, and all
        // other tun traffic goes to the proxy outbound.
        JSONArray rules = new JSONArray();
        JSONObject dnsRule = new JSONObject()
                .put("type", "field")
                .put("inboundTag", new JSONArray().put("tun"))
                .put("network", "udp")
                .put("port", "53")
                .put("outboundTag", "direct");
        rules.put(dnsRule);
        JSONObject catchAllRule = new JSONObject()
                .put("type", "field")
                .put("inboundTag", new JSONArray().put("tun"))
                .put("outboundTag", "proxy");
        rules.put(catchAllRule);
        return new JSONObject()
                .put("domainStrategy", "IPIfNonMatch")
                .put("rules", rules);
    }

    public static String toCoreConfig(String link) {
        if (link.startsWith("{")) return link;
        if (link.regionMatches(true, 0, "vless://", 0, 8)) {
            try { return parseVlessUrl(link); } catch (Exception ignored) { return null; }
        }
        if (link.regionMatches(true, 0, "vmess://", 0, 8)) {
            try { return parseVmessUrl(link); } catch (Exception ignored) { return null; }
        }
        if (link.regionMatches(true, 0, "trojan://", 0, 9)) {
            try { return parseTrojanUrl(link); } catch (Exception ignored) { return null; }
        }
        return null;
    }

    public static String parseVmessUrl(String link) throws JSONException {
        String b64 = link.substring("vmess://".length()).trim();
        if (b64.isEmpty()) throw new IllegalArgumentException("empty vmess");
        b64 = b64.trim();
        // Pads to a multiple of four with '=': a length of 10 gives mod 2, so the loop runs for i
        // = 2 and 3 and appends two characters, making 12.
        int mod = b64.length() % 4;
        if (mod != 0) {
            StringBuilder sb = new StringBuilder(b64);
            for (int i = mod; i < 4; i++) {
                sb.append('=');
            }
            b64 = sb.toString();
        }
        byte[] decoded;
        try {
            // The URL-safe alphabet is tried first; if that decode throws, the standard alphabet
            // is tried on the same text.
            decoded = Base64.decode(b64, Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (Exception ignored) {
            decoded = Base64.decode(b64, Base64.DEFAULT);
        }
        String json = new String(decoded, StandardCharsets.UTF_8);
        JSONObject node = new JSONObject(json);
        String address = node.optString("add", "").trim();
        String portStr = node.optString("port", "0").trim();
        // The port is parsed strictly, so a non-numeric value throws and toCoreConfig returns
        // null, while a bad aid below falls back to 0.
        int port = Integer.parseInt(portStr);
        String id = node.optString("id", "").trim();
        String aidStr = node.optString("aid", "0");
        int aid;
        try { aid = Integer.parseInt((aidStr == null ? "" : aidStr.trim())); } catch (Exception ignored) { aid = 0; }
        String net = valueOrDefault(node.optString("net", ""), "tcp");
        String type = valueOrDefault(node.optString("type", ""), "none");
        String path = valueOrDefault(node.optString("path", ""), "/");
        String hostHeader = valueOrDefault(node.optString("host", ""), "");
        String tlsMode = valueOrDefault(node.optString("tls", ""), "");
        // When no sni is given, it defaults to the host header value.
        String sni = valueOrDefault(node.optString("sni", ""), hostHeader);
        // A missing port keeps the default "0" and fails here, as do a blank address or blank id.
        if (address.isEmpty() || port <= 0 || id.isEmpty()) {
            throw new IllegalArgumentException("invalid vmess fields");
        }
        JSONObject root = new JSONObject();
        root.put("log", new JSONObject().put("loglevel", "warning"));
        root.put("inbounds", buildInboundConfig());
        JSONObject user = new JSONObject()
                .put("id", id)
                .put("alterId", aid)
                .put("security", "auto");
        JSONObject vServer = new JSONObject()
                .put("address", address)
                .put("port", port)
                .put("users", new JSONArray().put(user));
        JSONObject proxy = new JSONObject()
                .put("tag", "proxy")
                .put("protocol", "vmess")
                .put("settings", new JSONObject().put("vnext", new JSONArray().put(vServer)));
        JSONObject stream = new JSONObject().put("network", net);
        if ("ws".equalsIgnoreCase(net)) {
            JSONObject ws = new JSONObject().put("path", path);
            if (!hostHeader.isEmpty()) ws.put("headers", new JSONObject().put("Host", hostHeader));
            stream.put("wsSettings", ws);
        } else if ("grpc".equalsIgnoreCase(net)) {
            // The gRPC service name is the path without a leading slash: "/svc" becomes "svc", and
            // the default "/" becomes "".
            JSONObject grpc = new JSONObject().put("serviceName", path.startsWith("/") ? path.substring(1) : path);
            stream.put("grpcSettings", grpc);
        } else if ("tcp".equalsIgnoreCase(net)) {
            JSONObject tcp = new JSONObject().put("header", new JSONObject().put("type", type));
            stream.put("tcpSettings", tcp);
        }
        // Only a tls field equal to "tls", ignoring case, enables TLS; every other value writes
        // security none.
        if ("tls".equalsIgnoreCase(tlsMode)) {
            stream.put("security", "tls");
            JSONObject tls = new JSONObject().put("allowInsecure", false);
            if (!sni.isEmpty()) tls.put("serverName", sni);
            stream.put("tlsSettings", tls);
        } else {
            stream.put("security", "none");
        }
        proxy.put("streamSettings", stream);
        JSONArray outbounds = new JSONArray();
        outbounds.put(proxy);
        // Direct is the outbound the DNS rule in buildRoutingConfig names.
        outbounds.put(new JSONObject().put("tag", "direct").put("protocol", "freedom").put("settings", new JSONObject()));
        outbounds.put(new JSONObject().put("tag", "block").put("protocol", "blackhole").put("settings", new JSONObject()));
        root.put("outbounds", outbounds);
        root.put("routing", buildRoutingConfig());
        return root.toString();
    }

    public static String parseVlessUrl(String link) throws JSONException {
        // URI.create throws on a malformed link, which toCoreConfig turns into null. getPort
        // returns -1 when no port is given, so such links fail the check below. The raw query is
        // kept encoded so parseQuery can decode each key and value itself.
        URI uri = URI.create(link);
        String id = uri.getUserInfo();
        String address = uri.getHost();
        int port = uri.getPort();
        if (id == null || id.isEmpty() || address == null || address.isEmpty() || port <= 0) {
            throw new IllegalArgumentException("invalid vless url");
        }
        Map<String, String> q = parseQuery(uri.getRawQuery());
        String net = valueOrDefault(q.get("type"), "tcp");
        String tlsMode = valueOrDefault(q.get("security"), "none");
        String wsHost = valueOrDefault(q.get("host"), "");
        String sni = valueOrDefault(q.get("sni"), wsHost);
        String flow = valueOrDefault(q.get("flow"), "");
        String path = valueOrDefault(q.get("path"), "/");
        String fp = valueOrDefault(q.get("fp"), "chrome");
        String alpn = valueOrDefault(q.get("alpn"), "");
        String pbk = valueOrDefault(q.get("pbk"), "");
        String sid = valueOrDefault(q.get("sid"), "");
        // spx is read first and spiderX is used only when spx is absent or blank.
        String spx = valueOrDefault(q.get("spx"), valueOrDefault(q.get("spiderX"), ""));
        String serviceName = valueOrDefault(q.get("serviceName"), "");
        String authority = valueOrDefault(q.get("authority"), "");
        String realAddress = address;
        // For ws links whose address ends in .googleapis.com and which carry a host parameter, the
        // vnext address becomes that host value, while the Host header below still uses it too.
        if ("ws".equalsIgnoreCase(net) && !wsHost.isEmpty() && address.toLowerCase().endsWith(".googleapis.com")) {
            realAddress = wsHost;
        }
        JSONObject root = new JSONObject();
        root.put("log", new JSONObject().put("loglevel", "warning"));
        root.put("inbounds", buildInboundConfig());
        JSONObject user = new JSONObject().put("id", id).put("encryption", "none");
        if (!flow.isEmpty()) user.put("flow", flow);
        JSONObject vServer = new JSONObject()
                .put("address", realAddress)
                .put("port", port)
                .put("users", new JSONArray().put(user));
        JSONObject proxy = new JSONObject()
                .put("tag", "proxy")
                .put("protocol", "vless")
                .put("settings", new JSONObject().put("vnext", new JSONArray().put(vServer)));
        // security is copied verbatim, so values other than tls or reality get no matching
        // settings object.
        JSONObject stream = new JSONObject().put("network", net).put("security", tlsMode);
        if ("ws".equalsIgnoreCase(net)) {
            JSONObject ws = new JSONObject();
            ws.put("path", path);
            if (!wsHost.isEmpty()) {
                ws.put("headers", new JSONObject().put("Host", wsHost));
                // The chosen host is written both as the Host header and as the host field, with
                // wsHost taking priority over sni.
                ws.put("host", wsHost);
            } else if (!sni.isEmpty()) {
                ws.put("headers", new JSONObject().put("Host", sni));
                ws.put("host", sni);
            }
            stream.put("wsSettings", ws);
        } else if ("grpc".equalsIgnoreCase(net)) {
            JSONObject grpc = new JSONObject();
            if (!serviceName.isEmpty()) grpc.put("serviceName", serviceName);
            if (!authority.isEmpty()) grpc.put("authority", authority);
            stream.put("grpcSettings", grpc);
        } else {
            JSONObject tcp = new JSONObject();
            tcp.put("header", new JSONObject().put("type", "none"));
            stream.put("tcpSettings", tcp);
        }
        if ("tls".equalsIgnoreCase(tlsMode)) {
            JSONObject tls = new JSONObject();
            if (!sni.isEmpty()) tls.put("serverName", sni);
            if (!fp.isEmpty()) tls.put("fingerprint", fp);
            if (!alpn.isEmpty()) {
                JSONArray alpnArr = new JSONArray();
                // alpn is split on commas and blanks are dropped: "h2, ,http/1.1" gives
                // ["h2","http/1.1"], and an all-blank list omits the key.
                for (String a : alpn.split(",")) {
                    String trimmed = a == null ? "" : a.trim();
                    if (!trimmed.isEmpty()) alpnArr.put(trimmed);
                }
                if (alpnArr.length() > 0) tls.put("alpn", alpnArr);
            }
            tls.put("allowInsecure", false);
            stream.put("tlsSettings", tls);
        } else if ("reality".equalsIgnoreCase(tlsMode)) {
            JSONObject reality = new JSONObject();
            if (!sni.isEmpty()) reality.put("serverName", sni);
            if (!fp.isEmpty()) reality.put("fingerprint", fp);
            if (!pbk.isEmpty()) reality.put("publicKey", pbk);
            if (!sid.isEmpty()) reality.put("shortId", sid);
            if (!spx.isEmpty()) reality.put("spiderX", spx);
            stream.put("realitySettings", reality);
        }
        proxy.put("streamSettings", stream);
        JSONArray outbounds = new JSONArray();
        outbounds.put(proxy);
        outbounds.put(new JSONObject().put("tag", "direct").put("protocol", "freedom").put("settings", new JSONObject()));
        outbounds.put(new JSONObject().put("tag", "block").put("protocol", "blackhole").put("settings", new JSONObject()));
        root.put("outbounds", outbounds);
        root.put("routing", buildRoutingConfig());
        return root.toString();
    }

    public static String parseTrojanUrl(String link) throws JSONException {
        URI uri = URI.create(link);
        String password = uri.getUserInfo();
        String address = uri.getHost();
        int port = uri.getPort();
        if (password == null || password.isEmpty() || address == null || address.isEmpty() || port <= 0) {
            throw new IllegalArgumentException("invalid trojan url");
        }
        Map<String, String> q = parseQuery(uri.getRawQuery());
        String net = valueOrDefault(q.get("type"), "tcp");
        // Unlike vless, trojan defaults security to tls when the link gives none.
        String tlsMode = valueOrDefault(q.get("security"), "tls");
        // The fallback is the raw host parameter, which may be null, hence the check on the next
        // line.
        String sni = valueOrDefault(q.get("sni"), q.get("host"));
        if (sni == null) sni = "";
        String path = valueOrDefault(q.get("path"), "/");
        String serviceName = valueOrDefault(q.get("serviceName"), "");
        JSONObject root = new JSONObject();
        root.put("log", new JSONObject().put("loglevel", "warning"));
        root.put("inbounds", buildInboundConfig());
        JSONObject vServer = new JSONObject()
                .put("address", address)
                .put("port", port)
                .put("password", password);
        JSONObject proxy = new JSONObject()
                .put("tag", "proxy")
                .put("protocol", "trojan")
                .put("settings", new JSONObject().put("servers", new JSONArray().put(vServer)));
        JSONObject stream = new JSONObject().put("network", net).put("security", tlsMode);
        // tcp and other networks get no transport settings object in this parser.
        if ("ws".equalsIgnoreCase(net)) {
            JSONObject ws = new JSONObject().put("path", path);
            if (!sni.isEmpty()) ws.put("headers", new JSONObject().put("Host", sni));
            stream.put("wsSettings", ws);
        } else if ("grpc".equalsIgnoreCase(net)) {
            JSONObject grpc = new JSONObject();
            if (!serviceName.isEmpty()) grpc.put("serviceName", serviceName);
            stream.put("grpcSettings", grpc);
        }
        if ("tls".equalsIgnoreCase(tlsMode)) {
            JSONObject tls = new JSONObject().put("allowInsecure", false);
            if (!sni.isEmpty()) tls.put("serverName", sni);
            stream.put("tlsSettings", tls);
        }
        proxy.put("streamSettings", stream);
        JSONArray outbounds = new JSONArray();
        outbounds.put(proxy);
        outbounds.put(new JSONObject().put("tag", "direct").put("protocol", "freedom").put("settings", new JSONObject()));
        outbounds.put(new JSONObject().put("tag", "block").put("protocol", "blackhole").put("settings", new JSONObject()));
        root.put("outbounds", outbounds);
        root.put("routing", buildRoutingConfig());
        return root.toString();
    }

    /**
     * Splits on '&' and skips parts without '=' or with an empty key, so "a=1&=2&b" gives {a=1}.
     * Keys and values are URL-decoded, turning '+' into a space, and a repeated key keeps its last
     * value. If decoding a part throws an unsupported-encoding error, that part stays raw.
     */
    public static HashMap<String, String> parseQuery(String raw) {
        HashMap<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String part : raw.split("&")) {
            int idx = part.indexOf('=');
            if (idx <= 0) continue;
            String k = part.substring(0, idx);
            try {
                k = URLDecoder.decode(k, "UTF-8");
            } catch (UnsupportedEncodingException ignored) {}
            String v = part.substring(idx + 1);
            try {
                v = URLDecoder.decode(v, "UTF-8");
            } catch (UnsupportedEncodingException ignored) {}
            map.put(k, v);
        }
        return map;
    }

    /**
     * Trims the value and returns it, or the fallback when it is null, empty or whitespace only: "
     * ws " gives "ws", and "  " gives the fallback. The fallback itself may be null, as in the
     * trojan sni lookup.
     */
    public static String valueOrDefault(String value, String fallback) {
        if (value == null) return fallback;
        String trimmed = value.trim();
        return trimmed.isEmpty() ? fallback : trimmed;
    }

}
