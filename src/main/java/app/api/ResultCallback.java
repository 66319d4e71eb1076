/*
 * Callback contract that reports an index together with whether the work is done.
 */
package app.api;

public interface ResultCallback {
    void onResult(final int index, final boolean done);
}
