/*
 * Receives a request's successful result: parsed data, raw text or a stream.
 */
package app.net;

public interface SuccessCallback<T> {
    void onSuccess(T data);
}
