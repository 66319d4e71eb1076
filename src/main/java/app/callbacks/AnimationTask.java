/*
 * Drives the pull-down refresh of a sticky-nav profile screen in up to four `mode` steps. Mode 0
 * loads earlier posts, then queues mode 1 on the UI thread, or mode 2 if loading throws. Modes 1
 * and 2 both start a top-margin reset animation, passing a mode-3 task, and clear the layout's
 * pull-down flags. Mode 3, or any unknown mode, stops the spinner animator and puts the arrow back
 * to zero rotation.
 */
package app.callbacks;

import android.animation.ValueAnimator;

import club.bradelix.dianjian.activity.ThirdPersonMineActivity.StickyNavCallback;
import club.bradelix.dianjian.customview.StickyNavLayout;

public final class AnimationTask implements Runnable {

    public final int mode;
    public final StickyNavCallback owner;
    public final ValueAnimator animator;

    public AnimationTask(StickyNavCallback owner, ValueAnimator animator, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.animator = animator;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                StickyNavCallback owner = this.owner;
                ValueAnimator animator = this.animator;
                try {
                    // Checked exceptions from `loadPrevious` are wrapped so the outer `catch
                    // (Throwable)` can rethrow without declaring them.
                    try {
                        owner.activity.postController.loadPrevious(false);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                } catch (Throwable t) {
                    // The UI is reset even when loading fails; mode 2 is queued before the rethrow
                    // so the pull-down state never stays active.
                    owner.activity.runOnUiThread(
                            new AnimationTask(
                                    owner,
                                    animator,
                                    2
                            )
                    );
                    // The failure still propagates to whoever ran this task, after the reset is
                    // queued.
                    throw t;
                }
                owner.activity.runOnUiThread(
                        new AnimationTask(
                                owner,
                                animator,
                                1
                        )
                );
                return;
            }
            case 1: {
                StickyNavCallback owner2 = this.owner;
                ValueAnimator animator2 = this.animator;
                // The mode-3 task is passed along, carrying the same animator, so the arrow
                // animator can be cancelled when the reset calls it.
                owner2.animateTopMarginReset(
                        new AnimationTask(
                                owner2,
                                animator2,
                                3
                        ),
                        false
                );
                StickyNavLayout stickyNavLayout = owner2.activity.stickyNavLayout;
                // Setting state 0 and clearing the active flag lets a new pull-down start.
                stickyNavLayout.pullDownState = 0;
                stickyNavLayout.pullDownActive = false;
                return;
            }
            case 2: {
                StickyNavCallback owner3 = this.owner;
                ValueAnimator animator3 = this.animator;
                owner3.animateTopMarginReset(
                        new AnimationTask(
                                owner3,
                                animator3,
                                3
                        ),
                        false
                );
                StickyNavLayout stickyNavLayout2 = owner3.activity.stickyNavLayout;
                stickyNavLayout2.pullDownState = 0;
                stickyNavLayout2.pullDownActive = false;
                return;
            }
            default: {
                StickyNavCallback owner4 = this.owner;
                ValueAnimator animator4 = this.animator;
                // Cancelling first stops the animator from setting the rotation again after it is
                // reset.
                animator4.cancel();
                owner4.activity.arrowImage.setRotation(0.0f);
            }
        }
    }
}
