package app.ui;

import android.animation.Animator;

/**
 * Ends a fast swipe that carried the comment sheet below the screen: the panel closes as it does
 * after its own closing animation.
 */
public final class AnimationEndRunnable2 extends AnimatorEndAdapter {
    public final CommentPanel.BottomMarginHolder holder;

    public AnimationEndRunnable2(CommentPanel.BottomMarginHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        holder.owner.handleBack();
    }
}
