/*
 * Stand-in for a Bugly-internal class that the served crashreport 4.1.9.3 offers under no public
 * name: what the reports say about the app.
 */
package crash.report;

import android.content.Context;
import android.content.pm.PackageManager;

import com.tencent.bugly.crashreport.crash.jni.NativeCrashHandler;

public final class AppInfoSource {
    private static AppInfoSource instance;
    public final String appVersion;
    public NativeCrashHandler nativeHandler;

    private AppInfoSource(String appVersion) {
        this.appVersion = appVersion;
    }

    public static synchronized AppInfoSource create(Context context) {
        if (instance == null) {
            String version;
            try {
                version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                version = "";
            }
            instance = new AppInfoSource(version == null ? "" : version);
        }
        return instance;
    }

    public static synchronized AppInfoSource getInstance() {
        return instance;
    }
}
