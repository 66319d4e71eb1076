/*
 * Builds the crash module by wiring one application context, the shared strategy manager and the
 * shared database helper into a record manager, an uploader and a crash handler. The app-info
 * object is created first and handed to both the uploader and the crash handler, and it gets the
 * native crash handler before the crash handler is built.
 */
package crash.report;

import android.content.Context;

import com.tencent.bugly.crashreport.crash.jni.NativeCrashHandler;

public final class CrashModule2 {
    public final Context context;
    public final NativeCrashHandler nativeHandler;
    public final CrashHandler crashHandler;
    public final CrashRecordManager database;
    public final CrashUploader uploader;
    public static int moduleId;
    public static CrashModule2 instance;

    public CrashModule2(Context context, UploadDispatcher uploadDispatcher) {
        moduleId = 1004;
        // Every component built below gets this converted context, never the caller's own context.
        this.context = CrashUtils.toApplicationContext(context);
        CrashStrategyManager crashStrategyManager = CrashStrategyManager.getInstance();
        DatabaseHelper databaseHelper;
        synchronized (DatabaseHelper.class) {
            databaseHelper = DatabaseHelper.instance;
        }
        databaseHelper = DatabaseHelper.getInstance();
        this.database = new CrashRecordManager(this.context, databaseHelper, crashStrategyManager);
        AppInfoSource appInfo = AppInfoSource.create(this.context);
        this.uploader = new CrashUploader(this.context, appInfo, crashStrategyManager, this.database);
        NativeCrashHandler handler;
        // The native handler is the process-wide one that the crash reporter creates when it
        // starts (null before that), read under the class lock.
        synchronized (NativeCrashHandler.class) {
            handler = NativeCrashHandler.getInstance();
        }
        this.nativeHandler = handler;
        // Set before the crash handler is created on the next lines, so the crash handler sees the
        // native handler through appInfo.
        appInfo.nativeHandler = nativeHandler;
        // The crash handler is a static singleton, so only the first module construction creates
        // it; later modules reuse that handler, which keeps the first module's dispatcher and
        // database.
        if (CrashHandler.instance == null) {
            CrashHandler.instance = new CrashHandler(this.context, appInfo, uploadDispatcher, this.database);
        }
        this.crashHandler = CrashHandler.instance;
    }

    /**
     * Returns whatever the static instance field holds, read under the class lock; the constructor
     * does not assign it, so this can return null.
     */
    public static synchronized CrashModule2 getInstance() {
        return instance;
    }
}
