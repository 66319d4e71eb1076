/*
 * Animator listener for the other user's profile screen: action 0 rotates the arrow image to each
 * animated Float value, and any other action sets the info layout height to each animated Integer
 * value.
 */
package app.callbacks;

import android.animation.ValueAnimator;

import club.bradelix.dianjian.activity.ThirdPersonMineActivity;

/**
 * 他人主页动画监听
 */
public final class ThirdPersonMineAnimListener implements ValueAnimator.AnimatorUpdateListener {
    public final int action;
    public final ThirdPersonMineActivity.StickyNavCallback holder;

    public ThirdPersonMineAnimListener(ThirdPersonMineActivity.StickyNavCallback callback, int i) {
        this.action = i;
        this.holder = callback;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        switch (action) {
            case 0: {
                float rotation = (Float) valueAnimator.getAnimatedValue();
                holder.activity.arrowImage.setRotation(rotation);
                break;
            }
            default: {
                // The shared headerParams object is changed and set back on infoLayout so each
                // frame's height takes effect.
                holder.headerParams.height = (Integer) valueAnimator.getAnimatedValue();
                holder.activity.infoLayout.setLayoutParams(holder.headerParams);
                break;
            }

        }

    }
}
