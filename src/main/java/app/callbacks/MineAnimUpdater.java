/*
 * Drives ThirdPersonMineActivity animations from a ValueAnimator, chosen by kind. Kinds 0, 1 and
 * any other value outside 2 and 3 scroll the sticky nav layout vertically to the Integer value.
 * Kind 2 fades the thumb list and body together with one Float alpha, and kind 3 rotates the
 * avatar.
 */
package app.callbacks;

import android.animation.ValueAnimator;

import club.bradelix.dianjian.activity.ThirdPersonMineActivity;

public final class MineAnimUpdater implements ValueAnimator.AnimatorUpdateListener {
    // selects which view of the activity is animated
    public final int kind;
    public final ThirdPersonMineActivity activity;

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        switch (kind) {
            case 0:
                // scrollTo is absolute, so an animator from 0 to 200 leaves the layout scrolled
                // exactly 200 pixels down.
                activity.stickyNavLayout.scrollTo(0, (Integer) animation.getAnimatedValue());
                return;
            case 1:
                activity.stickyNavLayout.scrollTo(0, (Integer) animation.getAnimatedValue());
                return;
            case 2: {
                ThirdPersonMineActivity activity2 = activity;
                int num = ThirdPersonMineActivity.FLAG_NONE;
                activity2.getClass();
                float animatedValue = (Float) animation.getAnimatedValue();
                // Both views get the same alpha each frame, so they fade in or out together.
                activity2.thumbList.setAlpha(animatedValue);
                activity2.bodyLayout.setAlpha(animatedValue);
                return;
            }
            case 3: {
                ThirdPersonMineActivity activity3 = activity;
                int num = ThirdPersonMineActivity.FLAG_NONE;
                activity3.getClass();
                float animatedValue2 = (Float) animation.getAnimatedValue();
                activity3.avatarImage.setRotation(animatedValue2);
                return;
            }
            default:
                activity.stickyNavLayout.scrollTo(0, (Integer) animation.getAnimatedValue());
                return;
        }
    }

    public MineAnimUpdater(ThirdPersonMineActivity activity2, int kind) {
        this.kind = kind;
        this.activity = activity2;
    }
}
