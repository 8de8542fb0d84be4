/*
 * Loads, stores and picks VPN server lists kept as JSON strings in the "vultra_app_config" shared
 * preferences. On first use seedDefaults copies free, premium, legacy and embedded lists from the
 * bundled default_app_config resource, and the import methods later overwrite those keys from
 * supplied JSON. Every write passes through parseServers and then serializeServers, so stored
 * lists always have one normalized shape. loadAllServers puts the free list first and appends
 * premium entries only for an unexpired premium flag in "vultra_premium", and pickServerIndex
 * depends on that order. readDefaultServer reads a separate server entry from the same resource.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.zuri.vpn.R;

import app.config.VpnConfigStore;
import app.serverlist.ServerlistResolver;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public final class ServerRepository {

    /**
     * Holds the application context taken in the constructor, so the repository does not keep an
     * activity alive.
     */
    public final Context context;
    /**
     * One generator shared by all instances; only pickServerIndex draws from it.
     */
    public static final SecureRandom random = new SecureRandom();

    public ServerRepository(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Turns each JSON object into a ServerProfile. An empty array returns null, never an empty
     * list. The same happens when any element is not an object, because the exception discards the
     * whole result.
     */
    public static java.util.ArrayList<ServerProfile> parseServers(org.json.JSONArray arr) {
        if (arr.length() == 0) return null;
        try {
            java.util.ArrayList<ServerProfile> out = new java.util.ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                org.json.JSONObject item = arr.getJSONObject(i);
                String wrapperKeyHex = item.optString("wrapperKeyHex", "").trim();
                // The name falls back to host, then to a one-based label such as "Server 3" for
                // the third element when both keys are missing.
                String name = item.optString("name", item.optString("host", "Server " + (i + 1)));
                String host = item.optString("host", "");
                int basePort = optIntOr(item, "base_port", 78);
                int numPorts = optIntOr(item, "num_ports", 100);
                // The country is kept only when it is exactly two characters after trimming, and
                // it is uppercased. "us" becomes "US", while "USA" or "" become null.
                String country = item.optString("country", item.optString("country_code", "")).trim();
                if (country.length() != 2) country = null;
                else country = country.toUpperCase();
                String wk = wrapperKeyHex.isEmpty() ? null : wrapperKeyHex;
                ServerProfile sp = new ServerProfile();
                sp.name = name != null ? name : host;
                sp.host = host != null ? host : "";
                // Each field takes its value; serializeServers reads the same fields back, so the
                // two methods must change together.
                sp.basePort = basePort;
                sp.portCount = numPorts;
                sp.country = (country != null && country.length() == 2) ? country.toUpperCase() : null;
                sp.wrapperKeyHex = (wk != null && !wk.isEmpty()) ? wk : null;
                sp.protocol = null;
                // Any protocol other than "v2ray", compared without regard to case, is stored as
                // "udp". For example "V2Ray" gives "v2ray" and "tcp" gives "udp".
                String protocol = item.optString("protocol", "udp").trim().toLowerCase(java.util.Locale.US);
                sp.protocol = protocol.equals("v2ray") ? "v2ray" : "udp";
                out.add(sp);
            }
            return out.isEmpty() ? null : out;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Null, empty and malformed JSON all yield null, so callers only need a null check.
     */
    public static java.util.ArrayList<ServerProfile> parseServersJson(String json) {
        if (json == null || json.isEmpty()) return null;
        try {
            return parseServers(new org.json.JSONArray(json));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * isNull is true for a missing key and for JSON null, and both give def. Numbers are truncated
     * by intValue, so 80.9 gives 80. Strings must be plain base 10, so "443" gives 443, but " 443"
     * or "abc" fall back to def. Booleans and other types also give def.
     */
    public static int optIntOr(org.json.JSONObject o, String k, int def) {
        if (o.isNull(k)) return def;
        try {
            Object v = o.opt(k);
            if (v instanceof Number) return ((Number) v).intValue();
            if (v instanceof String) return Integer.parseInt((String) v, 10);
        } catch (Exception ignored) { }
        return def;
    }

    /**
     * Reverses parseServers. An empty list yields null, and a blank or missing protocol is written
     * as "udp".
     */
    public static String serializeServers(java.util.ArrayList<ServerProfile> servers) {
        if (servers.isEmpty()) return null;
        try {
            org.json.JSONArray arr = new org.json.JSONArray();
            for (ServerProfile sp : servers) {
                org.json.JSONObject item = new org.json.JSONObject();
                String name = sp.name;
                String wrapperKeyHex = sp.wrapperKeyHex != null ? sp.wrapperKeyHex : "";
                String country = sp.country != null ? sp.country : "";
                item.put("name", name);
                item.put("host", sp.host);
                item.put("base_port", sp.basePort);
                item.put("num_ports", sp.portCount);
                String proto = sp.protocol != null ? sp.protocol.trim().toLowerCase(java.util.Locale.US) : "";
                item.put("protocol", proto.isEmpty() ? "udp" : proto);
                // Country and key are written only when present, so a round trip through
                // parseServers turns them back into null rather than empty strings.
                if (!country.isEmpty()) item.put("country", country);
                if (!wrapperKeyHex.isEmpty()) item.put("wrapperKeyHex", wrapperKeyHex);
                arr.put(item);
            }
            return arr.toString();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The "loaded_default" flag means the bundled resource is read at most once per install,
     * whether or not it parsed. On later calls the method copies a legacy "server_list_json" value
     * into "free_server_list_json" when the new key is absent.
     */
    public final void seedDefaults() {
        SharedPreferences prefs = context.getSharedPreferences("vultra_app_config", Context.MODE_PRIVATE);
        if (prefs.getBoolean("loaded_default", false)) {
            if (prefs.getString("free_server_list_json", null) == null) {
                String legacy = prefs.getString("server_list_json", null);
                if (legacy != null && !legacy.isEmpty()) {
                    prefs.edit().putString("free_server_list_json", legacy).apply();
                }
            }
            return;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(R.raw.default_app_config), StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            String json = sb.toString().trim();
            // Only an object root is used. An array or any other content skips straight to setting
            // the flag, and no lists are stored.
            if (json.startsWith("{")) {
                org.json.JSONObject root = new org.json.JSONObject(json);
                SharedPreferences.Editor edit = prefs.edit();
                org.json.JSONArray freeArr = root.optJSONArray("free_server_list");
                if (freeArr != null && freeArr.length() > 0) {
                    java.util.ArrayList<ServerProfile> servers = parseServers(freeArr);
                    if (servers != null) edit.putString("free_server_list_json", serializeServers(servers));
                }
                org.json.JSONArray premiumArr = root.optJSONArray("premium_server_list");
                if (premiumArr != null && premiumArr.length() > 0) {
                    java.util.ArrayList<ServerProfile> servers = parseServers(premiumArr);
                    if (servers != null) edit.putString("premium_server_list_json", serializeServers(servers));
                }
                // The legacy "server_list" is read only when "free_server_list" is missing or
                // empty, and it fills the free slot. A premium list being present does not prevent
                // this.
                if ((freeArr == null || freeArr.length() == 0)) {
                    org.json.JSONArray legacyArr = root.optJSONArray("server_list");
                    if (legacyArr != null && legacyArr.length() > 0) {
                        java.util.ArrayList<ServerProfile> servers = parseServers(legacyArr);
                        if (servers != null) edit.putString("free_server_list_json", serializeServers(servers));
                    }
                }
                org.json.JSONArray embeddedArr = root.optJSONArray("embedded_v2ray_list");
                if (embeddedArr != null && embeddedArr.length() > 0) {
                    java.util.ArrayList<ConfigEntry> embedded = new java.util.ArrayList<>();
                    for (int i = 0; i < embeddedArr.length(); i++) {
                        // Entries that are not objects are skipped, as are entries without a
                        // non-blank "vless_config". A blank name becomes null.
                        final org.json.JSONObject it = embeddedArr.optJSONObject(i);
                        if (it == null) continue;
                        String link = it.optString("vless_config", "").trim();
                        if (!link.isEmpty()) {
                            String n = it.optString("name", "").trim();
                            embedded.add(new ConfigEntry(link, n.isEmpty() ? null : n, true));
                        }
                    }
                    if (!embedded.isEmpty()) {
                        // The embedded list is saved through ConfigStore right away, while the
                        // server lists wait for the single apply below.
                        new ConfigStore(context).saveEmbeddedList(embedded);
                    }
                }
                // The flag and all lists go out in one edit, so readers never see the lists
                // without the flag.
                edit.putBoolean("loaded_default", true).apply();
                return;
            }
        } catch (Exception ignored) { }
        // Reached after a missing resource, malformed JSON or a non-object root. The flag is still
        // set, so the defaults are not retried on the next call.
        prefs.edit().putBoolean("loaded_default", true).apply();
    }

    /**
     * Returns null when no free list is stored or the stored list cannot be parsed.
     */
    public final java.util.ArrayList<ServerProfile> loadFreeServers() {
        seedDefaults();
        SharedPreferences prefs = context.getSharedPreferences("vultra_app_config", Context.MODE_PRIVATE);
        String json = prefs.getString("free_server_list_json", null);
        return parseServersJson(json);
    }

    /**
     * Free servers always come first and premium servers are appended after them, so the first
     * free.size() indexes are free; pickServerIndex relies on this split. Returns null rather than
     * an empty list when nothing is available.
     */
    public final java.util.ArrayList<ServerProfile> loadAllServers() {
        seedDefaults();
        java.util.ArrayList<ServerProfile> free = loadFreeServers();
        if (free == null) free = new java.util.ArrayList<>();
        Context appCtx = context.getApplicationContext();
        SharedPreferences premiumPrefs = appCtx.getSharedPreferences("vultra_premium", Context.MODE_PRIVATE);
        boolean premium = premiumPrefs.getBoolean("premium_device", false);
        if (premium) {
            String expiry = premiumPrefs.getString("expiry_date", null);
            // An expired date clears the premium flag, config id and expiry in storage. A missing
            // or empty expiry counts as not expired, so premium stays on.
            if (expiry != null && !expiry.isEmpty() && VpnConfigStore.isExpired(expiry)) {
                premiumPrefs.edit().putBoolean("premium_device", false).remove("config_id").remove("expiry_date").apply();
                premium = false;
            } else premium = true;
        }
        if (premium) {
            seedDefaults();
            SharedPreferences prefs = context.getSharedPreferences("vultra_app_config", Context.MODE_PRIVATE);
            String premiumJson = prefs.getString("premium_server_list_json", null);
            java.util.ArrayList<ServerProfile> premiumList = parseServersJson(premiumJson);
            if (premiumList != null && !premiumList.isEmpty()) {
                java.util.ArrayList<ServerProfile> combined = new java.util.ArrayList<>(free);
                combined.addAll(premiumList);
                return combined;
            }
            // A premium device with no stored premium list still gets the free list.
            if (!free.isEmpty()) return free;
            return null;
        }
        if (!free.isEmpty()) return free;
        return null;
    }

    /**
     * Reads the "serverlist_server" object from the bundled resource on every call, regardless of
     * the loaded_default flag. Returns null when the object is missing, when host or wrapperKeyHex
     * is blank, or when anything throws.
     */
    public final ServerEndpoint readDefaultServer() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(R.raw.default_app_config), StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            String json = sb.toString().trim();
            org.json.JSONObject root = new org.json.JSONObject(json);
            org.json.JSONObject serverObj = root.optJSONObject("serverlist_server");
            if (serverObj == null) return null;
            String host = serverObj.optString("host", "").trim();
            // The port defaults to 9999 when it is absent or cannot be parsed. The port count
            // defaults to 16, and a zero or negative value is also reset to 16, so a numPorts of
            // -4 gives 16.
            int port = optIntOr(serverObj, "port", 9999);
            int numPorts = optIntOr(serverObj, "numPorts", 16);
            if (numPorts <= 0) numPorts = 16;
            String wk = serverObj.optString("wrapperKeyHex", "").trim();
            if (host.isEmpty() || wk.isEmpty()) return null;
            org.json.JSONArray fallbackArr = serverObj.optJSONArray("fallbackHosts");
            java.util.ArrayList<String> fallbackHosts = new java.util.ArrayList<>();
            // Blank fallback entries are dropped, so ["a", " ", "b"] gives a and b.
            if (fallbackArr != null) for (int i = 0; i < fallbackArr.length(); i++) { String h = fallbackArr.optString(i, "").trim(); if (!h.isEmpty()) fallbackHosts.add(h); }
            // The resolver's seed hosts are replaced even when the list is empty, and this happens
            // before the returned object is built.
            ServerlistResolver.setSeedHosts(fallbackHosts);
            ServerEndpoint out = new ServerEndpoint();
            out.host = host;
            out.port = port;
            out.portCount = numPorts;
            out.wrapperKeyHex = wk;
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A stored "selected_server_index" wins when it is within range. An out-of-range value, such
     * as 7 for a list of 5, is ignored rather than clamped. Returns -1 only for an empty list.
     */
    public final int pickServerIndex(java.util.ArrayList<ServerProfile> servers) {
        if (servers.isEmpty()) return -1;
        SharedPreferences prefs = context.getSharedPreferences("vultra_app_config", Context.MODE_PRIVATE);
        int selected = prefs.getInt("selected_server_index", -1);
        if (selected >= 0 && selected < servers.size()) return selected;
        Context appCtx = context.getApplicationContext();
        SharedPreferences premiumPrefs = appCtx.getSharedPreferences("vultra_premium", Context.MODE_PRIVATE);
        boolean premium = premiumPrefs.getBoolean("premium_device", false);
        if (premium) {
            String expiry = premiumPrefs.getString("expiry_date", null);
            if (expiry != null && !expiry.isEmpty() && VpnConfigStore.isExpired(expiry)) {
                premiumPrefs.edit().putBoolean("premium_device", false).remove("config_id").remove("expiry_date").apply();
                premium = false;
            } else premium = true;
        }
        // Premium devices pick randomly among the servers after the free part of the list.
        if (premium) {
            java.util.ArrayList<ServerProfile> free = loadFreeServers();
            // servers is expected to be the list from loadAllServers, where the first cut entries
            // are free. With 3 free and 5 total, cut is 3 and pool is 2, so the result is 3 or 4.
            int cut = free != null ? free.size() : 0;
            if (cut >= 0 && cut < servers.size()) {
                int pool = servers.size() - cut;
                return cut + (pool > 0 ? random.nextInt(pool) : -1);
            }
        }
        // Reached for non-premium devices, or when the list has no entries beyond the free part.
        // The pick is uniform over all entries, for example 0 to 4 for five servers.
        return servers.size() > 0 ? random.nextInt(servers.size()) : -1;
    }

    // The names the VPN service and the main screen use for loadAllServers and pickServerIndex.
    public final java.util.List<ServerProfile> getServers() {
        return loadAllServers();
    }

    public final int getSelectedIndex(java.util.List<ServerProfile> servers) {
        return pickServerIndex(new java.util.ArrayList<>(servers));
    }

    /**
     * Replaces the stored lists: both keys are removed in the same edit that writes the new ones.
     * Valid JSON with no usable servers therefore leaves both lists empty and still returns true.
     * Malformed JSON throws before apply, so the stored lists stay unchanged and false is
     * returned.
     */
    public final boolean importServerJson(String json) {
        if (json == null || json.trim().isEmpty()) return false;
        try {
            String s = json.trim();
            SharedPreferences prefs = context.getSharedPreferences("vultra_app_config", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.remove("free_server_list_json");
            edit.remove("premium_server_list_json");
            // An array root is stored as the free list only. It is parsed here, so a malformed one
            // throws before apply like a malformed object.
            if (s.startsWith("[")) {
                java.util.ArrayList<ServerProfile> servers = parseServers(new org.json.JSONArray(s));
                if (servers != null && !servers.isEmpty()) edit.putString("free_server_list_json", serializeServers(servers));
            } else {
                org.json.JSONObject root = new org.json.JSONObject(s);
                boolean ok = false;
                org.json.JSONArray freeArr = root.optJSONArray("free_server_list");
                if (freeArr != null && freeArr.length() > 0) {
                    java.util.ArrayList<ServerProfile> servers = parseServers(freeArr);
                    if (servers != null) { edit.putString("free_server_list_json", serializeServers(servers)); ok = true; }
                }
                org.json.JSONArray premiumArr = root.optJSONArray("premium_server_list");
                if (premiumArr != null && premiumArr.length() > 0) {
                    java.util.ArrayList<ServerProfile> servers = parseServers(premiumArr);
                    if (servers != null) { edit.putString("premium_server_list_json", serializeServers(servers)); ok = true; }
                }
                // The legacy "server_list" is consulted only when this input stored neither a free
                // nor a premium list.
                if (!ok) {
                    org.json.JSONArray legacyArr = root.optJSONArray("server_list");
                    if (legacyArr != null && legacyArr.length() > 0) {
                        java.util.ArrayList<ServerProfile> servers = parseServers(legacyArr);
                        if (servers != null) { edit.putString("free_server_list_json", serializeServers(servers)); }
                    }
                }
            }
            edit.apply();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Unlike importServerJson, existing lists are kept and only the keys found in the input are
     * overwritten. The edit is applied only when something was recognized, and the return value
     * reports whether that happened.
     */
    public final boolean importConfigJson(String json) {
        if (json.trim().isEmpty()) return false;
        try {
            String s = json.trim();
            SharedPreferences prefs = context.getSharedPreferences("vultra_app_config", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            boolean ok = false;
            if (s.startsWith("[")) {
                java.util.ArrayList<ServerProfile> servers = parseServersJson(s);
                if (servers != null && !servers.isEmpty()) { edit.putString("free_server_list_json", serializeServers(servers)); ok = true; }
            } else {
                org.json.JSONObject root = new org.json.JSONObject(s);
                org.json.JSONArray freeArr = root.optJSONArray("free_server_list");
                if (freeArr != null && freeArr.length() > 0) {
                    java.util.ArrayList<ServerProfile> servers = parseServers(freeArr);
                    if (servers != null) { edit.putString("free_server_list_json", serializeServers(servers)); ok = true; }
                }
                org.json.JSONArray premiumArr = root.optJSONArray("premium_server_list");
                if (premiumArr != null && premiumArr.length() > 0) {
                    java.util.ArrayList<ServerProfile> servers = parseServers(premiumArr);
                    if (servers != null) { edit.putString("premium_server_list_json", serializeServers(servers)); ok = true; }
                }
                if (!ok) {
                    org.json.JSONArray legacyArr = root.optJSONArray("server_list");
                    if (legacyArr != null && legacyArr.length() > 0) {
                        java.util.ArrayList<ServerProfile> servers = parseServers(legacyArr);
                        if (servers != null) { edit.putString("free_server_list_json", serializeServers(servers)); ok = true; }
                    }
                }
                // An "ads" object, when present, makes the call return true even if no server list
                // was found.
                org.json.JSONObject adsObj = root.optJSONObject("ads");
                if (adsObj != null) {
                    context.getApplicationContext();
                    AdConfigStore.current = AdConfigStore.parse(adsObj);
                    ok = true;
                }
                org.json.JSONObject inviteObj = root.optJSONObject("invite");
                if (inviteObj != null) {
                    context.getApplicationContext().getSharedPreferences("vultra_invite_config", Context.MODE_PRIVATE);
                    ok = true;
                }
            }
            // When nothing was recognized, the pending edit is dropped and storage stays
            // unchanged.
            if (ok) edit.apply();
            return ok;
        } catch (Exception e) {
            return false;
        }
    }
}
