/*
 * Receives the code string of a non-OK response and its data object.
 */
package app.net;

import org.json.JSONObject;

public interface ErrorCallback<T, F> {
    void onError(String code, JSONObject json);
}
