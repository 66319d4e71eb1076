/*
 * Stand-in for a Bugly-internal class that the served crashreport 4.1.9.3 offers under no public
 * name: the Java crash handler's parts, as CrashModule2 assembles them. Catching crashes is the
 * served crash reporter's work (SdkInitializer starts it).
 */
package crash.report;

import android.content.Context;

public final class CrashHandler {
    public static CrashHandler instance;
    public final Context context;
    public final AppInfoSource appInfo;
    public final UploadDispatcher dispatcher;
    public final CrashRecordManager records;

    public CrashHandler(Context context, AppInfoSource appInfo, UploadDispatcher dispatcher, CrashRecordManager records) {
        this.context = context;
        this.appInfo = appInfo;
        this.dispatcher = dispatcher;
        this.records = records;
    }
}
