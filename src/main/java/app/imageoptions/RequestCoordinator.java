/*
 * Lets a coordinator decide per request whether it may set an image or report status or clearing,
 * and hear of success and failure.
 */
package app.imageoptions;

public interface RequestCoordinator {
    boolean canNotifyCleared(Request request);

    boolean canNotifyStatusChanged(Request request);

    boolean canSetImage(Request request);

    RequestCoordinator getRoot();

    boolean isAnyResourceSet();

    void onRequestFailed(Request request);

    void onRequestSuccess(Request request);
}
