/*
 * Stand-in for a Bugly-internal type that the served crashreport 4.1.9.3 offers under no public
 * name: told how an upload of crash records ended.
 */
package crash.report;

public interface UploadListener {
    void onUploadFinished(boolean success, String detail);
}
