/*
 * Stand-in for a Bugly-internal class that the served crashreport 4.1.9.3 offers under no public
 * name: whether the crash being recorded follows an ANR (set by whoever handles the ANR).
 */
package crash.report;

import java.util.concurrent.atomic.AtomicBoolean;

public final class CrashManager {
    private static final CrashManager instance = new CrashManager();
    public final AnrHandler anrHandler = new AnrHandler();

    public static CrashManager getInstance() {
        return instance;
    }

    public static final class AnrHandler {
        public final AtomicBoolean anrFlag = new AtomicBoolean();
    }
}
