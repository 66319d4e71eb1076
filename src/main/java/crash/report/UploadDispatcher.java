/*
 * Stand-in for a Bugly-internal class that the served crashreport 4.1.9.3 offers under no public
 * name: runs uploads off the calling thread, one at a time.
 */
package crash.report;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class UploadDispatcher {
    private static final UploadDispatcher instance = new UploadDispatcher();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static UploadDispatcher getInstance() {
        return instance;
    }

    public void dispatch(Runnable upload) {
        executor.execute(upload);
    }
}
