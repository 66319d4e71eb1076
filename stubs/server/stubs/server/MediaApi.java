/*
 * Stand-in for the app's backend (part of the replacement server in stubs/server): files and
 * settings. Upload tokens and the multipart upload (answered {"code":"OK"} at top level), the CDN
 * that serves stored files by key, the place search in AMap's answer format over the places the
 * app has stored, /config (im_config, version), the crash-report post, the WebView pages (from
 * the folder stubs/server/pages) and what their scripts send to /h5|activity/{id}/action.
 */
package stubs.server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import org.json.JSONArray;
import org.json.JSONObject;

final class MediaApi extends Api {
    static final String APP_VERSION = "1.0.0";

    MediaApi(ReplacementServer s) {
        super(s);
        s.route("/upload/token", r -> {
            int count = r.i("count", 1);
            if (count < 1 || count > 9) throw err("INVALID_PARAMS");
            String ut = HexFormat.of().formatHex(Tokens.random(8));
            JSONObject tokens = new JSONObject();
            for (int i = 0; i < count; i++) {
                String key = ut + "_" + i;
                String token = Base64.getUrlEncoder().withoutPadding().encodeToString(Tokens.random(18));
                db.put("uploads", key, J.o("key", key, "ut", ut, "index", i, "uid", r.uid, "action", r.i("action", 0),
                        "token", token, "compressed", r.s("compressed"), "time", System.currentTimeMillis(), "done", false));
                J.put(tokens, key, token);
            }
            return J.o("tokens", tokens);
        });
        s.route("/upload", r -> {
            JSONObject f = db.row("uploads", r.s("key", ""));
            String code = "OK";
            if (f == null || !f.optString("token").equals(r.s("token")) || !f.optString("ut").equals(r.s("x:upload_token"))
                    || f.optBoolean("done")) code = "INVALID_FILE_TOKEN";
            else if (r.file == null || r.file.length == 0) code = "FILE_UPLOAD_FAILED";
            else {
                db.writeFile(f.optString("key"), r.file);
                J.put(f, "done", true);
                J.put(f, "size", r.file.length);
                BufferedImage image = null;
                try {
                    image = ImageIO.read(new ByteArrayInputStream(r.file));
                } catch (Exception ignored) {
                    // not an image ImageIO reads
                }
                if (image != null) {
                    J.put(f, "width", image.getWidth());
                    J.put(f, "height", image.getHeight());
                }
                int duration = adtsSeconds(r.file);
                if (duration >= 0) J.put(f, "duration", duration);
            }
            return new ReplacementServer.Raw(200, "application/json", J.o("code", code).toString().getBytes(StandardCharsets.UTF_8));
        });
        s.route("/cdn/", r -> {
            byte[] data = db.readFile(r.path.substring("/cdn/".length()));
            if (data == null) return new ReplacementServer.Raw(404, "text/plain", new byte[0]);
            return new ReplacementServer.Raw(200, mime(data), data);
        });
        s.route("/v3/place/around", this::places);
        s.route("/config", r -> {
            String name = r.s("name", "");
            if (name.equals("im_config")) {
                return J.o("value", J.o("ip", ReplacementServer.HOST, "port", s.imPort(), "pbk", s.im.publicKey()).toString());
            }
            Object value = db.t("config").opt(name);
            if (value == null) throw err("CONFIG_NOT_EXIST");
            return J.o("value", String.valueOf(value));
        });
        s.route("/config/version", r -> J.o("value", versionRecord(db).toString()));
        s.route("/config/post/colors", r -> {
            Object colors = db.t("config").opt("postColors");
            return colors == null ? null : J.o("colors", String.valueOf(colors));
        });
        s.route("/kv", r -> {
            long id = db.next("crash", 0);
            db.put("crashReports", id, J.o("id", id, "time", System.currentTimeMillis(), "fields", new JSONObject(r.p)));
            ReplacementServer.log("crash report " + id + " (" + r.p.size() + " fields)");
            return new ReplacementServer.Raw(200, "text/plain", ("" + id).getBytes(StandardCharsets.UTF_8));
        });
        s.route("/action", this::action);
        s.route("/page", r -> {
            File root = new File(System.getProperty("dianjian.pages", "stubs/server/pages")).getCanonicalFile();
            File f = new File(root, r.path.substring(1)).getCanonicalFile();
            if (!f.toPath().startsWith(root.toPath()) || !f.isFile()) return new ReplacementServer.Raw(404, "text/plain", new byte[0]);
            String name = f.getName();
            String type = name.endsWith(".html") ? "text/html;charset=utf-8" : name.endsWith(".js") ? "application/javascript"
                    : name.endsWith(".css") ? "text/css" : mime(Files.readAllBytes(f.toPath()));
            return new ReplacementServer.Raw(200, type, Files.readAllBytes(f.toPath()));
        });
    }

    /**
     * What the page's script sends (AWL.httpPost, "params": a JSON object) is the user's entry in
     * the page's activity, e.g. a sign-up or a vote; a later post replaces it. Every call, GET or
     * POST, answers how many have entered and the caller's entry.
     */
    private Object action(ReplacementServer.Req r) throws ReplacementServer.ApiError {
        String page = r.path.substring(1, r.path.length() - "/action".length());
        JSONObject entries = db.row("pageEntries", page);
        if (entries == null) entries = db.put("pageEntries", page, new JSONObject());
        if (r.p.containsKey("params")) {
            JSONObject params = J.obj(r.s("params"));
            if (params == null || params.length() == 0) throw err("INVALID_PARAMS");
            J.put(entries, String.valueOf(r.uid), J.o("params", params, "time", System.currentTimeMillis()));
        }
        JSONObject mine = entries.optJSONObject(String.valueOf(r.uid));
        return J.o("count", entries.length(), "mine", mine == null ? null : mine.opt("params"));
    }

    /** The release the server knows of; the app updates unless its version equals it. */
    static JSONObject versionRecord(Store db) {
        JSONObject v = db.t("config").optJSONObject("version");
        return v != null ? v : J.o("version", APP_VERSION, "sig", "", "force", false, "url", "", "info", "");
    }

    /** Stores a file under a new key of the CDN. */
    static String store(Store db, byte[] data) throws IOException {
        String key = HexFormat.of().formatHex(Tokens.random(8)) + "_0";
        db.writeFile(key, data);
        return key;
    }

    /**
     * Puts a release's package on the CDN and makes it the version /config/version offers; sig is
     * the SHA-1 of the package, which the app checks before it installs.
     */
    static JSONObject release(Store db, String version, byte[] pkg, boolean force, String info) throws IOException {
        String key = "release-" + version + ".apk";
        db.writeFile(key, pkg);
        String sig;
        try {
            sig = HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-1").digest(pkg));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        JSONObject v = J.o("version", version, "sig", sig, "force", force, "url", ReplacementServer.CDN + key, "info", info);
        J.put(db.t("config"), "version", v);
        return v;
    }

    /** Whether dotted version a is older than b. */
    static boolean older(String a, String b) {
        String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length && x[i].matches("\\d+") ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length && y[i].matches("\\d+") ? Integer.parseInt(y[i]) : 0;
            if (p != q) return p < q;
        }
        return false;
    }

    /**
     * Points of interest near `location` ("lon,lat") within `radius` metres: the named places
     * stored with users', posts' and topic chats' locations, nearest first, `offset` per `page`.
     */
    private Object places(ReplacementServer.Req r) {
        // AMap's own place search requires a key parameter and answers status "0" when it is
        // missing or invalid, but places reads no key, and whenever it answers, status is "1".
        String[] at = r.s("location", "0,0").split(",");
        double lon = Double.parseDouble(at[0].trim()), lat = Double.parseDouble(at.length > 1 ? at[1].trim() : "0");
        double radius = r.l("radius", 3000) / 1000.0;
        String keywords = r.s("keywords", "").trim();
        Map<String, JSONObject> seen = new LinkedHashMap<>();
        List<JSONObject> locations = new ArrayList<>();
        for (JSONObject u : db.rows("users")) if (u.optJSONObject("location") != null) locations.add(u.optJSONObject("location"));
        for (JSONObject p : db.rows("posts")) if (p.optJSONObject("location") != null) locations.add(p.optJSONObject("location"));
        for (JSONObject c : db.rows("topicChats")) if (J.obj(c.optString("location")) != null) locations.add(J.obj(c.optString("location")));
        for (JSONObject loc : locations) {
            String name = loc.optString("poi");
            if (name.isEmpty() || loc.optDouble("lat", 0) <= 0) continue;
            if (!keywords.isEmpty() && !name.contains(keywords) && !loc.optString("address").contains(keywords)) continue;
            double d = km(lat, lon, loc.optDouble("lat"), loc.optDouble("lon"));
            if (d > radius) continue;
            String id = "P" + Integer.toHexString((name + "@" + loc.optDouble("lat") + "," + loc.optDouble("lon")).hashCode());
            seen.putIfAbsent(id, J.o("id", id, "name", name, "location", loc.optDouble("lon") + "," + loc.optDouble("lat"),
                    "address", loc.optString("address"), "distance", String.valueOf(Math.round(d * 1000))));
        }
        List<JSONObject> pois = new ArrayList<>(seen.values());
        pois.sort(Comparator.comparingLong(p -> Long.parseLong(p.optString("distance"))));
        int size = Math.max(1, r.i("offset", 20));
        List<JSONObject> page = offsetPage(pois, (Math.max(1, r.i("page", 1)) - 1) * size, size);
        JSONObject out = J.o("status", "1", "info", "OK", "count", String.valueOf(pois.size()), "pois", list(page));
        return new ReplacementServer.Raw(200, "application/json;charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The length in seconds of ADTS-framed AAC (what the app records), or -1 if it isn't that. */
    static int adtsSeconds(byte[] b) {
        int at = 0, frames = 0, rate = 0;
        int[] rates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
        while (at + 7 <= b.length && (b[at] & 0xFF) == 0xFF && (b[at + 1] & 0xF0) == 0xF0) {
            int index = (b[at + 2] >> 2) & 0x0F;
            if (index >= rates.length) return -1;
            rate = rates[index];
            int length = ((b[at + 3] & 0x03) << 11) | ((b[at + 4] & 0xFF) << 3) | ((b[at + 5] & 0xE0) >> 5);
            if (length < 7) return -1;
            frames++;
            at += length;
        }
        return frames == 0 || rate == 0 ? -1 : Math.round(frames * 1024f / rate);
    }

    static String mime(byte[] d) {
        if (d.length > 3 && (d[0] & 0xFF) == 0xFF && (d[1] & 0xFF) == 0xD8) return "image/jpeg";
        if (d.length > 8 && d[0] == (byte) 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') return "image/png";
        if (d.length > 6 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') return "image/gif";
        if (d.length > 12 && d[0] == 'R' && d[1] == 'I' && d[8] == 'W' && d[9] == 'E') return "image/webp";
        if (d.length > 2 && (d[0] & 0xFF) == 0xFF && (d[1] & 0xF0) == 0xF0) return "audio/aac";
        return "application/octet-stream";
    }
}
