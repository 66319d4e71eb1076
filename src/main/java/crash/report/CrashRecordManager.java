/*
 * Stand-in for a Bugly-internal class that the served crashreport 4.1.9.3 offers under no public
 * name: stores crash records (CrashDetailBean, a Parcelable, kept as a parcel in t_cr) and sends
 * them as form posts to the report address (HttpPoster), telling UploadFinishCallback the outcome.
 */
package crash.report;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;

import com.tencent.bugly.crashreport.crash.CrashDetailBean;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CrashRecordManager {
    /** At most this many records are kept; the oldest beyond it are removable. */
    public static final int MAX_RECORDS = 100;
    /** Names of the crash types (CrashDetailBean.b) in report events. */
    public static final Map<Integer, String> crashTypeNames = new HashMap<>();
    public static final Map<Integer, String> eventTypes = crashTypeNames;
    /** Records found by the last loadRecords(). */
    public static int count;

    static {
        crashTypeNames.put(0, "java_crash");
        crashTypeNames.put(1, "native_crash");
        crashTypeNames.put(3, "anr");
    }

    public final Context context;
    public final DatabaseHelper database;
    public final CrashStrategyManager strategy;

    public CrashRecordManager(Context context, DatabaseHelper database, CrashStrategyManager strategy) {
        this.context = context;
        this.database = database;
        this.strategy = strategy;
    }

    public static ArrayList<CrashRecord> loadRecords() {
        ArrayList<CrashRecord> records = new ArrayList<>();
        Cursor cursor = DatabaseHelper.getInstance().query("t_cr", new String[]{"_id", "_tm", "_up", "_me", "_uc"}, null, "_tm", null);
        while (cursor.moveToNext()) {
            CrashRecord record = new CrashRecord();
            record.id = cursor.getLong(0);
            record.time = cursor.getLong(1);
            record.isUploaded = cursor.getInt(2) == 1;
            record.retained = cursor.getInt(3) == 1;
            record.uploadCount = cursor.getLong(4);
            records.add(record);
        }
        cursor.close();
        count = records.size();
        return records;
    }

    /** The oldest records beyond MAX_RECORDS (records come oldest first). */
    public static List<CrashRecord> findRemovable(ArrayList<CrashRecord> records) {
        return records.size() > MAX_RECORDS ? new ArrayList<>(records.subList(0, records.size() - MAX_RECORDS)) : Collections.emptyList();
    }

    public static ArrayList<CrashDetailBean> loadDetails(ArrayList<CrashRecord> records) {
        ArrayList<CrashDetailBean> details = new ArrayList<>(records.size());
        for (CrashRecord record : records) {
            Cursor cursor = DatabaseHelper.getInstance().getReadableDatabase().rawQuery("select _dt from t_cr where _id = ?",
                    new String[]{String.valueOf(record.id)});
            if (cursor.moveToFirst()) {
                byte[] data = cursor.getBlob(0);
                Parcel parcel = Parcel.obtain();
                parcel.unmarshall(data, 0, data.length);
                parcel.setDataPosition(0);
                CrashDetailBean bean = CrashDetailBean.CREATOR.createFromParcel(parcel);
                parcel.recycle();
                bean.a = record.id;
                details.add(bean);
            }
            cursor.close();
        }
        return details;
    }

    public static void deleteRecords(ArrayList<CrashRecord> records) {
        for (CrashRecord record : records) {
            DatabaseHelper.getInstance().getWritableDatabase().delete("t_cr", "_id = ?", new String[]{String.valueOf(record.id)});
        }
    }

    /** Stores the record (a new one when bean.a is 0, which then gets its id). */
    public static void updateCrashBean(CrashDetailBean bean) {
        Parcel parcel = Parcel.obtain();
        bean.writeToParcel(parcel, 0);
        ContentValues values = new ContentValues();
        values.put("_tm", bean.r);
        values.put("_up", bean.d ? 1 : 0);
        values.put("_me", bean.j ? 1 : 0);
        values.put("_uc", bean.l);
        values.put("_dt", parcel.marshall());
        parcel.recycle();
        if (bean.a > 0) {
            values.put("_id", bean.a);
        }
        bean.a = DatabaseHelper.getInstance().getWritableDatabase().replace("t_cr", null, values);
    }

    /**
     * Posts each record after delay ms, on the upload thread unless onThisThread; realtime tags the
     * report events. Nothing goes out while crash reports are off, unless force.
     */
    public void upload(ArrayList<CrashDetailBean> beans, long delay, boolean realtime, boolean onThisThread, boolean force) {
        if (!force && !strategy.crashReportEnabled) {
            return;
        }
        Runnable send = () -> {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                return;
            }
            long start = System.currentTimeMillis();
            boolean success = true;
            String detail = null;
            for (CrashDetailBean bean : beans) {
                android.util.Pair<Integer, String> result = HttpPoster.postData(form(bean), new HashMap<>());
                success &= result.first == 200;
                detail = result.second;
            }
            new UploadFinishCallback(start, beans, realtime).onUploadFinished(success, detail);
        };
        if (onThisThread) {
            send.run();
        } else {
            UploadDispatcher.getInstance().dispatch(send);
        }
    }

    private static String form(CrashDetailBean bean) {
        String[][] fields = {{"crashId", bean.c}, {"type", String.valueOf(bean.b)}, {"time", String.valueOf(bean.r)},
                {"appVersion", bean.e}, {"thread", bean.n}, {"process", bean.p}, {"exception", bean.A},
                {"message", bean.B}, {"stack", bean.q}};
        StringBuilder body = new StringBuilder();
        for (String[] field : fields) {
            if (field[1] == null) continue;
            if (body.length() > 0) body.append('&');
            body.append(field[0]).append('=').append(URLEncoder.encode(field[1], StandardCharsets.UTF_8));
        }
        return body.toString();
    }
}
