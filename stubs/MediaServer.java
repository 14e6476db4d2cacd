/*
 * Stand-in for the outside media server that the app's remote tracks, podcast feeds and live
 * stream come from (it can't be had here). Serves stubs/media/ on http://localhost:8765:
 * files by path, a live stream at /stream (stream.wav's bytes looped until the client leaves)
 * and a Shoutcast-style status page at /7.html computed from the stream's real listeners.
 * Run it with `java stubs/MediaServer.java`; the tests start it in their own JVM.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class MediaServer {
    public static final int PORT = 8765;
    /**
     * The status page always reports 100 as the maximum, yet stream admits every listener whatever
     * the count, unlike a Shoutcast server, which turns listeners away once its set maximum is
     * reached.
     */
    static final int MAX_LISTENERS = 100;
    static final String STREAM_TITLE = "Live recitation radio";

    private static MediaServer running;

    private final File mediaDir;
    /** listeners now connected to /stream, by address */
    private final Map<String, Integer> listeners = new HashMap<>();
    private int peakListeners;

    MediaServer(File mediaDir) {
        this.mediaDir = mediaDir;
    }

    public static void main(String[] args) throws IOException {
        start(new File(args.length > 0 ? args[0] : "stubs/media"));
        System.out.println("MediaServer on http://localhost:" + PORT);
    }

    /** Starts the server once per JVM; a port that is taken already is taken to be this server. */
    public static synchronized void start(File mediaDir) throws IOException {
        if (running != null) {
            return;
        }
        MediaServer server = new MediaServer(mediaDir);
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress("localhost", PORT), 16);
        } catch (BindException e) {
            running = server;
            return;
        }
        http.createContext("/", server::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "MediaServer");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        running = server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/stream")) {
                stream(exchange);
            } else if (path.equals("/7.html")) {
                byte[] page = statusPage().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html");
                send(exchange, 200, page);
            } else {
                File file = new File(mediaDir, path).getCanonicalFile();
                if (!file.isFile() || !file.getPath().startsWith(mediaDir.getCanonicalPath())) {
                    send(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
                send(exchange, 200, Files.readAllBytes(file.toPath()));
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".wav")) {
            return "audio/wav";
        }
        if (name.endsWith(".xml")) {
            return "application/rss+xml";
        }
        return "application/octet-stream";
    }

    private void stream(HttpExchange exchange) throws IOException {
        byte[] data = Files.readAllBytes(new File(mediaDir, "stream.wav").toPath());
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            listeners.merge(address, 1, Integer::sum);
            peakListeners = Math.max(peakListeners, currentListeners());
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        // Only icy-name is sent and the body is the plain WAV bytes looped. An Icy-MetaData
        // request header is ignored, so no icy-metaint header or in-stream title blocks follow, as
        // they would from a Shoutcast server.
        exchange.getResponseHeaders().set("icy-name", STREAM_TITLE);
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                out.write(data);
                out.flush();
            }
        } catch (IOException clientLeft) {
            // the listener disconnected
        } finally {
            synchronized (this) {
                listeners.computeIfPresent(address, (k, n) -> n > 1 ? n - 1 : null);
            }
        }
    }

    private int currentListeners() {
        int n = 0;
        for (int count : listeners.values()) {
            n += count;
        }
        return n;
    }

    /** Shoutcast 7.html: current,status,peak,max,unique,bitrate,title */
    synchronized String statusPage() throws IOException {
        File streamFile = new File(mediaDir, "stream.wav");
        int status = streamFile.isFile() ? 1 : 0;
        int bitrate = status == 1 ? wavBitrateKbps(streamFile) : 0;
        return "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + currentListeners() + "," + status + "," + peakListeners + "," + MAX_LISTENERS + ","
                + listeners.size() + "," + bitrate + "," + STREAM_TITLE + "</body></html>";
    }

    /** kbps from the byte rate in a WAV header (offset 28, little endian) */
    private static int wavBitrateKbps(File wav) throws IOException {
        byte[] header = new byte[32];
        try (java.io.InputStream in = new java.io.FileInputStream(wav)) {
            if (in.read(header) < header.length) {
                return 0;
            }
        }
        int byteRate = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16 | (header[31] & 0xff) << 24;
        return byteRate * 8 / 1000;
    }
}
