/*
 * Applies each animated integer to a CommentPanel: mode 0 sets layerView's bottom margin and any
 * other mode sets subLayer's left margin, reassigning the layout params every frame so the change
 * is laid out.
 */
package app.ui;

import android.animation.ValueAnimator;

public final class MarginAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
    public final CommentPanel owner;
    public final int mode; // 0, 1

    public MarginAnimatorListener(CommentPanel owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        switch (this.mode) {
            case 0:
                this.owner.layerParams.bottomMargin = (Integer)animation.getAnimatedValue();
                this.owner.layerView.setLayoutParams(this.owner.layerParams);
                break;
            default:
                this.owner.subLayerParams.leftMargin = (Integer)animation.getAnimatedValue();
                this.owner.subLayer.setLayoutParams(this.owner.subLayerParams);
                break;
        }
    }
}
