/*
 * Stand-in for a Bugly-internal class that the served crashreport 4.1.9.3 offers under no public
 * name: the database of crash records (t_cr: id, time, uploaded, kept, upload count, the record
 * as a parcel) and of report events waiting to go out (t_sla: id, time, the form-encoded event).
 */
package crash.report;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import club.bradelix.dianjian.base.DYApplication;

public final class DatabaseHelper extends SQLiteOpenHelper {
    public static DatabaseHelper instance;

    public DatabaseHelper(Context context) {
        super(context, "crash_report.db", null, 1);
    }

    public static synchronized DatabaseHelper getInstance() {
        if (instance == null) {
            instance = new DatabaseHelper(DYApplication.appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table t_cr (_id integer primary key, _tm integer, _up integer, _me integer, _uc integer, _dt blob)");
        db.execSQL("create table t_sla (_id text primary key, _tm integer, _dt text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Cursor query(String table, String[] columns, String selection, String orderBy, String limit) {
        return getWritableDatabase().query(table, columns, selection, null, null, null, orderBy, limit);
    }

    public int delete(String table, String where) {
        return getWritableDatabase().delete(table, where, null);
    }
}
