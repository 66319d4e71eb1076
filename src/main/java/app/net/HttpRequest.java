/*
 * Builds one HTTPS request, sends it and routes the outcome to the caller's callbacks. A caller
 * fills the public fields (method, url, parts, callbacks) and then calls execute on the current
 * thread, or start, which hands an ActionTask2 wrapping this object to the shared executor.
 * execute opens the connection and adds the auth, custom and version headers. For POST it writes a
 * urlencoded or multipart body, and readResponse then turns the status and body into a string,
 * JSON, error or stream callback. Failures are sorted into retries, toasts, 401 handling and
 * exceptionCallback, and onFinally runs after the last attempt.
 */
package app.net;

import app.api.ConfigStore;
import app.api.MediaSaver;
import app.callbacks.ActionTask2;
import app.errors.ApiException;
import app.errors.CancelException;
import app.model.AuthToken;
import app.model.InstallationPackage;

import android.database.sqlite.SQLiteDatabase;

import club.bradelix.dianjian.activity.BaseActivity;
import club.bradelix.dianjian.base.DYApplication;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public final class HttpRequest {
    /**
     * Unbounded cached pool shared by start and runAsync: it creates threads as needed and reuses
     * idle ones.
     */
    public static ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Must be set before execute. GET puts the parts into the URL, POST sends them as the body,
     * and any other method sends no parameters at all.
     */
    public String method;
    public String url;
    public Map<String, String> headers;
    /**
     * GET and urlencoded POST need every entry to be a FieldPart, because encodeParams casts them.
     * Multipart POST also accepts FilePart and BytesPart.
     */
    public ArrayList<Part> parts = new ArrayList<>();
    public SuccessCallback<JSONObject> jsonCallback;
    public SuccessCallback<String> stringCallback;
    public ErrorCallback<String, JSONObject> errorCallback;
    public FailureCallback exceptionCallback;
    public SuccessCallback<InputStream> streamCallback;
    public ProgressListener progressListener;
    /**
     * readResponse sets this before it checks the status, so error responses fill it too.
     */
    public Map<String, List<String>> responseHeaders;
    /**
     * Holds DYApplication.activeCount as it was at construction. A 401 without a body logs the
     * user out only while the counter still has this value.
     */
    public int sessionId;
    public boolean noAuth = false;
    public boolean useSsl = true;
    /** 1表示form-urlencoded，2表示multipart */
    public int requestType = 1;
    /** 1表示字符串，2表示字节流 */
    public int responseType = 1;
    public Timeouts timeouts = new Timeouts();
    public boolean sendAppVersion = true;
    /**
     * Suppresses only the timeout, disconnect and handshake toasts. The generic failure toast and
     * the 401 messages ignore this flag.
     */
    public boolean silent = false;
    /** 上次提示网络断开的时间 */
    public volatile long lastNetworkToast = 0L;
    /**
     * Runs once, after the final attempt, whether that attempt succeeded or failed.
     */
    public Runnable onFinally;
    /**
     * Replaces the timeout toast only. Unreachable-host and refused-connection failures still use
     * the throttled toast.
     */
    public Runnable onNetworkError;
    public Runnable onVersionError;
    /** How many more times execute() sends the request when the host cannot be reached. */
    public int retryCount;
    /**
     * The catch block sets this and the finally block reads it, so the resend starts only after
     * the failed connection has been disconnected.
     */
    private boolean retrying;

    /** The replacement server (stubs/server) that stands for the backend: global_config "server_base". */
    public static final String DEFAULT_SERVER = "https://127.0.0.1:8443";
    /**
     * mapHost rewrites a URL only when its host equals one of these entries exactly. Path and
     * query are kept.
     */
    static final List<String> API_HOSTS = java.util.Arrays.asList("api.service.example", "api.app.example", "api.example",
            "api.chat.example", "api.im-service.example", "api.sample.example", "api.sample-app.example", "backend.example",
            "api.dianjian.bradelix.club", "api.app.service.example", "restapi.amap.com", "h.trace.qq.com");
    static final List<String> CDN_HOSTS = java.util.Arrays.asList("ugc.cdn.example", "ugc.cdn.service.example",
            "ugc.cdn.app.example", "ugc-cdn.example", "ugc.cdn.sample.example", "cdn.example", "media.example",
            "ugc.cdn.app.service.example");

    /** Points the placeholder hosts of the backend, its CDN and upload host at the server that global_config names. */
    public static String mapHost(String url) {
        // Only https URLs are rewritten. Null and any other scheme are returned unchanged.
        if (url == null || !url.startsWith("https://")) return url;
        // Index 8 is just past the scheme prefix, so the first slash after it ends the host.
        // Without such a slash the whole remainder is the host and rest is empty.
        int end = url.indexOf('/', 8);
        String host = url.substring(8, end < 0 ? url.length() : end), rest = end < 0 ? "" : url.substring(end);
        android.content.Context c = DYApplication.appContext;
        // Without an application context the built-in default is used. Otherwise the stored
        // preference is read, falling back to the same default.
        String base = c == null ? DEFAULT_SERVER : c.getSharedPreferences("global_config", 0).getString("server_base", DEFAULT_SERVER);
        // CDN hosts get a /cdn prefix, so a path /a.jpg becomes base + /cdn/a.jpg. The upload host
        // gets /upload the same way, and API hosts map onto base with no prefix.
        if (CDN_HOSTS.contains(host)) return base + "/cdn" + rest;
        if (host.equals("upload.qiniup.com")) return base + "/upload" + rest;
        return API_HOSTS.contains(host) ? base + rest : url;
    }

    public HttpRequest(String url) {
        // The URL is mapped only here, so a url assigned later bypasses mapHost.
        this.url = mapHost(url);
        sessionId = DYApplication.activeCount.get();
    }

    /**
     * A bearer token is added only when one is stored and non-empty. Otherwise the request goes
     * out without an Authorization header.
     */
    public static void addAuthHeader(HttpsURLConnection conn) {
        AuthToken auth = DYApplication.authToken;
        if (auth != null) {
            String token = auth.token;
            if (!AppUtils.isEmpty(token)) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }
        }
    }

    /**
     * Builds a trust store holding only the bundled CA certificate, so with useSsl on, the
     * handshake succeeds only for servers whose chain leads to it. Each call builds a new context.
     * Any failure, such as a missing asset, becomes a RuntimeException, which execute's catch
     * treats as a generic failure.
     */
    public static SSLSocketFactory createSslSocketFactory() {
        String str;
        SSLContext sslContext;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            InputStream in = DYApplication.appContext.getAssets().open("api.dianjian.bradelix.club.pem");
            X509Certificate ca;
            try {
                ca = (X509Certificate) cf.generateCertificate(in);
            } finally {
                in.close();
            }
            str = "ca";

            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) initializes an empty keystore, which has to happen before any entry
            // can be set.
            keyStore.load(null, null);
            keyStore.setCertificateEntry(str, ca);

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);

            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), new SecureRandom());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return sslContext.getSocketFactory();
    }

    /**
     * GET请求的URL编码
     */
    public final String buildUrl() {
        // Appends the encoded parts as a query string. With no parts the URL is returned
        // unchanged, which keeps encodeParams from running on an empty list.
        String url = this.url;
        if (parts.size() > 0) {
            url = url + "?" + encodeParams();
        }
        return url;
    }

    /**
     * 执行请求
     */
    public final void execute() {
        HttpsURLConnection conn = null;
        try {
            // A URL that does not yield an HTTPS connection fails this cast, and the catch below
            // handles it as a generic failure.
            conn = (HttpsURLConnection) (method.equals("GET") ? new URL(buildUrl()) : new URL(url)).openConnection();

            // With useSsl off, the platform's default trust store decides the handshake.
            if (useSsl) conn.setSSLSocketFactory(createSslSocketFactory());

            conn.setRequestMethod(method);
            applyTimeouts(conn);

            if (!noAuth) addAuthHeader(conn);

            // These are applied after the auth header, so an Authorization entry here overrides
            // the token. The app-version header set next overrides any entry of that name.
            if (headers != null) {
                for (String key : headers.keySet()) {
                    conn.setRequestProperty(key, headers.get(key));
                }
            }

            if (sendAppVersion) {
                conn.setRequestProperty("app-version", "1.0.0");
            }

            // POST写入数据
            if (method.equals("POST") && parts.size() > 0) {
                // Android's connection allows the body without this; the JVM's requires it.
                conn.setDoOutput(true);
                OutputStream out;
                // requestType 1 sends urlencoded fields, and any other value falls through to
                // multipart.
                if (requestType == 1) {
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
                    out = conn.getOutputStream();
                    // Writes the same name=value&... string that GET would append to the URL, as
                    // UTF-8 bytes.
                    out.write(encodeParams().getBytes(Charset.forName("UTF-8")));
                } else {
                    // A random UUID with its dashes removed gives a 32-character hex boundary,
                    // which is unlikely to occur inside the content.
                    String boundary = UUID.randomUUID().toString().replace("-", "");
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    conn.setRequestProperty("Connection", "close");

                    out = conn.getOutputStream();

                    for (int i = 0; i < parts.size(); i++) {
                        if (parts.get(i) instanceof FieldPart) {
                            FieldPart part = (FieldPart) parts.get(i);
                            // A text field is written as boundary line, disposition with the name,
                            // text/plain type, blank line, value and CRLF.
                            String property = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part.name
                                + "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + part.value + "\r\n";

                            out.write(property.getBytes());
                        } else {
                            Part part = parts.get(i);
                            StringBuilder builder = new StringBuilder();
                            // Every non-field part gets the generated file name dy_img_ plus its
                            // index in parts, so the third part is sent as dy_img_2 whatever the
                            // real file is called.
                            builder.append("--").append(boundary).append("\r\n")
                                   .append("Content-Disposition: form-data; name=\"").append(parts.get(i).name).append("\"; filename=")
                                   .append("\"").append("dy_img_").append(i).append("\"").append("\r\n");

                            BufferedInputStream input;
                            if (part instanceof FilePart) {
                                input = new BufferedInputStream(new FileInputStream(((FilePart) part).file));
                            } else {
                                // A part that is neither FieldPart nor FilePart must be a
                                // BytesPart, or this cast throws.
                                input = new BufferedInputStream(new ByteArrayInputStream(((BytesPart) part).bytes));
                            }
                            try {

                            // The part's Content-Type comes from MediaSaver.detectMimeType on its
                            // stream, and the blank line that follows ends the part headers.
                            builder.append("Content-Type: ")
                                   .append(MediaSaver.detectMimeType(input)).append("\r\n")
                                   .append("\r\n");

                            out.write(builder.toString().getBytes());
                            byte[] buf = new byte[4096];
                            long readed = 0l;
                            int len;
                            // Copies the part in 4096-byte chunks and flushes each one, so the
                            // reported progress follows what has been written.
                            while ((len = input.read(buf, 0, 4096)) > 0) {
                                out.write(buf, 0, len);
                                out.flush();
                                //报告上传进度
                                ProgressListener listener = progressListener;
                                // The count is cumulative per part, since readed restarts for
                                // every part. For example, a 10000-byte part reports 4096, 8192,
                                // 10000.
                                if (listener != null) {
                                    readed += len;
                                    listener.reportProgress(readed);
                                }
                            }

                            } finally {
                                input.close();
                            }
                            // CRLF ends the part's content before the next boundary line.
                            out.write("\r\n".getBytes());
                        }
                        // The closing boundary, which is the boundary with two trailing dashes,
                        // follows the last part whatever kind it is.
                        if (i == parts.size() - 1) {
                            out.write(("--" + boundary + "--" + "\r\n").getBytes());
                        }
                    }
                }

                out.flush();
                // Closing completes the body before readResponse asks for the status.
                out.close();
            }
            // 读取响应
            readResponse(conn);
        } catch (Exception ex) {
            ex.printStackTrace();
            synchronized (AppUtils.class) {

            }
            // A request with retries left is sent again (from finally) when the host could not be
            // reached, before any callback hears of the failure.
            if (retryCount > 0 && (ex instanceof SocketTimeoutException || ex instanceof UnknownHostException || ex instanceof ConnectException)) {
                // With retryCount 2 a request makes at most three attempts. Returning here skips
                // every toast and callback, and finally then calls execute again.
                retryCount--;
                retrying = true;
                return;
            }
            // May be null, and every toast and message below checks for that.
            BaseActivity act = DYApplication.getCurrentActivity();
            boolean cancel = false;
            // Timeouts, unreachable hosts, refused connections and handshake failures all count as
            // cancel. exceptionCallback then gets a CancelException, and the generic toast is skipped.
            if (ex instanceof SocketTimeoutException) {
                cancel = true;
                if (onNetworkError != null) {
                    onNetworkError.run();
                } else if (!silent && act != null) {
                    act.showToast("请求超时");
                }
            } else if (ex instanceof UnknownHostException || ex instanceof ConnectException) {
                cancel = true;
                long now = System.currentTimeMillis();
                long expire = this.lastNetworkToast + 5000l;
                // Shows the disconnect toast at most once per 5000 ms. A failure at t=12000 after
                // a toast at t=8000 stays quiet because 8000+5000 > 12000. The timestamp is
                // updated even when silent is set or no activity exists.
                if (expire <= now) {
                    this.lastNetworkToast = now;
                    if (!silent && act != null) {
                        act.showToast("网络已断开");
                    }
                }
            } else if (ex instanceof SSLHandshakeException) {
                cancel = true;
                // A handshake failure is reported as an outdated app, and onVersionError replaces
                // the toast when it is set.
                if (onVersionError != null) {
                    onVersionError.run();
                } else if (!silent && act != null) {
                    act.showToast("版本落后，请升级APP");
                }
            }

            // Marks a 401 handled here. This suppresses the generic toast but still calls exceptionCallback.
            boolean ex2 = false;
            // readResponse throws ApiException for every non-200 status, and getData carries the
            // error body text.
            if (ex instanceof ApiException) {
                ApiException apiEx = (ApiException) ex;
                int code = apiEx.getCode();
                String respJson = apiEx.getData();
                // A 401 with a body must be JSON with "code" and "data". Otherwise a
                // RuntimeException escapes execute, skipping exceptionCallback; finally still runs.
                if (code == 401) {
                    // 用户鉴权未通过
                    ex2 = true;
                    // With a body, the server's code decides what happens. An empty body means the
                    // session expired, and logout happens only while activeCount still equals the
                    // value captured at construction.
                    if (!AppUtils.isEmpty(respJson)) {
                        String errCode;
                        JSONObject data;
                        try {
                            JSONObject json = new JSONObject(respJson);
                            errCode = json.getString("code");
                            data = json.getJSONObject("data");
                        } catch (JSONException ex1) {
                            throw new RuntimeException(ex1);
                        }

                        if ("APP_VERSION_INCOMPATIBLE".equals(errCode)) {
                            // 客户端太老了，走更新逻辑
                            InstallationPackage pack = null;
                            SQLiteDatabase db = DYApplication.database;
                            if (db != null && db.isOpen()) {
                                // The stored package is read only while the database is open.
                                // Otherwise it counts as absent and a new one is built.
                                pack = ConfigStore.getInstallationProgress();
                            }

                            String version = data.optString("version");
                            String sig = data.optString("sig");
                            boolean force = data.optBoolean("force");
                            // A new record is built and saved when nothing is stored or when
                            // version, sig or force differ from it. An identical offer reuses the
                            // stored record as it is.
                            if (pack == null || !version.equals(pack.version)
                                || !sig.equals(pack.signature) || force != pack.force) {
                                // 不等于数据库已有的
                                try {
                                    // Before data becomes an InstallationPackage it is reshaped:
                                    // force as 1 or 0, status 0, and sig copied to signature.
                                    data.put("force", force ? 1 : 0);
                                    data.put("status", 0);
                                    data.put("signature", data.optString("sig"));
                                } catch (JSONException ex1) {
                                    throw new RuntimeException(ex1);
                                }
                                pack = InstallationPackage.fromJson(data);

                                SQLiteDatabase db2 = DYApplication.database;
                                if (db2 != null && db2.isOpen()) {
                                    ConfigStore.saveInstallationProgress(pack);
                                }
                            }

                            // Gets whichever package is current, whether newly built or stored.
                            ImageUtils.showDialogOnce(pack);
                        } else {
                            // end is read as epoch milliseconds in the device's time zone, and a
                            // missing end gives 0, the epoch itself. Error codes other than the
                            // two below show nothing.
                            String end = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(data.optLong("end")));
                            if (act != null && "USER_STATUS_SILENCE".equals(errCode)) {
                                act.showMessage("您已被禁言至\n" + end);
                            } else if (act != null && "USER_STATUS_NO_LANDING".equals(errCode)) {
                                act.showMessage("您已被禁止登录至\n" + end);
                            }
                        }
                    } else if (sessionId == DYApplication.activeCount.get()) {
                        // 当前会话还有意义才注销
                        ImageUtils.handleLoginExpired();
                    }
                }
            }

            // exceptionCallback takes precedence over the generic toast.
            Exception err = ex;
            if (exceptionCallback != null) {
                // 业务层处理异常
                if (cancel) {
                    // Only here is the original wrapped. Timeout, unreachable-host, refused and
                    // handshake failures reach the callback as a CancelException with the cause
                    // inside. Every other exception, ApiException included, is passed as it is.
                    err = new CancelException(ex);
                }
                exceptionCallback.onFailure(err);
            } else if (!ex2 && !cancel) {
                // 应用层统一处理异常
                if (act != null) act.showToast("发生了点故障");
            }
        } finally {
            // Disconnecting before any resend means each attempt opens its own connection.
            if (conn != null) conn.disconnect();
            if (retrying) {
                retrying = false;
                // The resend runs recursively on the same thread with retryCount already lowered,
                // so onFinally is left to the last attempt's finally.
                execute();
            } else if (onFinally != null) onFinally.run();
        }
    }

    /** 编码请求参数 */
    public final String encodeParams() {
        // Joins the parts as name=value pairs, both URL-encoded in UTF-8, separated by '&'. For
        // example, a=1 and b=x y give a=1&b=x+y.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            FieldPart part = (FieldPart) parts.get(i);
            try {
                builder.append(URLEncoder.encode(part.name, "UTF-8"));
                builder.append("=");
                builder.append(URLEncoder.encode(part.value, "UTF-8"));
                builder.append("&");
            } catch (UnsupportedEncodingException ex) {
                throw new RuntimeException(ex);
            }
        }
        // Drops the trailing '&'. With no parts the builder is empty and delete(-1, 0) throws, so
        // both callers check that parts is not empty first.
        builder.delete(builder.length() - 1, builder.length());
        return builder.toString();
    }

    public final void addParam(String name, String value) {
        // A null value leaves the parameter out entirely instead of sending it empty.
        if (value != null) {
            FieldPart pair = new FieldPart(name, value);
            parts.add(pair);
        }
    }

    /** 解析数据 */
    public final void readResponse(HttpsURLConnection conn) throws IOException, JSONException {
        responseHeaders = conn.getHeaderFields();
        // Any status other than 200, other 2xx codes included, is thrown as an ApiException, which
        // execute's catch handles along with the 401 logic.
        int code = conn.getResponseCode();
        if (code != 200) {
            StringBuilder builder = new StringBuilder();
            InputStream errStream = conn.getErrorStream();
            // A missing error stream reads as an empty body, and the error body's lines are joined
            // without separators.
            BufferedReader reader = new BufferedReader(new InputStreamReader(errStream != null ? errStream : new ByteArrayInputStream(new byte[0])));
            String line;
            try {
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }

                reader.close();
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
            String info = builder.toString();
            throw new ApiException(code, info);
        }

        InputStream in = conn.getInputStream();
        // responseType 1 reads the body as text. Any other value hands the raw stream to
        // streamCallback.
        if (responseType == 1) {
            StringBuilder builder = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));

            String line;
            while ((line = reader.readLine()) != null) {
                // Each line gets a trailing newline, so a one-line body {"code":"OK"} becomes that
                // text plus "\n".
                builder.append(line).append("\n");
            }

            // An empty body throws, and execute's catch reports it as a generic failure.
            if (builder.length() == 0) {
                throw new RuntimeException("empty response");
            }
            String json = builder.toString();
            reader.close();

            // A stringCallback gets the raw text, and JSON parsing and the code check are skipped.
            if (stringCallback != null) {
                stringCallback.onSuccess(json);
            } else {
                // Without stringCallback, the body must be JSON with a "code". "OK" goes to jsonCallback,
                // anything else to errorCallback; "data" defaults to an empty object. A null callback
                // silently drops the result.
                JSONObject result = new JSONObject(json);
                String status = result.getString("code");
                if ("OK".equals(status)) {
                    if (jsonCallback != null) {
                        JSONObject data;
                        if (result.has("data")) {
                            data = result.getJSONObject("data");
                        } else {
                            data = new JSONObject();
                        }
                        jsonCallback.onSuccess(data);
                    }
                } else if (errorCallback != null) {
                    JSONObject data;
                    if (result.has("data")) {
                        data = result.getJSONObject("data");
                    } else {
                        data = new JSONObject();
                    }
                    errorCallback.onError(status, data);
                }
            }
        } else {
            // The stream is passed unread and unclosed. execute's finally disconnects once this
            // returns, so reading has to finish inside the callback.
            streamCallback.onSuccess(in);
        }
    }

    // 请求数据的参数项
    public static class Part {
        /**
         * The form field name. FilePart and BytesPart always use "file".
         */
        public String name;

        public Part(String name) {
            this.name = name;
        }
    }

    public static final class FieldPart extends Part {
        public String value;

        public FieldPart(String name, String value) {
            super(name);
            this.value = value;
        }
    }

    public static final class FilePart extends Part {
        public File file;

        public FilePart(File file) {
            super("file");
            this.file = file;
        }
    }

    public static final class BytesPart extends Part {
        public byte[] bytes;

        public BytesPart(byte[] bytes) {
            super("file");
            this.bytes = bytes;
        }
    }

    /** 请求超时 */
    public final class Timeouts {
        /**
         * Both values are milliseconds. A null leaves the connection's own default in place,
         * because applyTimeouts skips it.
         */
        public Integer connectTimeout = 5000;
        public Integer readTimeout = 5000;
    }

    /**
     * Gets the bytes of the current part sent so far while a multipart body uploads.
     */
    public interface ProgressListener {
        void reportProgress(long current);
    }

    public static void runAsync(Runnable run) {
        // Runs any task on the shared pool. No request object is involved.
        executor.execute(run);
    }

    public final void start() {
        // Moves the request off the calling thread by submitting an ActionTask2 that wraps this
        // object.
        executor.execute(new ActionTask2(29, this));
    }

    /**
     * 配置请求超时
     */
    public final void applyTimeouts(HttpsURLConnection conn) {
        if (timeouts.connectTimeout != null) {
            conn.setConnectTimeout(timeouts.connectTimeout);
        }

        if (timeouts.readTimeout != null) {
            conn.setReadTimeout(timeouts.readTimeout);
        }
    }
}
