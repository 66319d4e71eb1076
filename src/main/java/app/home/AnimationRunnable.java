/*
 * Runs the steps that follow a pull-down on the card header, with the step chosen by mode. Mode 0
 * asks the owner's content adapter to load earlier items, then posts mode 1 to the UI thread.
 * Modes 1 and 2 reset the header, pass a mode-3 instance as the reset's follow-up, and clear the
 * sticky layout's pull-down state. Any other mode cancels the animator and turns the pull arrow
 * back to zero rotation.
 */
package app.home;

import android.animation.ValueAnimator;

import club.bradelix.dianjian.customview.StickyNavLayout;

public final class AnimationRunnable implements Runnable {

    public final MineFragment.CardPullCallback target;
    public final ValueAnimator animator;
    public final int mode;

    public AnimationRunnable(MineFragment.CardPullCallback target, ValueAnimator animator, int mode) {
        this.mode = mode;
        this.target = target;
        this.animator = animator;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                MineFragment.CardPullCallback callback = target;
                ValueAnimator valueAnimator = animator;
                try {
                    try {
                        callback.owner.contentAdapter.loadPrevious(false);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                } finally {
                    // The post sits in finally, so the header is reset on the UI thread even when
                    // loading throws; without it, this code would leave the pull-down flags set.
                    callback.owner.activity.runOnUiThread(new AnimationRunnable(callback, valueAnimator, 1));
                }
                break;
            case 1:
            case 2:
                MineFragment.CardPullCallback callback2 = target;
                ValueAnimator valueAnimator2 = animator;
                callback2.resetHeader(new AnimationRunnable(callback2, valueAnimator2, 3), false);
                StickyNavLayout stickyNavLayout = callback2.owner.stickyNavLayout;
                // Both pull-down fields are cleared together, so the sticky layout can accept a
                // new pull.
                stickyNavLayout.pullDownState = 0;
                stickyNavLayout.pullDownActive = false;
                break;
            default:
                MineFragment.CardPullCallback callback3 = target;
                ValueAnimator valueAnimator3 = animator;
                valueAnimator3.cancel();
                callback3.owner.pullArrow.setRotation(0.0f);
                break;
        }

    }
}
