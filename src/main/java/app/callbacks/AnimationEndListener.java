/*
 * Runs the given task when an Animator ends; the task is stored as a Runnable and skipped if it is
 * null.
 */
package app.callbacks;

import android.animation.Animator;

import app.ui.AnimatorEndAdapter;

public final class AnimationEndListener extends AnimatorEndAdapter {

    public final Runnable endCallback;

    public AnimationEndListener(TopicDetailAnimTask callback) {
        endCallback = callback;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        Runnable endCallback = this.endCallback;
        if (endCallback != null) {
            endCallback.run();
        }
    }
}
