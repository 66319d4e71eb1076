/*
 * Stand-in for the app's backend (part of the replacement server in stubs/server): its storage.
 * Every table is a JSON object of rows keyed by id, relations are tables of "a>b" keys, and the
 * whole state is one JSON document, kept in memory and, when a folder is given, written to
 * <folder>/state.json (uploaded files go to <folder>/files/<key>).
 */
package stubs.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Store {
    final File dir;
    final JSONObject db;
    private final Map<String, byte[]> memFiles = new ConcurrentHashMap<>();
    private String saved = "";

    Store(File dir) throws IOException, JSONException {
        this.dir = dir;
        File state = dir == null ? null : new File(dir, "state.json");
        db = state != null && state.exists()
                ? new JSONObject(new String(Files.readAllBytes(state.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
        if (dir != null) new File(dir, "files").mkdirs();
    }

    /** A table, created on first use. */
    synchronized JSONObject t(String name) {
        JSONObject t = db.optJSONObject(name);
        if (t == null) {
            t = new JSONObject();
            J.put(db, name, t);
        }
        return t;
    }

    synchronized JSONObject row(String table, Object id) {
        return t(table).optJSONObject(String.valueOf(id));
    }

    synchronized JSONObject put(String table, Object id, JSONObject row) {
        J.put(t(table), String.valueOf(id), row);
        return row;
    }

    synchronized void remove(String table, Object id) {
        t(table).remove(String.valueOf(id));
    }

    synchronized List<JSONObject> rows(String table) {
        JSONObject t = t(table);
        List<JSONObject> list = new ArrayList<>(t.length());
        for (String k : t.keySet()) list.add(t.optJSONObject(k));
        return list;
    }

    /** The next value of a named counter, starting after `start`. */
    synchronized long next(String counter, long start) {
        JSONObject c = t("counters");
        long v = Math.max(c.optLong(counter, start), start) + 1;
        J.put(c, counter, v);
        return v;
    }

    /** Relation sets: a key such as "10000002>10000003" is present or not. */
    synchronized boolean has(String set, Object key) {
        return t(set).has(String.valueOf(key));
    }

    synchronized void set(String set, Object key, boolean on) {
        if (on) J.put(t(set), String.valueOf(key), System.currentTimeMillis());
        else t(set).remove(String.valueOf(key));
    }

    synchronized long since(String set, Object key) {
        return t(set).optLong(String.valueOf(key));
    }

    /** Keys of a relation set that start with `prefix` (e.g. "10000002>"), their remainder. */
    synchronized List<String> keys(String set, String prefix) {
        List<String> out = new ArrayList<>();
        for (String k : t(set).keySet()) if (k.startsWith(prefix)) out.add(k.substring(prefix.length()));
        return out;
    }

    synchronized List<String> keysEnding(String set, String suffix) {
        List<String> out = new ArrayList<>();
        for (String k : t(set).keySet()) if (k.endsWith(suffix)) out.add(k.substring(0, k.length() - suffix.length()));
        return out;
    }

    void writeFile(String key, byte[] data) throws IOException {
        if (dir == null) memFiles.put(key, data);
        else Files.write(new File(new File(dir, "files"), key).toPath(), data);
    }

    byte[] readFile(String key) throws IOException {
        if (key.contains("/") || key.contains("\\") || key.startsWith(".")) return null;
        if (dir == null) return memFiles.get(key);
        File f = new File(new File(dir, "files"), key);
        return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
    }

    /** Writes state.json when the state changed since the last write. */
    void save() throws IOException {
        if (dir == null) return;
        String now;
        synchronized (this) {
            now = db.toString();
        }
        if (now.equals(saved)) return;
        File tmp = new File(dir, "state.json.tmp");
        Files.write(tmp.toPath(), now.getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), new File(dir, "state.json").toPath(), StandardCopyOption.REPLACE_EXISTING);
        saved = now;
    }

    static JSONArray array(Iterable<?> items) {
        JSONArray a = new JSONArray();
        for (Object o : items) a.put(o);
        return a;
    }
}
