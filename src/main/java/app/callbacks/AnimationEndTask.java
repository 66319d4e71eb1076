/*
 * Runs the stored Runnable each time an animator reports its end; the other listener methods are
 * inherited from AnimatorEndAdapter.
 */
package app.callbacks;

import android.animation.Animator;

import app.ui.AnimatorEndAdapter;

public final class AnimationEndTask extends AnimatorEndAdapter {
    public final Runnable action;


    @Override
    public final void onAnimationEnd(Animator animation) {
        this.action.run();
    }


    public AnimationEndTask(Runnable task) {
        this.action = task;
    }
}
