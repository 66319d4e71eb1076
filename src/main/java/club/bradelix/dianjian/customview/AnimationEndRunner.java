/*
 * Runs a stored PullRefreshRunnable when its animator reports the end, so the follow-up step waits
 * until the animation has finished.
 */
package club.bradelix.dianjian.customview;

import android.animation.Animator;

import app.ui.AnimatorEndAdapter;
import app.ui.PullRefreshRunnable;

public final class AnimationEndRunner extends AnimatorEndAdapter {
    private final Runnable endRunnable;

    public AnimationEndRunner(PullRefreshRunnable endRunnable) {
        this.endRunnable = endRunnable;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        endRunnable.run();
    }
}
