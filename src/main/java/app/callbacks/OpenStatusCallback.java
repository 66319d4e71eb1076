/*
 * Records the result of a request in the first slot of a caller's boolean array, used as a
 * one-element out parameter. Success stores the reply's "open" flag, and failure stores false.
 */
package app.callbacks;

import org.json.JSONException;
import org.json.JSONObject;

import app.net.FailureCallback;
import app.net.SuccessCallback;

public final class OpenStatusCallback implements FailureCallback, SuccessCallback {
    public final boolean[] openResult;

    @Override
    public void onFailure(Exception exception) {
        openResult[0] = false;
    }

    @Override
    public void onSuccess(Object result) {
        try {
            // A reply without a boolean "open" key throws, wrapped as RuntimeException, and leaves
            // the slot unchanged.
            openResult[0] = ((JSONObject) result).getBoolean("open");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public OpenStatusCallback(boolean[] zArr) {
        this.openResult = zArr;
    }
}
