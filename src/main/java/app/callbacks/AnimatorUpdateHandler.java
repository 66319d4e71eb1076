/*
 * Animates a card sliding down by setting its top margin on each frame, for one of three screens
 * chosen by kind: ThirdPersonMineActivity (0), TopicDetailActivity (1) or MineFragment (any other
 * kind). Each frame reads an int from the animator, writes it as the card's top margin and applies
 * the params again. It then derives a ratio from how far that margin sits past a base offset,
 * divided by the duration field. That ratio scales the card's alpha by end and, when reverse is
 * set, the image rotation by start. The target must match kind, because each branch casts it
 * without a check.
 */
package app.callbacks;

import android.animation.ValueAnimator;
import android.view.ViewGroup;

import app.home.MineFragment;

import club.bradelix.dianjian.activity.ThirdPersonMineActivity;
import club.bradelix.dianjian.activity.TopicDetailActivity;

public final class AnimatorUpdateHandler implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    public final Object target;
    /**
     * Used only as the divisor of the ratio, not as a time; with zero the ratio becomes infinite
     * or NaN.
     */
    public final int duration;
    public final boolean reverse;
    public final float start;
    public final float end;

    public AnimatorUpdateHandler(Object target, int duration, boolean reverse, float start, float end, int kind) {
        this.kind = kind;
        this.target = target;
        this.duration = duration;
        this.reverse = reverse;
        this.start = start;
        this.end = end;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator va) {
        switch (kind) {
            case 0: {
                final ThirdPersonMineActivity.StickyNavCallback self = (ThirdPersonMineActivity.StickyNavCallback) target;
                int end = this.duration;
                boolean reverse = this.reverse;
                float f1 = this.start;
                float f2 = this.end;
                // The cast needs an int animator such as ValueAnimator.ofInt; a float animator
                // would throw ClassCastException here.
                int val = (int) va.getAnimatedValue();
                ViewGroup.MarginLayoutParams params = self.cardParams;
                // The same params object is changed in place and passed to setLayoutParams again,
                // because changing the margin field alone does not lay out the card again.
                params.topMargin = val;
                self.outer.arrowCard.setLayoutParams(params);
                // With val 150, cardBaseTop 100 and duration 200 the ratio is 0.25, so a start of
                // 180 turns the arrow 45 degrees and an end of 1.0 sets alpha 0.25.
                float ratio = (float) (val - self.cardBaseTop) * 1.0f / end;
                if (reverse) {
                    self.outer.arrowImage.setRotation(f1 * ratio);
                }
                self.outer.arrowCard.setAlpha(ratio * f2);
                break;
            }
            case 1: {
                TopicDetailActivity self = (TopicDetailActivity) target;
                int end = this.duration;
                boolean reverse = this.reverse;
                float f1 = this.start;
                float f2 = this.end;
                int flag = TopicDetailActivity.DEFAULT_FLAG;
                int val = (int) va.getAnimatedValue();
                ViewGroup.MarginLayoutParams params = self.cardMarginParams;
                params.topMargin = val;
                self.avatarCard.setLayoutParams(params);
                // The base here is the status bar height, so the card is fully transparent while
                // its top margin equals that height.
                float ratio = (float) (val - self.statusBarHeight) * 1.0f / end;
                if (reverse) {
                    self.avatarImage.setRotation(f1 * ratio);
                }
                self.avatarCard.setAlpha(ratio * f2);
                break;
            }
            default: {
                MineFragment.CardPullCallback self = (MineFragment.CardPullCallback) target;
                int end = this.duration;
                boolean reverse = this.reverse;
                float f1 = this.start;
                float f2 = this.end;
                int val = (int) va.getAnimatedValue();
                ViewGroup.MarginLayoutParams params = self.cardParams;
                params.topMargin = val;
                self.outer.pullCard.setLayoutParams(params);
                // Same formula as the other branches, with cardBaseTop as the base offset.
                float ratio = (float) (val - self.cardBaseTop) * 1.0f / end;
                if (reverse) {
                    self.outer.pullArrow.setRotation(f1 * ratio);
                }
                self.outer.pullCard.setAlpha(ratio * f2);
                break;
            }
        }
    }
}
