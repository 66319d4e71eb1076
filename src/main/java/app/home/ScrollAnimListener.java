package app.home;

import android.animation.ValueAnimator;

public final class ScrollAnimListener implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    public final MineFragment target;

    public ScrollAnimListener(MineFragment target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        // Both kinds scroll the sticky layout vertically to the animated value, which must be an
        // Integer.
        switch (kind) {
            case 0: {
                target.stickyNavLayout.scrollTo(0, (Integer) animation.getAnimatedValue());
                break;
            }
            default:
                target.stickyNavLayout.scrollTo(0, (Integer) animation.getAnimatedValue());
        }
    }
}
