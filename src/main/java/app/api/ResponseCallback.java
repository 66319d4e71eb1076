package app.api;

import app.net.ErrorCallback;
import app.net.SuccessCallback;

import org.json.JSONObject;

/**
 * Runs a follow-up task when a request answers: as a JSON callback once the server says "OK", as
 * an error callback once it answers with an error code. The tasks post their own UI work, so the
 * follow-up runs on the request's thread. kind tells the call sites apart; kinds 3 (logout) and
 * 14 (friends notified) are sent without a follow-up, the answer only being acknowledged.
 */
public final class ResponseCallback implements SuccessCallback, ErrorCallback {
    public final int kind;
    public final Runnable task;

    public ResponseCallback(int kind, Runnable task) {
        this.kind = kind;
        this.task = task;
    }

    @Override
    public final void onSuccess(Object data) {
        switch (kind) {
            case 3:
            case 14:
                break;
            default:
                // markBroadcastsRead is sent without a follow-up too when nothing waits for it.
                if (task != null) task.run();
                break;
        }
    }

    @Override
    public final void onError(String code, JSONObject data) {
        if (task != null) task.run();
    }
}
