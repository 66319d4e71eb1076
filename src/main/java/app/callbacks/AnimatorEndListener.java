/*
 * Animator listener that reacts only to an animation ending, running endAction when it is non-null
 * and doing nothing otherwise.
 */
package app.callbacks;

import android.animation.Animator;

import app.ui.AnimatorEndAdapter;

public final class AnimatorEndListener extends AnimatorEndAdapter {
    public final Runnable endAction;

    public AnimatorEndListener() {
        super();
        endAction = null;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (endAction != null) {
            endAction.run();
        }
    }
}
