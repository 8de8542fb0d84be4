package hyper.rex.vultravpn.ui;

import java.util.Comparator;

/**
 * Orders the LAN IPv4 addresses of the connection-share screen so that the first one is the
 * address other devices most likely reach: 192.168.x.x (Wi-Fi and hotspot networks), then
 * 172.16-31.x.x, then 10.x.x.x, then anything else; within a group by numeric value.
 */
public final class LanAddressComparator implements Comparator<String> {

    @Override
    public int compare(String a, String b) {
        int byRange = Integer.compare(rank(a), rank(b));
        return byRange != 0 ? byRange : Long.compare(value(a), value(b));
    }

    private static int rank(String ip) {
        if (ip.startsWith("192.168.")) return 0;
        long v = value(ip);
        if (v >= 0xAC100000L && v <= 0xAC1FFFFFL) return 1;
        if (ip.startsWith("10.")) return 2;
        return 3;
    }

    // Dotted quad as an unsigned number, so "192.168.1.9" sorts before "192.168.1.10".
    private static long value(String ip) {
        long v = 0;
        for (String part : ip.split("\\.")) {
            try {
                v = (v << 8) | (Integer.parseInt(part) & 0xFF);
            } catch (NumberFormatException e) {
                v <<= 8;
            }
        }
        return v;
    }
}
