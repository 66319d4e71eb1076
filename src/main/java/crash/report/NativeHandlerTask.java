package crash.report;

import com.tencent.bugly.crashreport.crash.jni.NativeCrashHandler;

/**
 * Lets the native handler unblock SIGQUIT (native info 21, "true").
 */
public final class NativeHandlerTask implements Runnable {
    @Override
    public final void run() {
        NativeCrashHandler.getInstance().unBlockSigquit(true);
    }
}
