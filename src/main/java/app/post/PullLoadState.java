package app.post;

import android.animation.ValueAnimator;

/**
 * Turns a video post's disc with its rotation animator, which must yield Float degrees. Both kinds
 * do the same.
 */
public final class PullLoadState implements ValueAnimator.AnimatorUpdateListener {
    public final SquareFeedAdapter.VideoPostHolder holder;
    public final int kind;

    public PullLoadState(SquareFeedAdapter.VideoPostHolder holder, int kind) {
        this.holder = holder;
        this.kind = kind;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        holder.discImage.setRotation((Float) animation.getAnimatedValue());
    }
}
