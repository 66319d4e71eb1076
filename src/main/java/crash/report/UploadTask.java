/*
 * Stand-in for a Bugly-internal class that the served crashreport 4.1.9.3 offers under no public
 * name: sends stored report events.
 */
package crash.report;

import java.util.ArrayList;

public final class UploadTask implements Runnable {
    public final ArrayList<CrashUploadStore.LocalCrashEntry> entries;

    public UploadTask(ArrayList<CrashUploadStore.LocalCrashEntry> entries) {
        this.entries = entries;
    }

    @Override
    public void run() {
        CrashUploadStore.sendEntries(entries);
    }
}
