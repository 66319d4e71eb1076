/*
 * Turns a JSON success response into model objects for one consumer, with the parse chosen by
 * mode, and passes error messages to that same consumer. Mode 0 reads one activity object, mode 2
 * reads one broadcast popup, and every other mode reads a list of popups. JSON errors surface as
 * RuntimeException.
 */
package app.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.Callback;
import app.net.ErrorCallback;
import app.net.SuccessCallback;

public final class JsonResultCallback implements SuccessCallback, ErrorCallback {
    public final int mode;
    public final Callback consumer;

    public JsonResultCallback(Callback consumer, int mode) {
        this.mode = mode;
        this.consumer = consumer;
    }

    @Override
    public final void onSuccess(Object o) {
        int mode = this.mode;
        switch (mode) {
            case 0:
                Callback consumer = this.consumer;
                JSONObject obj = (JSONObject) o;
                // A missing or non-object "ac" field gives the consumer null rather than an error.
                JSONObject json = obj.optJSONObject("ac");
                Object result = null;
                if (json != null) {
                    try {
                        result = ApiClient.parseActivity(json);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
                consumer.accept(result);
                return;
            case 2:
                consumer = this.consumer;
                obj = (JSONObject) o;
                try {
                    json = obj.optJSONObject("broadcast");
                    // The popup is parsed only when "status" is 1; any other status, or no
                    // broadcast object, gives null, while a broadcast without a status throws.
                    result = json != null && json.getInt("status") == 1 ? ApiClient.parsePopup(json) : null;
                    consumer.accept(result);
                    return;
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            default:
                consumer = this.consumer;
                obj = (JSONObject) o;
                try {
                    JSONArray arr = obj.getJSONArray("list");
                    // Each array entry must be an object; one bad entry throws, and the consumer
                    // then receives nothing.
                    ArrayList list = new ArrayList(arr.length());
                    for (int i = 0; i < arr.length(); i++) {
                        list.add(ApiClient.parsePopup(arr.getJSONObject(i)));
                    }
                    consumer.accept(list);
                    return;
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
        }
    }

    @Override
    public final void onError(String msg, JSONObject resp) {
        // Unlike onSuccess, this tolerates a null consumer. The consumer gets the message string
        // here, so it must accept both parsed results and strings.
        Callback cb = consumer;
        if (cb != null) {
            cb.accept(msg);
        }
    }
}
