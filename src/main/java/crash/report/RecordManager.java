/*
 * Stand-in for a Bugly-internal class that the served crashreport 4.1.9.3 offers under no public
 * name: the log kept for crash records. records holds log lines; readLog gives the log a record
 * carries: the one given, else (for the app's own log, withRecords) the kept lines.
 */
package crash.report;

import java.util.ArrayList;

public final class RecordManager {
    public static final ArrayList<String> records = new ArrayList<>();

    public static synchronized String readLog(boolean withRecords, String log) {
        if (log != null || !withRecords || records.isEmpty()) {
            return log;
        }
        return String.join("\n", records);
    }
}
