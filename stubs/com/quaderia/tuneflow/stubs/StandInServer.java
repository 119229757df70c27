/*
 * Stand-in for the servers the app calls (www.youtube.com, music.youtube.com, music.163.com,
 * i.ytimg.com, media-server.example), which can't be reached here. One in-process program: an
 * HTTPS server with a certificate made at start by the JDK's keytool that names every host, and
 * an HTTP CONNECT proxy on 127.0.0.1 in front of it. start() points the JVM at both through the
 * standard https.proxyHost / https.proxyPort and javax.net.ssl.trustStore settings, so the app
 * keeps its own URLs and nothing leaves this machine. Answers come from stubs/catalog.json (see
 * Catalog), searched by the request's words; response shapes follow what NativeBridge parses.
 */
package com.quaderia.tuneflow.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class StandInServer {
    /** Every host the stand-in answers for; its certificate names them all. */
    static final String[] HOSTS = {
        "www.youtube.com", "music.youtube.com", "music.163.com", "i.ytimg.com", "media-server.example"
    };
    /** Folder /ota/ serves from: version.json, web/ files and the APK. Set by a test or run. */
    public static final String RELEASE_DIR = "tuneflow.standin.release";
    private static final String STARTED = "tuneflow.standin.proxyPort";
    private static final String PASSWORD = "standin";

    private final Catalog catalog;
    private final YoutubeResponses youtube;

    private StandInServer(Catalog catalog) {
        this.catalog = catalog;
        this.youtube = new YoutubeResponses(catalog);
    }

    /**
     * Starts the stand-in once per JVM (Robolectric may load this class more than once, so the
     * JVM-wide settings tell whether it already runs) and points the JVM at it.
     */
    public static synchronized void start() {
        if (System.getProperty(STARTED) != null) return;
        try {
            File dir = Files.createTempDirectory("tuneflow-standin").toFile();
            File keyStore = new File(dir, "standin.p12");
            File trustStore = new File(dir, "trust.p12");
            File cert = new File(dir, "standin.cer");
            StringBuilder san = new StringBuilder("SAN=");
            for (String host : HOSTS) san.append(san.length() > 4 ? ",dns:" : "dns:").append(host);
            keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                    "-dname", "CN=TuneFlow stand-in", "-ext", san.toString(), "-storetype", "PKCS12",
                    "-keystore", keyStore.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD);
            keytool("-exportcert", "-alias", "standin", "-keystore", keyStore.getPath(), "-storepass", PASSWORD,
                    "-file", cert.getPath());
            keytool("-importcert", "-noprompt", "-alias", "standin", "-file", cert.getPath(), "-storetype", "PKCS12",
                    "-keystore", trustStore.getPath(), "-storepass", PASSWORD);

            File catalogFile = new File(System.getProperty("tuneflow.standin.catalog", "stubs/catalog.json"));
            StandInServer server = new StandInServer(new Catalog(new String(Files.readAllBytes(catalogFile.toPath()), StandardCharsets.UTF_8)));
            int httpsPort = server.startHttps(keyStore);
            int proxyPort = startProxy(httpsPort);

            System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(proxyPort));
            System.setProperty(STARTED, String.valueOf(proxyPort));
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server failed to start", e);
        }
    }

    private static void keytool(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
    }

    private int startHttps(File keyStoreFile) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(daemon("standin-https")));
        server.start();
        return server.getAddress().getPort();
    }

    /** An HTTP CONNECT proxy that tunnels every host to the HTTPS server. */
    private static int startProxy(int httpsPort) throws IOException {
        ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        java.util.concurrent.ExecutorService pool = Executors.newCachedThreadPool(daemon("standin-proxy"));
        pool.execute(() -> {
            while (true) {
                try {
                    Socket client = listener.accept();
                    pool.execute(() -> tunnel(client, httpsPort, pool));
                } catch (IOException e) {
                    return;
                }
            }
        });
        return listener.getLocalPort();
    }

    private static void tunnel(Socket client, int httpsPort, java.util.concurrent.ExecutorService pool) {
        try {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) { client.close(); return; }
                head.append((char) b);
            }
            String host = head.toString().split(" ")[1].split(":")[0];
            boolean known = head.toString().startsWith("CONNECT ") && java.util.Arrays.asList(HOSTS).contains(host);
            OutputStream out = client.getOutputStream();
            if (!known) {
                out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                client.close();
                return;
            }
            Socket upstream = new Socket(InetAddress.getLoopbackAddress(), httpsPort);
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            pool.execute(() -> pipe(upstream, client));
            pipe(client, upstream);
        } catch (IOException e) {
            try { client.close(); } catch (IOException ignored) {}
        }
    }

    private static void pipe(Socket from, Socket to) {
        byte[] buffer = new byte[8192];
        try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
            for (int n; (n = in.read(buffer)) != -1; ) { out.write(buffer, 0, n); out.flush(); }
        } catch (IOException ignored) {
        } finally {
            try { from.close(); to.close(); } catch (IOException ignored) {}
        }
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return r -> { Thread t = new Thread(r, name); t.setDaemon(true); return t; };
    }

    // ─── Routing ─────────────────────────────────────────────────────

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.split(":")[0];
            URI uri = ex.getRequestURI();
            String path = uri.getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            JSONObject post = body.length > 0 ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : new JSONObject();
            Map<String, String> query = parseQuery(uri.getRawQuery());
            switch (host + path) {
                case "www.youtube.com/youtubei/v1/search":
                    json(ex, youtube.videoSearch(post.optString("query"), post.optString("continuation")));
                    return;
                case "www.youtube.com/youtubei/v1/next":
                    json(ex, youtube.watchNext(post.optString("videoId")));
                    return;
                case "music.youtube.com/youtubei/v1/search":
                    json(ex, post.has("params") ? youtube.albumSearch(post.optString("query"))
                            : youtube.musicSearch(post.optString("query")));
                    return;
                case "music.youtube.com/youtubei/v1/browse":
                    JSONObject page = youtube.browse(post.optString("browseId"), post.optString("params"));
                    if (page == null) send(ex, 404, "text/plain", new byte[0]);
                    else json(ex, page);
                    return;
                case "music.163.com/api/cloudsearch/pc":
                    json(ex, catalog.neteaseSearch(query.getOrDefault("s", ""), Integer.parseInt(query.getOrDefault("limit", "6"))));
                    return;
                case "music.163.com/api/song/lyric":
                    json(ex, catalog.neteaseLyric(Long.parseLong(query.getOrDefault("id", "0"))));
                    return;
                case "media-server.example/api/download_track":
                case "media-server.example/api/download_ringtone":
                    String v = query.get("v");
                    if (v == null || v.isEmpty()) { send(ex, 400, "text/plain", "missing v".getBytes(StandardCharsets.UTF_8)); return; }
                    send(ex, 200, "audio/mp4", ("TuneFlow stand-in audio " + path + "?v=" + v + " " + query.getOrDefault("title", ""))
                            .getBytes(StandardCharsets.UTF_8));
                    return;
                default:
                    if (host.equals("i.ytimg.com") && path.matches("/vi/[A-Za-z0-9_-]+/hqdefault\\.jpg")) {
                        send(ex, 200, "image/png", cover(path.split("/")[2]));
                    } else if (host.equals("media-server.example") && path.startsWith("/ota/")) {
                        serveRelease(ex, path.substring("/ota/".length()));
                    } else {
                        send(ex, 404, "text/plain", new byte[0]);
                    }
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void serveRelease(HttpExchange ex, String path) throws IOException {
        String dir = System.getProperty(RELEASE_DIR);
        File root = dir == null ? null : new File(dir).getCanonicalFile();
        File f = root == null ? null : new File(root, path).getCanonicalFile();
        if (f == null || !f.getPath().startsWith(root.getPath() + File.separator) || !f.isFile()) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String type = path.endsWith(".json") ? "application/json" : path.endsWith(".html") ? "text/html"
                : path.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(f.toPath()));
    }

    /** A small solid image whose colour follows the video id. */
    private static byte[] cover(String id) throws IOException {
        // i.ytimg.com answers hqdefault.jpg with a JPEG thumbnail, but here every id gets a 32 by
        // 32 PNG in one solid colour, served as image/png.
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(new Color(id.hashCode() & 0xffffff));
        g.fillRect(0, 0, 32, 32);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static void json(HttpExchange ex, JSONObject body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        }
        ex.close();
    }
}
