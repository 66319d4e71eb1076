/*
 * Receives a value for the voice-post screen: action 0 stores it as the private flag, while any
 * other action ignores it and shows a saved-to-drafts notice.
 */
package app.callbacks;

import club.bradelix.dianjian.activity.BaseActivity;
import club.bradelix.dianjian.activity.PostVoiceActivity;
import app.model.Callback;

public final class PostVoiceConsumer implements Callback {
    public final int action;
    public final PostVoiceActivity activity;

    @Override
    public final void accept(Object value) {
        switch (action) {
            case 0: {
                PostVoiceActivity activity0 = activity;
                // The value must be a non-null Boolean; anything else fails the cast or the
                // unboxing with an exception.
                activity0.privateFlag = (Boolean) value;
                break;
            }
            default: {
                BaseActivity activity1 = activity;
                activity1.showNotice("已存入草稿", 1);
                break;
            }
        }
    }

    public PostVoiceConsumer(PostVoiceActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }
}
