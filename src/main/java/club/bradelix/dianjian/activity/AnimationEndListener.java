package club.bradelix.dianjian.activity;

import android.animation.Animator;

import app.callbacks.AnimationTask;

import app.ui.AnimatorEndAdapter;

/**
 * Animation listener that runs the given task when the animation ends.
 */
public final class AnimationEndListener extends AnimatorEndAdapter {

    public final Runnable endAction;

    /**
     * A null task is accepted; the null check in onAnimationEnd then makes ending the animation
     * run nothing.
     */
    public AnimationEndListener(final AnimationTask endAction) {
        this.endAction = endAction;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        if (endAction != null) endAction.run();
    }
}
