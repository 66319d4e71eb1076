/*
 * Applies a value from a callback to the post-card editor of a PostCardActivity, with kind
 * choosing the effect. The effects are the private flag, text alignment, text color, a reaction to
 * a false flag, or a notice. The argument is cast to Boolean or Integer depending on kind, so a
 * value of the wrong type throws ClassCastException and a null throws when unboxed.
 */
package app.callbacks;

import android.view.Gravity;

import club.bradelix.dianjian.activity.PostCardActivity;

import app.model.Callback;

public final class PostCardConsumer implements Callback {
    public final PostCardActivity activity;
    public final int kind;

    @Override
    public final void accept(Object arg) {
        switch (kind) {
            case 0:
                activity.privateFlag = (Boolean) arg;
                break;
            case 1: {
                // The mode is stored in gravity before it is checked, so a value outside 1 to 5 is
                // kept but leaves the edit view unchanged.
                int mode = (Integer) arg;
                activity.gravity = mode;
                // 1: left, 2: center, 3: right, 4: bottom right, 5: bottom left
                if (mode == 1) {
                    activity.contentEdit.setGravity(Gravity.LEFT);
                } else if (mode == 2) {
                    activity.contentEdit.setGravity(Gravity.CENTER);
                    // Center, bottom right and bottom left also call switchPanel(0); left and
                    // right do not.
                    activity.toolBar.getSoftKeyboardController().switchPanel(0);
                } else if (mode == 3) {
                    activity.contentEdit.setGravity(Gravity.RIGHT);
                } else if (mode == 4) {
                    activity.contentEdit.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
                    activity.toolBar.getSoftKeyboardController().switchPanel(0);
                } else if (mode == 5) {
                    activity.contentEdit.setGravity(Gravity.BOTTOM | Gravity.LEFT);
                    activity.toolBar.getSoftKeyboardController().switchPanel(0);
                }
                break;
            }
            case 2:
                activity.textColor = (Integer) arg;
                activity.contentEdit.setTextColor(activity.textColor);
                // The hint takes the same color, so the placeholder matches the typed text.
                activity.contentEdit.setHintTextColor(activity.textColor);
                break;
            case 3:
                // Only false acts: the keyboard controller's hide listeners are cleared, then
                // PostCardTask kind 14 is queued on the scroll view to run later.
                if (!(Boolean) arg) {
                    activity.toolBar.getSoftKeyboardController().hideListeners.clear();
                    activity.scrollView.post(new PostCardTask(activity, 14));
                }
                break;
            default:
                // Any kind above 3 ignores the argument.
                activity.showNotice("已存入草稿", 1);
                break;
        }
    }

    public PostCardConsumer(PostCardActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }
}
