/*
 * Stand-in for a Bugly-internal class that the served crashreport 4.1.9.3 offers under no public
 * name: the uploader's parts, as CrashModule2 assembles them; CrashRecordManager.upload sends.
 */
package crash.report;

import android.content.Context;

public final class CrashUploader {
    public final Context context;
    public final AppInfoSource appInfo;
    public final CrashStrategyManager strategy;
    public final CrashRecordManager records;

    public CrashUploader(Context context, AppInfoSource appInfo, CrashStrategyManager strategy, CrashRecordManager records) {
        this.context = context;
        this.appInfo = appInfo;
        this.strategy = strategy;
        this.records = records;
    }
}
