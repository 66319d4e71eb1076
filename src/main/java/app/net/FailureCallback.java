/*
 * Receives the exception that ended a request, which may be wrapped as a cancel.
 */
package app.net;

public interface FailureCallback {
    void onFailure(Exception e);
}
