/*
 * Copies each animated Integer value into the bottom margin of the owner's layer view and
 * reapplies the layout params, so the layer moves with the animation. Both kinds do the same
 * thing.
 */
package app.ui;

import android.animation.ValueAnimator;

public final class MarginAnimatorListener2 implements ValueAnimator.AnimatorUpdateListener {
    public final CommentPanel.BottomMarginHolder holder;
    public final int kind;

    public MarginAnimatorListener2(CommentPanel.BottomMarginHolder holder, int kind) {
        this.kind = kind;
        this.holder = holder;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        switch (kind) {
            case 0: {
                CommentPanel.BottomMarginHolder holder = this.holder;
                // The animator must produce Integer values, or this cast throws.
                holder.owner.layerParams.bottomMargin = (Integer) animator.getAnimatedValue();
                // Setting the params again makes the view lay out with the changed margin.
                holder.owner.layerView.setLayoutParams(holder.owner.layerParams);
                break;
            }
            default: {
                CommentPanel.BottomMarginHolder holder = this.holder;
                holder.owner.layerParams.bottomMargin = (Integer) animator.getAnimatedValue();
                holder.owner.layerView.setLayoutParams(holder.owner.layerParams);
                break;
            }
        }
    }
}
