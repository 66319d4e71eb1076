/*
 * Drives a card's top margin from a ValueAnimator. On each frame the animated value becomes
 * cardLayoutParams.topMargin and the params are set on postCard again so the new margin is laid
 * out. Both branches do the same.
 */
package app.callbacks;

import android.animation.ValueAnimator;

import club.bradelix.dianjian.activity.PostNoticeListActivity;

public final class PostNoticeMarginListener implements ValueAnimator.AnimatorUpdateListener {
    public final int index;
    public final PostNoticeListActivity activity;

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        switch (index) {
            case 0:
                // The cast needs the animator to produce Integer values, as ValueAnimator.ofInt
                // does; float values throw ClassCastException.
                activity.cardLayoutParams.topMargin = (int) valueAnimator.getAnimatedValue();
                activity.postCard.setLayoutParams(activity.cardLayoutParams);
                break;
            default:
                activity.cardLayoutParams.topMargin = (int) valueAnimator.getAnimatedValue();
                activity.postCard.setLayoutParams(activity.cardLayoutParams);
        }
    }

    public PostNoticeMarginListener(PostNoticeListActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }
}
