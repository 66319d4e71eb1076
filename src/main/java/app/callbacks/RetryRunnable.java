package app.callbacks;

import app.model.Callback;

import org.json.JSONObject;

/**
 * Runs a follow-up step once a draft has been saved: the draft screens' "save, then open the draft
 * list" paths hand it to submitPost / prepareContent / uploadVoice. kind names the screen that
 * made it (1 post, 3 card, 9 voice, 11 voice menu); every kind runs the step the same way, and the
 * saved draft itself is not needed by it.
 */
public final class RetryRunnable implements Callback<JSONObject> {
    public final int kind;
    public final Runnable action;

    public RetryRunnable(int kind, Runnable action) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final void accept(JSONObject draft) {
        action.run();
    }
}
