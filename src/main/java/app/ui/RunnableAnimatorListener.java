/*
 * Animator listener that runs the stored runnable when the animation ends; only the end callback
 * is overridden here.
 */
package app.ui;

import android.animation.Animator;

public final class RunnableAnimatorListener extends app.ui.AnimatorEndAdapter {
    public final Runnable callback;

    public RunnableAnimatorListener(PullRefreshRunnable runnable) {
        callback = runnable;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        callback.run();
    }
}
