/*
 * Animator listener that runs its stored Runnable once an animation ends, and skips the call when
 * the field is null.
 */
package app.api;

import android.animation.Animator;

import app.ui.AnimatorEndAdapter;

public final class AnimEndRunnerAlt extends AnimatorEndAdapter {
    public final Runnable endAction;

    public AnimEndRunnerAlt() {
        endAction = null;
    }

    @Override
    public void onAnimationEnd(final Animator animation) {
        if (endAction != null) {
            endAction.run();
        }
    }
}
