package app.im.sync;

import app.net.SuccessCallback;

import org.json.JSONObject;

/**
 * Hands a response on to target. Mode 0 takes the "count" object out of the social-count reply
 * ({"count":{"like","comment","at","forward"}}); mode 1 passes the body as it came.
 */
public final class CallbackAdapter implements SuccessCallback {
    public final SuccessCallback target;
    public final int mode;

    public CallbackAdapter(SuccessCallback target, int mode) {
        this.target = target;
        this.mode = mode;
    }

    @Override
    public void onSuccess(Object response) {
        if (mode == 0) {
            JSONObject count = ((JSONObject) response).optJSONObject("count");
            target.onSuccess(count != null ? count : new JSONObject());
        } else {
            target.onSuccess(response);
        }
    }
}
