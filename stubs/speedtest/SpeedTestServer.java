/**
 * Stand-in for the three internet endpoints of SpeedTestActivity (a generate_204 page, a test file
 * download and a POST sink), served on 127.0.0.1: GET .../generate_204 answers 204, GET of
 * .../<N>Mb.dat streams N MiB of bytes, POST reads the whole body and answers with its length.
 */
package speedtest;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each accepted connection is handled on its own daemon thread, which reads one request line and
 * headers (keeping only Content-Length), answers once with Connection: close, and then closes the
 * socket. Download bodies are all zero bytes, and a path with no size suffix gets 404. Any I/O or
 * parse error ends the connection silently, and closing the socket ends the accept loop.
 */
public final class SpeedTestServer implements Runnable {

    private static final Pattern FILE_SIZE = Pattern.compile("(\\d+)Mb\\.dat$");

    public final ServerSocket socket;
    public final int port;

    private SpeedTestServer(ServerSocket socket) {
        this.socket = socket;
        this.port = socket.getLocalPort();
    }

    /** Listens on 127.0.0.1:port (0 picks a free port) and serves on a daemon thread. */
    public static SpeedTestServer start(int port) throws IOException {
        SpeedTestServer server = new SpeedTestServer(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
        Thread t = new Thread(server, "speedtest-http");
        t.setDaemon(true);
        t.start();
        return server;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port + path;
    }

    public void close() throws IOException {
        socket.close();
    }

    @Override
    public void run() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread t = new Thread(() -> handle(client), "speedtest-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    // One request per connection: the reply says Connection: close.
    private static void handle(Socket client) {
        try (Socket c = client) {
            InputStream in = new BufferedInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            String requestLine = readLine(in);
            if (requestLine == null) return;
            long contentLength = 0;
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                    contentLength = Long.parseLong(line.substring(colon + 1).trim());
                }
            }
            String[] parts = requestLine.split(" ");
            String method = parts[0].toUpperCase(Locale.US);
            String path = parts.length > 1 ? parts[1] : "/";
            if ("POST".equals(method)) {
                long received = 0;
                byte[] buf = new byte[64 * 1024];
                while (received < contentLength) {
                    int n = in.read(buf, 0, (int) Math.min(buf.length, contentLength - received));
                    if (n < 0) break;
                    received += n;
                }
                byte[] body = ("{\"received\":" + received + "}").getBytes(StandardCharsets.UTF_8);
                out.write(head("200 OK", "application/json", body.length));
                out.write(body);
            } else if (path.endsWith("/generate_204")) {
                out.write(("HTTP/1.1 204 No Content\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            } else {
                Matcher m = FILE_SIZE.matcher(path);
                if (!m.find()) {
                    out.write(head("404 Not Found", "text/plain", 0));
                } else {
                    long size = Long.parseLong(m.group(1)) * 1024 * 1024;
                    out.write(head("200 OK", "application/octet-stream", size));
                    byte[] chunk = new byte[32 * 1024];
                    for (long sent = 0; sent < size; sent += chunk.length) {
                        out.write(chunk, 0, (int) Math.min(chunk.length, size - sent));
                    }
                }
            }
            out.flush();
        } catch (IOException | RuntimeException e) {
            // The client went away (the speed test stops reading after its time limit).
        }
    }

    private static byte[] head(String status, String type, long length) {
        return ("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') line.write(b);
        }
        return b == -1 && line.size() == 0 ? null : line.toString("US-ASCII");
    }
}
