/*
 * Animator listener for callers that need one but have nothing to run when the animation ends.
 */
package club.bradelix.dianjian.activity;

import android.animation.Animator;

import app.ui.AnimatorEndAdapter;

/**
 * Animation-end listener without an end action.
 */
public final class NullableAnimationEndListener extends AnimatorEndAdapter {

    public final Runnable endAction;

    public NullableAnimationEndListener() {
        this.endAction = null;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        // Never true, since the constructor stores null.
        if (endAction != null) endAction.run();
    }
}
