/*
 * Stand-in for the app's backend, which can't be had (its hosts are placeholders): the replacement
 * server. One HTTPS port on the loopback address answers the API paths the app calls (envelope
 * {"code","data"}), the CDN (/cdn/<key>), the upload host (/upload), the place search
 * (/v3/place/around), the crash-report post (/kv) and the WebView pages; a second loopback port
 * is the IM socket (ImServer). Written from the app's callers in src/main/java.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class ReplacementServer {
    public static final String HOST = "127.0.0.1";
    /** The placeholder CDN base the app joins keys to; absolute file URLs the server hands out use it. */
    static final String CDN = "https://ugc.cdn.example/";
    static final String KEY_STORE = "stubs/server/server.p12";
    static final char[] KEY_PASS = "dianjian".toCharArray();

    final Store store;
    final AccountApi accounts;
    final Tokens tokens;
    final ImServer im;
    private final HttpsServer http;
    private final ScheduledExecutorService saver = Executors.newSingleThreadScheduledExecutor();
    private final ExecutorService workers = Executors.newCachedThreadPool();
    final Map<String, Handler> routes = new HashMap<>();
    /** Paths answered without a session; everything else needs a valid token. */
    private static final Set<String> OPEN = Set.of("/checkUser", "/rCode", "/lCode", "/register", "/login",
            "/config", "/config/version", "/upload", "/v3/place/around", "/kv");

    interface Handler {
        /** Returns the envelope's data (a JSONObject, null for none) or a Raw body. */
        Object handle(Req r) throws Exception;
    }

    /** A body sent as it is, outside the envelope. */
    static final class Raw {
        final int status;
        final String type;
        final byte[] body;

        Raw(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /** A business error: HTTP 200 with {"code": code, "data": data}. */
    static final class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final String code;
        final JSONObject data;

        ApiError(String code, JSONObject data) {
            super(code, null, false, false);
            this.code = code;
            this.data = data;
        }
    }

    static ApiError err(String code) {
        return new ApiError(code, new JSONObject());
    }

    static ApiError err(String code, JSONObject data) {
        return new ApiError(code, data);
    }

    /** One request: its parameters, uploaded file, and the session's user (null without one). */
    static final class Req {
        String path;
        final Map<String, String> p = new HashMap<>();
        byte[] file;
        long uid;
        JSONObject me;
        JSONObject claims;

        String s(String k) {
            return p.get(k);
        }

        String s(String k, String def) {
            String v = p.get(k);
            return v == null ? def : v;
        }

        long l(String k, long def) {
            try {
                return Long.parseLong(p.get(k).trim());
            } catch (RuntimeException e) {
                return def;
            }
        }

        int i(String k, int def) {
            return (int) l(k, def);
        }

        long need(String k) throws ApiError {
            long v = l(k, Long.MIN_VALUE);
            if (v == Long.MIN_VALUE) throw err("INVALID_PARAMS");
            return v;
        }
    }

    private ReplacementServer(int port, int imPort, File dataDir) throws Exception {
        store = new Store(dataDir);
        tokens = new Tokens(store);
        im = new ImServer(this, imPort);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(new File(System.getProperty("dianjian.keystore", KEY_STORE)).toPath())) {
            ks.load(in, KEY_PASS);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEY_PASS);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOST), port), 64);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.setExecutor(workers);
        http.createContext("/", this::exchange);
        accounts = new AccountApi(this);
        new SocialApi(this);
        new PostApi(this);
        new ChatApi(this);
        new MediaApi(this);
    }

    /**
     * Starts the server on HOST. port and imPort 0 take any free port; dataDir null keeps the
     * state in memory only.
     */
    public static ReplacementServer start(int port, int imPort, File dataDir) throws Exception {
        ReplacementServer s = new ReplacementServer(port, imPort, dataDir);
        s.http.start();
        s.im.start();
        s.saver.scheduleWithFixedDelay(s::save, 1, 1, TimeUnit.SECONDS);
        log("API https://" + HOST + ":" + s.port() + "  IM " + HOST + ":" + s.imPort()
                + "  data " + (dataDir == null ? "in memory" : dataDir.getAbsolutePath()));
        return s;
    }

    public void stop() {
        http.stop(0);
        im.stop();
        saver.shutdownNow();
        workers.shutdown();
        save();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public int imPort() {
        return im.port();
    }

    /** A user with a complete profile, as registration leaves one: {"token", "user"} like /login. */
    public org.json.JSONObject seedUser(String tel, String nickname, String pwd) {
        return accounts.seed(tel, nickname, pwd);
    }

    /** A file on the CDN, as an upload leaves one (e.g. another user's photo); its key. */
    public String seedFile(byte[] data) throws IOException {
        return MediaApi.store(store, data);
    }

    /** Offers a release of the app: its package goes on the CDN and /config/version names it. */
    public org.json.JSONObject release(String version, byte[] pkg, boolean force, String info) throws IOException {
        return MediaApi.release(store, version, pkg, force, info);
    }

    /** The whole stored state (one JSON object of tables), for a look at what the app changed. */
    public org.json.JSONObject state() {
        return store.db;
    }

    public String baseUrl() {
        return "https://" + HOST + ":" + port();
    }

    private void save() {
        try {
            store.save();
        } catch (IOException e) {
            log("saving state failed: " + e);
        }
    }

    static void log(String line) {
        System.out.println("[server] " + line);
    }

    void route(String path, Handler h) {
        routes.put(path, h);
    }

    private void exchange(HttpExchange ex) throws IOException {
        try {
            Req r = new Req();
            r.path = ex.getRequestURI().getPath();
            parse(ex, r);
            Handler h = routes.get(r.path);
            if (h == null && r.path.startsWith("/cdn/")) h = routes.get("/cdn/");
            if (h == null && r.path.matches("/(h5|activity)/\\d+/page/.+")) h = routes.get("/page");
            if (h == null && r.path.matches("/(h5|activity)/\\d+/action")) h = routes.get("/action");
            if (h == null) {
                send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            String version = ex.getRequestHeaders().getFirst("app-version");
            if (version != null && MediaApi.older(version, store.t("config").optString("minVersion", "1.0.0"))) {
                send(ex, 401, "application/json", J.o("code", "APP_VERSION_INCOMPATIBLE", "data",
                        MediaApi.versionRecord(store)).toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            Object out;
            synchronized (store) {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                r.claims = auth != null && auth.startsWith("Bearer ") ? tokens.check(auth.substring(7)) : null;
                if (r.claims != null) {
                    r.uid = r.claims.optLong("uid");
                    r.me = store.row("users", r.uid);
                }
                boolean open = OPEN.contains(r.path) || r.path.startsWith("/cdn/") || r.path.contains("/page/");
                if (r.me == null && !open) {
                    // 401 whose body reads as empty once line breaks are dropped: the app takes it
                    // as an expired login. (A body of no bytes at all gives no error stream.)
                    send(ex, 401, "text/plain", "\n".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                out = h.handle(r);
            }
            if (out instanceof Raw) {
                Raw raw = (Raw) out;
                send(ex, raw.status, raw.type, raw.body);
            } else {
                envelope(ex, "OK", out == null ? new JSONObject() : (JSONObject) out);
            }
        } catch (ApiError e) {
            envelope(ex, e.code, e.data);
        } catch (Exception e) {
            log(ex.getRequestURI().getPath() + " failed: " + e);
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void envelope(HttpExchange ex, String code, JSONObject data) throws IOException {
        send(ex, 200, "application/json;charset=utf-8",
                J.o("code", code, "data", data).toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        if (body == null || body.length == 0) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Query string, form body or multipart body (text fields, and the part named "file"). */
    private static void parse(HttpExchange ex, Req r) throws IOException {
        form(ex.getRequestURI().getRawQuery(), r.p);
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || body.length == 0) return;
        if (type.startsWith("application/x-www-form-urlencoded")) {
            form(new String(body, StandardCharsets.UTF_8), r.p);
        } else if (type.startsWith("multipart/form-data") && type.contains("boundary=")) {
            byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "").trim())
                    .getBytes(StandardCharsets.ISO_8859_1);
            int at = indexOf(body, boundary, 0);
            while (at >= 0) {
                int start = at + boundary.length + 2;
                int next = indexOf(body, boundary, start);
                if (next < 0 || start > body.length) break;
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (headEnd < 0 || headEnd > next) break;
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
                String name = between(head, "name=\"", "\"");
                if (head.contains("filename=")) r.file = content;
                else if (name != null) r.p.put(name, new String(content, StandardCharsets.UTF_8));
                at = next;
            }
        }
    }

    private static String between(String s, String from, String to) {
        int a = s.indexOf(from);
        if (a < 0) return null;
        int b = s.indexOf(to, a + from.length());
        return b < 0 ? null : s.substring(a + from.length(), b);
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static void form(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException notForm) {
                // a body that is not a form (the crash reporter's upload): its fields stay out
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
