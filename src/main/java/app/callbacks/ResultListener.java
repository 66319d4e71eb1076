/*
 * Callback whose kind picks how the input is used. Kinds 0 and 1 cast it to Message3 and pass it
 * with position to a PairConsumer target. Other kinds treat the target as ThirdPersonMineActivity
 * and, when the input is true and position is not -1, post IndexedUiTask kind 2 to its UI thread.
 */
package app.callbacks;

import android.app.Activity;

import app.model.Callback;
import app.model.Message3;
import app.model.PairConsumer;
import app.ui.IndexedUiTask;
import club.bradelix.dianjian.activity.ThirdPersonMineActivity;

/** Forwards an indexed result to a consumer, or to the profile page -------- */
public final class ResultListener implements Callback {

    public final int kind;
    public final Object target;
    public final int position;

    @Override
    public final void accept(Object input) {
        switch (kind) {
            case 0:
                ((PairConsumer) target).accept(position, (Message3) input);
                break;
            case 1:
                ((PairConsumer) target).accept(position, (Message3) input);
                break;
            default:
                Activity activity = (ThirdPersonMineActivity) target;
                Boolean ok = (Boolean) input;
                // Position -1 means there is no item to update.
                if (ok && position != -1) {
                    activity.runOnUiThread(new IndexedUiTask(position, 2, activity));
                }
                break;
        }
    }

    public ResultListener(int position, int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.position = position;
    }
}
