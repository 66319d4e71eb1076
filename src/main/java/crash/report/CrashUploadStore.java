/*
 * Stand-in for a Bugly-internal class that the served crashreport 4.1.9.3 offers under no public
 * name: report events (how an upload went, or that records expired) are kept in t_sla as form
 * bodies and posted to the report address (HttpPoster); the ones that went out are deleted.
 */
package crash.report;

import android.content.ContentValues;
import android.util.Pair;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A single shared instance keeps the events; rows live in t_sla until a post of them returns 200.
 */
public final class CrashUploadStore {
    /**
     * The JVM initializes Holder only on its first access, so the instance is created lazily and
     * only once.
     */
    public static final class Holder {
        public static final CrashUploadStore instance = new CrashUploadStore();
    }

    public static final class CrashStoreHolder {
        /**
         * Refers to Holder's object, so both holders return the same instance.
         */
        public static final CrashUploadStore instance = Holder.instance;
    }

    /**
     * One t_sla row: id is the key that replace and delete use, and data is the form body that
     * gets posted.
     */
    public static final class LocalCrashEntry {
        public String id;
        public long time;
        public String data;

        @Override
        public String toString() {
            return "LocalCrashEntry{id=" + id + ", time=" + time + ", data=" + data + '}';
        }
    }

    /** One event about crash record crashId of the given type. */
    public static class SlaEvent {
        public final String crashId, type, source, detail;
        public final long time, elapsed;
        public final boolean success;

        public SlaEvent(String crashId, String type, long time, boolean success, long elapsed, String source, String detail) {
            this.crashId = crashId;
            this.type = type;
            this.time = time;
            this.success = success;
            this.elapsed = elapsed;
            this.source = source;
            this.detail = detail;
        }

        /**
         * For example, crashId "a b", type "anr" and success true give
         * "crashId=a+b&type=anr&time=…&success=true&elapsed=…&source=…". The detail field is
         * appended only when it is non-null.
         */
        String form() {
            StringBuilder body = new StringBuilder("crashId=").append(encode(crashId)).append("&type=").append(encode(type))
                    .append("&time=").append(time).append("&success=").append(success).append("&elapsed=").append(elapsed)
                    .append("&source=").append(encode(source));
            if (detail != null) body.append("&detail=").append(encode(detail));
            return body.toString();
        }

        private static String encode(String value) {
            // A null value becomes empty, so a missing field still produces its "key=" pair.
            return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
        }
    }

    /** How an upload of a crash record went. */
    public static final class CrashEvent extends SlaEvent {
        public CrashEvent(String crashId, String type, long time, boolean success, long elapsed, String source, String detail) {
            super(crashId, type, time, success, elapsed, source, detail);
        }
    }

    /** Keeps the events and sends everything kept, on the upload thread. */
    public void reportEvents(List<? extends SlaEvent> events) {
        ArrayList<LocalCrashEntry> entries = new ArrayList<>(events.size());
        for (SlaEvent event : events) {
            LocalCrashEntry entry = new LocalCrashEntry();
            // The nanoTime suffix keeps the ids of two events about the same record and type
            // distinct, so replace does not overwrite the earlier row.
            entry.id = event.type + "_" + event.crashId + "_" + System.nanoTime();
            entry.time = System.currentTimeMillis();
            entry.data = event.form();
            ContentValues values = new ContentValues();
            values.put("_id", entry.id);
            values.put("_tm", entry.time);
            values.put("_dt", entry.data);
            // The row is written before dispatch, so an event stays stored even if its post fails
            // or never runs; only sendEntries deletes it.
            DatabaseHelper.getInstance().getWritableDatabase().replace("t_sla", null, values);
            entries.add(entry);
        }
        // An empty event list dispatches no task.
        if (!entries.isEmpty()) {
            UploadDispatcher.getInstance().dispatch(new UploadTask(entries));
        }
    }

    public static void deleteEntries(List<LocalCrashEntry> entries) {
        for (LocalCrashEntry entry : entries) {
            DatabaseHelper.getInstance().getWritableDatabase().delete("t_sla", "_id = ?", new String[]{entry.id});
        }
    }

    /**
     * Only posts answered with 200 count as sent. For example, with three entries where the second
     * gets 500, the first and third are deleted and the second stays in t_sla.
     */
    public static void sendEntries(List<LocalCrashEntry> entries) {
        ArrayList<LocalCrashEntry> sent = new ArrayList<>(entries.size());
        for (LocalCrashEntry entry : entries) {
            Pair<Integer, String> result = HttpPoster.postData(entry.data, new HashMap<>());
            if (result.first == 200) {
                sent.add(entry);
            }
        }
        // Deletion happens after all the posts, with only the entries that went out.
        deleteEntries(sent);
    }
}
