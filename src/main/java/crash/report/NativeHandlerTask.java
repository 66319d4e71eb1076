package crash.report;

import com.tencent.bugly.crashreport.crash.jni.NativeCrashHandler;

/**
 * Passes 21 and "true" to the handler returned by d().
 */
public final class NativeHandlerTask implements Runnable {
    @Override
    public final void run() {
        NativeCrashHandler.d().b(21, "true");
    }
}
