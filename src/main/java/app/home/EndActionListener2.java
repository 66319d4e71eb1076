/*
 * An animator end listener that runs the AnimationRunnable given at construction when the
 * animation ends, and does nothing if that runnable is null.
 */
package app.home;

import android.animation.Animator;

import app.ui.AnimatorEndAdapter;

public final class EndActionListener2 extends AnimatorEndAdapter {

    public final Runnable endAction;

    public EndActionListener2(AnimationRunnable runnable) {
        endAction = runnable;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        if (endAction == null) {
            return;
        }
        endAction.run();
    }
}
