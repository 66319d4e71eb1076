/*
 * Animator listener that scrolls the photo wall's sticky nav layout vertically to each animated
 * value; both action codes take the same path.
 */
package app.callbacks;

import android.animation.ValueAnimator;

import club.bradelix.dianjian.activity.PhotoWallActivity;

/**
 * 图片墙滚动动画监听器
 */
public final class PhotoWallScrollListener implements ValueAnimator.AnimatorUpdateListener {
    public final int action;
    public final PhotoWallActivity activity;

    public PhotoWallScrollListener(PhotoWallActivity activity, int i) {
        this.action = i;
        this.activity = activity;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        switch (this.action) {
            case 0:
                // The animator must produce Integer values, or this cast throws.
                activity.stickyNavLayout.scrollTo(0, (Integer) valueAnimator.getAnimatedValue());
                break;
            default:
                activity.stickyNavLayout.scrollTo(0, (Integer) valueAnimator.getAnimatedValue());
                break;
        }
    }
}
