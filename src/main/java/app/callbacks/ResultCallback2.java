/*
 * Serves two result paths, picked by method, with owner, item and mode cast per path. Path 0 turns
 * a pair of integers into a team message for a chat and shows it through a ChatMessageTask on the
 * UI thread. The other path reads "res" from a JSON reply. It forwards the stored sequence with
 * that result to an optional callback, then raises a shared one-element flag.
 */
package app.callbacks;

import android.util.Pair;

import app.im.sync.MessageFactory;
import app.model.Message3;
import app.net.SuccessCallback;

import club.bradelix.dianjian.activity.ChatActivity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public final class ResultCallback2 implements SuccessCallback {
    public final Object owner;
    public final long item;
    public final Serializable mode;
    public final int method;

    @Override
    public final void onSuccess(Object result) {
        switch (method) {
            case 0:
                ChatActivity.ChatClickListener chatClickListener = (ChatActivity.ChatClickListener) owner;
                long localSeqNo = item;
                String toUser = (String) mode;
                Pair<Integer, Integer> resultPair = (Pair<Integer, Integer>) result;
                chatClickListener.getClass();
                // For example, a first value of 1 yields type -3, and 0 or 2 yields -1. The second
                // value is passed unchanged to the factory.
                int msgType = resultPair.first == 1 ? -3 : -1;
                Message3 message = MessageFactory.createTeamMessage(msgType, resultPair.second, toUser, localSeqNo);
                chatClickListener.activity.runOnUiThread(new ChatMessageTask(chatClickListener, message, 0));
                break;
            default:
                SuccessCallback successCallback = (SuccessCallback) owner;
                long sequence = item;
                boolean[] waiting = (boolean[]) mode;
                JSONObject msg = (JSONObject) result;
                int res;
                try {
                    res = msg.getInt("res");
                } catch (JSONException e) {
                    // A reply without an integer "res" throws here, so neither the callback nor
                    // the flag is reached.
                    throw new RuntimeException(e);
                }
                // The owner may be null, and then only the flag is set.
                if (successCallback != null) {
                    successCallback.onSuccess(new Pair<>(sequence, res));
                }
                // The flag is set after the nested callback returns, so code watching it sees the
                // forwarded result already delivered.
                waiting[0] = true;
        }
    }

    public ResultCallback2(Object owner, long item, Serializable mode, int method) {

        this.method = method;
        this.owner = owner;
        this.item = item;
        this.mode = mode;
    }
}
