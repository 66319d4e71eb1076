/*
 * Adapts a JSON result callback into a plain Runnable. The kind picks a branch, but every branch
 * does the same thing: it casts the argument to JSONObject and runs the stored callback, so the
 * response content never changes what happens. A null callback makes accept throw
 * NullPointerException, and a non-null argument that is not a JSONObject fails the cast with
 * ClassCastException.
 */
package app.callbacks;

import app.model.Callback;
import club.bradelix.dianjian.activity.PostActivity;
import club.bradelix.dianjian.activity.PostCardActivity;
import club.bradelix.dianjian.activity.PostTopicChatActivity;
import club.bradelix.dianjian.activity.PostVoiceActivity;

import org.json.JSONObject;

public final class JsonResultConsumer implements Callback {
    /**
     * Selects case 0 to 10 or the default; any other value takes the default, which behaves the
     * same as the numbered cases.
     */
    public final int kind;
    public final Runnable callback;

    public JsonResultConsumer(int kind, Runnable callback) {
        this.kind = kind;
        this.callback = callback;
    }

    /**
     * Whatever the kind, the callback runs exactly once per call and the method returns right
     * after it.
     */
    public final void accept(Object obj) {
        switch (this.kind) {
            case 0:
                Runnable callback = this.callback;
                JSONObject response = (JSONObject) obj;
                int i = PostActivity.DEFAULT_FLAG;
                // The parsed response is not passed on, so the callback must get any data it needs
                // elsewhere.
                callback.run();
                return;
            case 1:
                Runnable callback2 = this.callback;
                JSONObject response2 = (JSONObject) obj;
                int i2 = PostActivity.DEFAULT_FLAG;
                callback2.run();
                return;
            case 2:
                Runnable callback3 = this.callback;
                JSONObject response3 = (JSONObject) obj;
                // Cases 2, 5 and 8 differ from their neighbours only in reading no static field
                // before the callback runs.
                callback3.run();
                return;
            case 3:
                Runnable callback4 = this.callback;
                JSONObject response4 = (JSONObject) obj;
                int i3 = PostCardActivity.ZERO_VALUE;
                callback4.run();
                return;
            case 4:
                Runnable callback5 = this.callback;
                JSONObject response5 = (JSONObject) obj;
                int i4 = PostCardActivity.ZERO_VALUE;
                callback5.run();
                return;
            case 5:
                Runnable callback6 = this.callback;
                JSONObject response6 = (JSONObject) obj;
                callback6.run();
                return;
            case 6:
                Runnable callback7 = this.callback;
                JSONObject response7 = (JSONObject) obj;
                int i5 = PostTopicChatActivity.DEFAULT_FLAG;
                callback7.run();
                return;
            case 7:
                Runnable callback8 = this.callback;
                JSONObject response8 = (JSONObject) obj;
                int i6 = PostTopicChatActivity.DEFAULT_FLAG;
                callback8.run();
                return;
            case 8:
                Runnable callback9 = this.callback;
                JSONObject response9 = (JSONObject) obj;
                callback9.run();
                return;
            case 9:
                Runnable callback10 = this.callback;
                JSONObject response10 = (JSONObject) obj;
                int i7 = PostVoiceActivity.defaultIndex;
                callback10.run();
                return;
            case 10:
                Runnable callback11 = this.callback;
                JSONObject response11 = (JSONObject) obj;
                int i8 = PostVoiceActivity.defaultIndex;
                callback11.run();
                return;
            default:
                Runnable callback12 = this.callback;
                JSONObject response12 = (JSONObject) obj;
                // Values above 10 land here and still just run the callback.
                callback12.run();
                return;
        }
    }
}
