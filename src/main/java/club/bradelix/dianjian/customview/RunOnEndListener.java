/*
 * Adapts an Animator listener so that a stored runnable runs when the animation ends, while the
 * start, cancel and repeat callbacks do nothing.
 */
package club.bradelix.dianjian.customview;

import android.animation.Animator;

import app.ui.SideSlipRefreshRunnable;

public final class RunOnEndListener implements Animator.AnimatorListener {

    public final Runnable runnable;

    public RunOnEndListener(SideSlipRefreshRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        // Android also delivers the end callback after a cancel, so a cancelled animation still
        // runs the runnable.
        runnable.run();
    }

    @Override
    public final void onAnimationStart(Animator animation) { }

    @Override
    public final void onAnimationCancel(Animator animation) { }

    @Override
    public final void onAnimationRepeat(Animator animation) { }
}
