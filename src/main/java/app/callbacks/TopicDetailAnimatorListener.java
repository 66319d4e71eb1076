/*
 * Feeds ValueAnimator updates into the topic detail header: mode 0 rotates the avatar by the
 * animated value, and any other mode scrolls the sticky layout vertically to that value.
 */
package app.callbacks;

import android.animation.ValueAnimator;

public final class TopicDetailAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
    public final int mode;
    public final HeaderController target;

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        switch (this.mode)
        {
            case 0:
                HeaderController headerController = this.target;
                // The animated value must be a Float, as from a float animator; an Integer value
                // would throw a ClassCastException.
                float rotation = (float) animation.getAnimatedValue();
                headerController.activity.avatarImage.setRotation(rotation);
                break;
            default:
                // Here the value must be an Integer, since the cast unboxes it into the y scroll
                // offset.
                this.target.activity.stickyNavLayout.scrollTo(0, (int) animation.getAnimatedValue());
                break;
        }
    }

    public TopicDetailAnimatorListener(HeaderController headerController,int mode) {
        this.mode=mode;
        this.target = headerController;
    }
}
