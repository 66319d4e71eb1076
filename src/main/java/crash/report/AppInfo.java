/*
 * Stand-in for a Bugly-internal class that the served crashreport 4.1.9.3 offers under no public
 * name: what a crash record says about the app and its user.
 */
package crash.report;

import android.content.Context;
import android.os.Build;

import com.tencent.bugly.crashreport.CrashReport;

import java.util.HashMap;
import java.util.Map;

import club.bradelix.dianjian.base.DYApplication;

public final class AppInfo {
    public final Context context;
    public String channel = "";
    private String userId;

    public AppInfo(Context context) {
        this.context = context;
        refresh();
    }

    public String getAppVersion() {
        return AppInfoSource.create(context).appVersion;
    }

    public String getUserId() {
        return userId;
    }

    /** Reads the signed-in user again. */
    public void refresh() {
        userId = DYApplication.authToken == null ? "" : String.valueOf(DYApplication.authToken.uid);
    }

    /** The system build the app runs on. */
    public String getBuildTag() {
        return Build.FINGERPRINT;
    }

    /** The key-values put with CrashReport.putUserData. */
    public Map<String, String> getUserData() {
        Map<String, String> data = new HashMap<>();
        for (String key : CrashReport.getAllUserDataKeys(context)) {
            data.put(key, CrashReport.getUserData(context, key));
        }
        return data;
    }
}
