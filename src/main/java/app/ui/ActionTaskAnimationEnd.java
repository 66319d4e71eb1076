package app.ui;

import android.animation.Animator;

import app.callbacks.ActionTask2;

/**
 * Runs the task when the animation ends, including after a cancel; a null task is skipped.
 */
public final class ActionTaskAnimationEnd extends AnimatorEndAdapter {
    public final ActionTask2 onEnd;

    public ActionTaskAnimationEnd(ActionTask2 onEnd) {
        this.onEnd = onEnd;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        if (onEnd != null) {
            onEnd.run();
        }
    }
}
