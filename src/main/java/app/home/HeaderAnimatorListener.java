/*
 * Applies each animation frame to the mine fragment's pull header. Mode 0 reads an Integer and
 * uses it as the pull container's top margin. Any other mode reads a Float and uses it as the pull
 * arrow's rotation. The animator's value type must match the mode, or the cast throws.
 */
package app.home;

import android.animation.ValueAnimator;

public final class HeaderAnimatorListener implements ValueAnimator.AnimatorUpdateListener {

    public final MineFragment.CardPullCallback target;
    public final int mode;

    public HeaderAnimatorListener(MineFragment.CardPullCallback target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        switch (mode) {
            case 0:
                MineFragment.CardPullCallback cardPullCallback = target;
                int value = (Integer) animation.getAnimatedValue();
                cardPullCallback.params.topMargin = value;
                // The params are set again so the changed margin takes effect; changing the field
                // alone does not request a new layout.
                cardPullCallback.owner.pullContainer.setLayoutParams(cardPullCallback.params);
                break;
            default:
                MineFragment.CardPullCallback cardPullCallback2 = target;
                float value2 = (Float) animation.getAnimatedValue();
                cardPullCallback2.owner.pullArrow.setRotation(value2);
                break;
        }

    }
}
