package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in helper, not a stand-in itself: what the provider and outside-host stand-ins share.
 * A JDK HttpServer bound to 127.0.0.1 on a free port with daemon worker threads, the reply and
 * query helpers, and solid-colour PNGs for the art they serve.
 */
class Loopback {
    final HttpServer server; final ExecutorService workers;

    Loopback(String name, HttpHandler handler) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 16);
        workers = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stubs-" + name); t.setDaemon(true); return t; });
        server.setExecutor(workers);
        server.createContext("/", exchange -> {
            try { handler.handle(exchange); }
            catch (IOException gone) { } // the client closed the connection, as players do when they seek or stop
            catch (RuntimeException e) { System.err.println(name + " " + exchange.getRequestURI() + ": " + e); try { send(exchange, 500, "text/plain", "error".getBytes(StandardCharsets.UTF_8)); } catch (IOException ignored) { } }
            finally { exchange.close(); }
        });
        // Started from a daemon thread so the server's dispatcher thread, which inherits it, is a
        // daemon too and leaves the JVM free to end.
        Thread starter = new Thread(server::start); starter.setDaemon(true); starter.start();
        try { starter.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    int port() { return server.getAddress().getPort(); }
    String url() { return "http://127.0.0.1:" + port(); }
    void stop() { server.stop(0); workers.shutdownNow(); }

    static String text(String file) throws IOException { return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8); }

    static Map<String, String> query(HttpExchange x) throws UnsupportedEncodingException {
        Map<String, String> q = new HashMap<>();
        String raw = x.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    // A HEAD request gets the headers only, as a server does.
    static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        boolean head = x.getRequestMethod().equals("HEAD");
        if (head) x.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        x.sendResponseHeaders(code, head ? -1 : body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) try (OutputStream out = x.getResponseBody()) { out.write(body); }
    }

    static void json(HttpExchange x, Object value) throws IOException { send(x, 200, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8)); }
    static void missing(HttpExchange x) throws IOException { send(x, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8)); }

    // A colour told apart by its name: the hue comes from the name's hash, saturation and
    // brightness stay mid so white text on it stays readable.
    static int colour(String name) {
        float hue = (name.hashCode() & 0xffff) / 65536f, s = .55f, v = .52f;
        int h = (int) (hue * 6); float f = hue * 6 - h, p = v * (1 - s), q = v * (1 - f * s), t = v * (1 - (1 - f) * s);
        float[][] rgb = {{v, t, p}, {q, v, p}, {p, v, t}, {p, q, v}, {t, p, v}, {v, p, q}};
        float[] c = rgb[h % 6];
        return (Math.round(c[0] * 255) << 16) | (Math.round(c[1] * 255) << 8) | Math.round(c[2] * 255);
    }

    // An 8-bit RGB PNG of one colour.
    static byte[] png(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            byte[] row = new byte[1 + width * 3];
            for (int k = 0; k < width; k++) { row[1 + k * 3] = (byte) (rgb >> 16); row[2 + k * 3] = (byte) (rgb >> 8); row[3 + k * 3] = (byte) rgb; }
            for (int y = 0; y < height; y++) z.write(row);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32(); crc.update(t); crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array()); out.write(t); out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
