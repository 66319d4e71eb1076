package sdk;

import android.app.Application;

import app.net.HttpRequest;

import com.tencent.bugly.crashreport.CrashReport;

/**
 * Starts the third-party SDKs once the user has agreed to the privacy terms (CheckTelActivity):
 * the crash reporter, whose reports go to the server HttpRequest maps the report host to. The AMap
 * location client follows from LocationHelper's first use.
 */
public final class SdkInitializer {
    /** The crash reporter's app id; the replacement server takes reports under any id. */
    public static final String CRASH_APP_ID = "dianjian";

    public static void init(Application application) {
        CrashReport.setServerUrl(HttpRequest.mapHost("https://h.trace.qq.com/kv"));
        CrashReport.initCrashReport(application, CRASH_APP_ID, false);
    }
}
