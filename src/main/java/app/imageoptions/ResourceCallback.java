/*
 * Receives a finished resource, or notice that a load was cleared.
 */
package app.imageoptions;

public interface ResourceCallback<R> {
    void onLoadCleared();

    void onResourceReady(Object resource);
}
