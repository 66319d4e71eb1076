/*
 * Reads the integer "res" from a JSON response and forwards it to a wrapped success callback,
 * paired with the time range formatted as "start,end".
 */
package app.api;

import android.util.Pair;

import org.json.JSONException;
import org.json.JSONObject;

import app.net.SuccessCallback;

public final class PairResultCallback implements SuccessCallback {
    public final SuccessCallback callback;
    public final long start;
    public final long end;

    public PairResultCallback(SuccessCallback callback, long start, long end) {
        this.callback = callback;
        this.start = start;
        this.end = end;
    }

    @Override
    public final void onSuccess(Object o) {
        SuccessCallback cb = callback;
        long start = this.start;
        long end = this.end;
        JSONObject result = (JSONObject) o;
        int res;
        try {
            // A missing "res" throws even when no callback is set.
            res = result.getInt("res");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        if (cb != null) {
            // For start 100 and end 250, the first value of the pair is the string "100,250".
            cb.onSuccess(new Pair(start + "," + end, res));
        }
    }
}
