/*
 * Stand-in for a Bugly-internal class that the served crashreport 4.1.9.3 offers under no public
 * name: one row of t_cr without the record itself.
 */
package crash.report;

public final class CrashRecord {
    public long id;
    public long time;
    public boolean isUploaded;
    /** Kept after upload. */
    public boolean retained;
    public long uploadCount;
}
