/*
 * startServer binds a listener on all interfaces and runs acceptLoop for it on acceptExecutor.
 * Each accepted socket is then served on relayExecutor: serve runs the SOCKS5 or HTTP handshake to
 * open a target socket, and relay copies bytes both ways. Every listener, client and target socket
 * goes into the shared open set as soon as it exists, so stop can close them from another thread
 * and unblock any accept, connect or read. The running flag must be true and both executors set
 * before startServer; with running false, acceptLoop closes the listener at once.
 */
package share;

import hyper.rex.vultravpn.util.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shares the tunnel on the LAN: a SOCKS5 proxy (CONNECT, no authentication) and an HTTP proxy
 * (CONNECT and plain requests) listening on every interface. Each client gets its own outgoing
 * connection, which the VPN routes through the tunnel. WrapperVPNService sets the two executors
 * and the running flag before startServer.
 */
public final class ConnectionShareProxy {
    private static final String TAG = "ConnectionShare";
    /**
     * Bounds only the connect to a target; reads and writes on relayed sockets have no timeout.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;

    public volatile ExecutorService acceptExecutor;
    public volatile ExecutorService relayExecutor;
    public final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * A concurrent set, because the accept threads, relay threads and stop all add to it or remove
     * from it at the same time.
     */
    private final Set<java.io.Closeable> open = ConcurrentHashMap.newKeySet();

    /**
     * Listens on the port for SOCKS5 (socks true) or HTTP clients; false when the port can't be
     * bound.
     */
    public boolean startServer(int port, boolean socks) {
        try {
            ServerSocket server = new ServerSocket();
            // Must come before bind to take effect; it lets the port be bound again while an
            // earlier socket on it lingers after a restart.
            server.setReuseAddress(true);
            // The address-less InetSocketAddress is the wildcard address, so LAN clients on any
            // interface can connect.
            server.bind(new InetSocketAddress(port));
            open.add(server);
            acceptExecutor.execute(() -> acceptLoop(server, socks));
            DebugLog.logInfo(TAG, (socks ? "SOCKS5" : "HTTP") + " proxy listening on :" + port);
            return true;
        } catch (Exception e) {
            DebugLog.logMessage("Proxy on :" + port + " failed to start", e);
            return false;
        }
    }

    /**
     * Closes the listeners and every relayed connection; the executors are dropped with them.
     */
    public void stop() {
        // Cleared first so that an accept loop woken by its closed listener exits instead of
        // waiting for another client.
        running.set(false);
        for (java.io.Closeable c : open) {
            closeQuietly(c);
        }
        open.clear();
        ExecutorService a = acceptExecutor;
        ExecutorService r = relayExecutor;
        if (a != null) a.shutdownNow();
        if (r != null) r.shutdownNow();
    }

    private void acceptLoop(ServerSocket server, boolean socks) {
        while (running.get() && !server.isClosed()) {
            Socket client;
            try {
                // When stop closes the listener, accept throws, and the loop ends through the
                // break.
                client = server.accept();
            } catch (IOException e) {
                break;
            }
            // Tracked before handing off, so stop can still close a client whose serve task has
            // not started yet.
            open.add(client);
            try {
                relayExecutor.execute(() -> serve(client, socks));
            } catch (Exception e) {
                // The executor was shut down by stop() meanwhile.
                closeQuietly(client);
                break;
            }
        }
        closeQuietly(server);
    }

    /**
     * target stays null when the handshake declines or fails, and then only the client is closed.
     */
    private void serve(Socket client, boolean socks) {
        Socket target = null;
        try {
            target = socks ? openSocks(client) : openHttp(client);
            if (target != null) {
                relay(client, target);
            }
        } catch (Exception e) {
            DebugLog.logMessage("Proxy client failed: " + e.getMessage(), null);
        } finally {
            closeQuietly(client);
            closeQuietly(target);
            open.remove(client);
            if (target != null) open.remove(target);
        }
    }

    // ---- SOCKS5 (RFC 1928): no-auth greeting, then CONNECT to an IPv4, domain or IPv6 address.

    private Socket openSocks(Socket client) throws IOException {
        DataInputStream in = new DataInputStream(client.getInputStream());
        OutputStream out = client.getOutputStream();
        // A first byte other than 5 is not SOCKS5; returning null drops the client without a
        // reply.
        if (in.readUnsignedByte() != 5) return null;
        // The greeting is a method count followed by that many method bytes; method 0 means no
        // authentication.
        byte[] methods = new byte[in.readUnsignedByte()];
        in.readFully(methods);
        boolean noAuth = false;
        for (byte m : methods) {
            if (m == 0) noAuth = true;
        }
        if (!noAuth) {
            // No acceptable method.
            out.write(new byte[] {5, (byte) 0xFF});
            return null;
        }
        out.write(new byte[] {5, 0});

        int ver = in.readUnsignedByte();
        int cmd = in.readUnsignedByte();
        // The reserved byte is read and discarded.
        in.readUnsignedByte();
        int atyp = in.readUnsignedByte();
        InetAddress address = null;
        String host = null;
        if (atyp == 1 || atyp == 4) {
            // Address type 1 is IPv4 with 4 bytes and 4 is IPv6 with 16; type 3 is a domain name
            // with a one-byte length prefix.
            byte[] raw = new byte[atyp == 1 ? 4 : 16];
            in.readFully(raw);
            address = InetAddress.getByAddress(raw);
        } else if (atyp == 3) {
            byte[] name = new byte[in.readUnsignedByte()];
            in.readFully(name);
            host = new String(name, StandardCharsets.US_ASCII);
        } else {
            // Reply 8 means the address type is not supported.
            socksReply(out, 8, null);
            return null;
        }
        // The port is read even for a request that will be refused, so the whole request is
        // consumed before the reply.
        int port = in.readUnsignedShort();
        if (ver != 5 || cmd != 1) {
            // Only CONNECT is offered.
            socksReply(out, 7, null);
            return null;
        }
        Socket target = new Socket();
        // Added before connecting, so stop can abort a connect that is still pending.
        open.add(target);
        try {
            // A domain name is resolved by the InetSocketAddress constructor. A name that fails to
            // resolve makes connect throw, which is answered with reply 5 (connection refused).
            InetSocketAddress dest = address != null ? new InetSocketAddress(address, port) : new InetSocketAddress(host, port);
            target.connect(dest, CONNECT_TIMEOUT_MS);
        } catch (IOException e) {
            socksReply(out, 5, null);
            closeQuietly(target);
            return null;
        }
        // Reply 0 is success, carrying the target socket's local address and port.
        socksReply(out, 0, target);
        return target;
    }

    private static void socksReply(OutputStream out, int status, Socket bound) throws IOException {
        byte[] addr = new byte[4];
        int port = 0;
        if (bound != null && bound.getLocalAddress() instanceof Inet4Address) {
            addr = bound.getLocalAddress().getAddress();
            port = bound.getLocalPort();
        }
        // The port goes out high byte first, for example 8080 as 0x1F then 0x90.
        out.write(new byte[] {5, (byte) status, 0, 1, addr[0], addr[1], addr[2], addr[3], (byte) (port >> 8), (byte) port});
        out.flush();
    }

    // ---- HTTP: CONNECT host:port opens a tunnel; any other method is forwarded to the host of
    // its absolute URI with the request line made origin-form and the proxy headers dropped.

    private Socket openHttp(Socket client) throws IOException {
        InputStream in = client.getInputStream();
        OutputStream out = client.getOutputStream();
        String head = readHead(in);
        if (head == null) return null;
        String[] lines = head.split("\r\n");
        String[] request = lines[0].split(" ");
        if (request.length != 3) {
            httpError(out, "400 Bad Request");
            return null;
        }
        String method = request[0];
        String host;
        int port;
        String path = null;
        if (method.equalsIgnoreCase("CONNECT")) {
            // For "example.com:443" the split gives host example.com and port 443. A colon at
            // index 0, or no colon at all, leaves no host.
            int colon = request[1].lastIndexOf(':');
            if (colon <= 0) {
                httpError(out, "400 Bad Request");
                return null;
            }
            host = request[1].substring(0, colon);
            try {
                port = Integer.parseInt(request[1].substring(colon + 1));
            } catch (NumberFormatException e) {
                httpError(out, "400 Bad Request");
                return null;
            }
        } else {
            URI uri;
            try {
                // URI.create throws IllegalArgumentException on a malformed target.
                uri = URI.create(request[1]);
            } catch (IllegalArgumentException e) {
                uri = null;
            }
            // Only plain http is forwarded here; https arrives as CONNECT.
            if (uri == null || uri.getHost() == null || !"http".equalsIgnoreCase(uri.getScheme())) {
                httpError(out, "400 Bad Request");
                return null;
            }
            host = uri.getHost();
            port = uri.getPort() > 0 ? uri.getPort() : 80;
            path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
            if (uri.getRawQuery() != null) path += "?" + uri.getRawQuery();
        }
        Socket target = new Socket();
        open.add(target);
        try {
            target.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
        } catch (IOException e) {
            closeQuietly(target);
            httpError(out, "502 Bad Gateway");
            return null;
        }
        if (path == null) {
            out.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            return target;
        }
        StringBuilder forward = new StringBuilder();
        forward.append(method).append(' ').append(path).append(' ').append(request[2]).append("\r\n");
        for (int i = 1; i < lines.length; i++) {
            // Headers starting with Proxy-, in any case, are meant for this proxy and are dropped;
            // all other headers pass through unchanged.
            if (!lines[i].regionMatches(true, 0, "Proxy-", 0, 6)) {
                forward.append(lines[i]).append("\r\n");
            }
        }
        forward.append("\r\n");
        // ISO-8859-1 maps each char back to the byte readHead read. Any request body still in the
        // client stream is copied afterwards by relay.
        target.getOutputStream().write(forward.toString().getBytes(StandardCharsets.ISO_8859_1));
        return target;
    }

    // The request head up to the blank line, or null when the client closes first.
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        while (matched < 4) {
            int b = in.read();
            if (b < 0) return null;
            head.write(b);
            // matched counts how much of CR LF CR LF has been seen, with CR expected at even
            // counts and LF at odd ones. A stray CR restarts the count at 1. For "\r\n\r\r\n\r\n"
            // the counts run 1, 2, 3, 1, 2, 3, 4.
            matched = (b == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (b == '\r' ? 1 : 0);
            // A head over 64 KiB without a blank line is given up and treated like a closed
            // client.
            if (head.size() > 65536) return null;
        }
        String s = head.toString("ISO-8859-1");
        // Drops the four terminator bytes, so the head ends at its last header line.
        return s.substring(0, s.length() - 4);
    }

    private static void httpError(OutputStream out, String status) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    // ---- Both directions are copied until each side has closed; the other direction runs on the
    // relay executor.

    private void relay(Socket client, Socket target) throws Exception {
        // The client-to-target direction runs on the relay executor, and target-to-client runs on
        // this thread.
        java.util.concurrent.Future<?> up = relayExecutor.submit(() -> pipe(client, target));
        pipe(target, client);
        // Waits for the upstream copy, so that serve's finally does not close the sockets while it
        // is still running.
        up.get();
    }

    private static void pipe(Socket from, Socket to) {
        byte[] buf = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            // Each chunk is flushed at once, so interactive traffic is not held back.
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            // Half-close, so the other side sees the end of this direction.
            try {
                // Without this, a peer waiting for end of input on this direction would block
                // until the whole relay closed.
                to.shutdownOutput();
            } catch (IOException ignored) {}
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        // Accepts null, which serve relies on when no target was opened.
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {}
    }
}
