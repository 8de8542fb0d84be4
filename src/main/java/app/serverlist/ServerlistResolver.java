/*
 * Static helpers that share one lock across all callers. resolve gathers candidates from the
 * caches, lookups and seed hosts, and pickAddress chooses the first one not held in failedUntil.
 * RequestTask reports back after each fetch through markUnresponsive and clearUnresponsive. Both
 * caches are keyed by host, and their timestamps share one map under "s:" or "d:" prefixes so
 * entries for the same host do not collide.
 */
package app.serverlist;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import app.concurrent.NamedThreadFactory;
import app.net.HostLookupTask;

/*
 Resolves the server-list host to an IPv4 address. It merges the system resolver,
 DNS-over-HTTPS (used when no system address is usable) and seed hosts, caches
 lookups in memory for five minutes, and marks addresses that gave no answer for
 ten minutes so the next address is tried.
*/
public abstract class ServerlistResolver {
    /**
     * The URL-encoded host is appended to each base; the bases are tried in order until one
     * returns at least one A record.
     */
    public static final String[] dohUrls = {"https://8.8.8.8/resolve?type=A&name=", "https://1.1.1.1/dns-query?type=A&name="};
    public static final Object lock = new Object();
    public static final ArrayList seedHosts = new ArrayList();
    /**
     * Maps an IP string to the time in milliseconds until which it is skipped.
     */
    public static final HashMap failedUntil = new HashMap();
    public static final HashMap systemCache = new HashMap();
    public static final HashMap dohCache = new HashMap();
    public static final HashMap cacheTimes = new HashMap();
    /**
     * System lookups run here so resolve can stop waiting after 3 seconds.
     */
    public static final ExecutorService dnsExecutor = Executors.newCachedThreadPool(new NamedThreadFactory(8));

    public static List getCached(String host, Map cache) {
        synchronized (lock) {
            String key = cache == systemCache ? "s:" + host : "d:" + host;
            Long at = (Long) cacheTimes.get(key);
            List list = (List) cache.get(host);
            // Entries older than 300,000 ms are not removed; they only count as a miss, so the
            // caller looks the host up again.
            if (list != null && at != null && System.currentTimeMillis() - at < 300000L) {
                return list;
            }
            return null;
        }
    }

    public static String pickAddress(ArrayList ips) {
        long now = System.currentTimeMillis();
        synchronized (lock) {
            for (String ip : (ArrayList<String>) ips) {
                Long until = (Long) failedUntil.get(ip);
                // The first address with no mark, or an expired one, wins, and list order is kept.
                if (until == null || until < now) return ip;
            }
            // When every address is marked, all their marks are cleared and the first is used; for
            // example, with a and b both marked, a is returned and neither stays marked.
            for (String ip : (ArrayList<String>) ips) failedUntil.remove(ip);
        }
        // resolve only calls this with at least one entry.
        return (String) ips.get(0);
    }

    public static String readStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // The size check comes before each write, so reading stops soon after 65,536 bytes and
            // may run past that by less than one 4096-byte chunk.
            while ((n = in.read(buf)) > 0 && body.size() < 65536) {
                body.write(buf, 0, n);
            }
            return body.toString("UTF-8");
        } finally {
            if (in != null) in.close();
        }
    }

    public static void markUnresponsive(InetAddress address) {
        if (address == null) return;
        synchronized (lock) {
            // The mark lasts 600,000 ms, and pickAddress skips the address until then.
            failedUntil.put(address.getHostAddress(), System.currentTimeMillis() + 600000L);
        }
        Log.w("ServerlistEndpoint", "No answer from " + address.getHostAddress() + "; trying the next address next time");
    }

    public static void clearUnresponsive(InetAddress address) {
        if (address == null) return;
        synchronized (lock) {
            failedUntil.remove(address.getHostAddress());
        }
    }

    /**
     * Resolves a host name or IP literal, preferring addresses not marked unresponsive.
     * Names go through the system resolver, and through DNS-over-HTTPS when no
     * usable system address is left.
     * @param host host name or IP address
     * @throws UnknownHostException thrown when no address is found
     */
    public static InetAddress resolve(String host) throws UnknownHostException {
        if (host == null || host.trim().isEmpty()) throw new IllegalArgumentException("no host");
        host = host.trim();
        // A dotted IPv4 string, or anything containing a colon, is taken as a literal and skips
        // DNS; it stays first, seed hosts follow, and the LinkedHashSet drops duplicates while
        // keeping that order.
        if (host.matches("\\d{1,3}(\\.\\d{1,3}){3}") || host.contains(":")) {
            ArrayList ips = new ArrayList();
            ips.add(host);
            synchronized (lock) {
                ips.addAll(seedHosts);
            }
            return InetAddress.getByName(pickAddress(new ArrayList(new LinkedHashSet(ips))));
        }
        List system = getCached(host, systemCache);
        if (system == null) {
            ArrayList found = new ArrayList();
            try {
                // The lookup is abandoned after 3000 ms; the timeout lands in the catch and leaves
                // found empty.
                for (InetAddress ia : (InetAddress[]) dnsExecutor.submit(new HostLookupTask(host, 3)).get(3000L, TimeUnit.MILLISECONDS)) {
                    // Only public IPv4 answers are kept: loopback, private, link-local and
                    // wildcard addresses are dropped.
                    if (ia instanceof Inet4Address && !ia.isLoopbackAddress()
                            && !ia.isSiteLocalAddress() && !ia.isLinkLocalAddress()
                            && !ia.isAnyLocalAddress()) {
                        found.add(ia.getHostAddress());
                    }
                }
            } catch (Exception e) {
                Log.w("ServerlistEndpoint", "System DNS failed for " + host + ": " + e);
            }
            // cacheResult skips empty lists, so a failed system lookup is tried again on the next
            // call.
            cacheResult(systemCache, host, found);
            system = found;
        }
        List candidates = system;
        LinkedHashSet union = new LinkedHashSet(candidates);
        // an empty set also needs the DNS-over-HTTPS lookup
        boolean allDead = true;
        if (!union.isEmpty()) {
            long now = System.currentTimeMillis();
            synchronized (lock) {
                for (String ip : (LinkedHashSet<String>) union) {
                    Long until = (Long) failedUntil.get(ip);
                    // One system address without a live mark is enough to skip DNS-over-HTTPS.
                    if (until == null || until < now) { allDead = false; break; }
                }
            }
        }
        if (allDead) {
            List doh = getCached(host, dohCache);
            if (doh == null) {
                ArrayList dohAnswers = new ArrayList();
                for (String base : dohUrls) {
                    HttpURLConnection conn = null;
                    try {
                        conn = (HttpURLConnection) new URL(base + URLEncoder.encode(host, "UTF-8")).openConnection();
                        conn.setConnectTimeout(4000);
                        conn.setReadTimeout(4000);
                        conn.setRequestProperty("Accept", "application/dns-json");
                        if (conn.getResponseCode() != 200) continue;
                        JSONArray answers = new JSONObject(readStream(conn.getInputStream())).optJSONArray("Answer");
                        ArrayList parsed = new ArrayList();
                        for (int ai = 0; answers != null && ai < answers.length(); ai++) {
                            JSONObject record = answers.getJSONObject(ai);
                            // Only type 1 (A) records are taken; CNAME and other records in the
                            // answer are skipped.
                            if (record.optInt("type") == 1) parsed.add(record.optString("data").trim());
                        }
                        // The first URL that yields addresses is cached and ends the loop; if
                        // every URL fails, doh stays empty and only the seed hosts remain as a
                        // fallback.
                        if (!parsed.isEmpty()) { cacheResult(dohCache, host, parsed); dohAnswers = parsed; break; }
                    } catch (Exception e) {
                        Log.w("ServerlistEndpoint", "DNS-over-HTTPS failed (" + base + "): " + e);
                    } finally {
                        if (conn != null) conn.disconnect();
                    }
                }
                doh = dohAnswers;
            }
            // These go after the marked system addresses, which pickAddress skips while their
            // marks last.
            union.addAll(doh);
        }
        synchronized (lock) {
            // Seed hosts always come last, after system and DNS-over-HTTPS answers.
            union.addAll(seedHosts);
        }
        // This is reached only when system DNS, DNS-over-HTTPS and the seed hosts all gave
        // nothing.
        if (union.isEmpty()) throw new UnknownHostException(host);
        return InetAddress.getByName(pickAddress(new ArrayList(union)));
    }

    public static void setSeedHosts(ArrayList seeds) {
        synchronized (lock) {
            seedHosts.clear();
            // The list is replaced, not extended; null or blank seeds are skipped and the rest are
            // trimmed.
            for (String seed : (ArrayList<String>) seeds) { if (seed != null && !seed.trim().isEmpty()) seedHosts.add(seed.trim()); }
        }
    }

    public static void cacheResult(Map cache, String host, ArrayList ips) {
        // Empty results are never cached, so a failed lookup is not served from the cache for five
        // minutes.
        if (ips.isEmpty()) return;
        synchronized (lock) {
            cache.put(host, ips);
            // The key uses the same prefix as in getCached, so the two caches keep separate
            // timestamps for one host.
            cacheTimes.put(cache == systemCache ? "s:" + host : "d:" + host, System.currentTimeMillis());
        }
    }
}
