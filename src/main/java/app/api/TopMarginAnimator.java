/*
 * Animator update listener that copies each animated integer into the top margin of the given
 * layout params and reapplies them to the controller's content view, so the view moves vertically
 * frame by frame.
 */
package app.api;

import android.animation.ValueAnimator;
import android.widget.LinearLayout;

public final class TopMarginAnimator implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    public final DraftPostBar controller;
    public final LinearLayout.LayoutParams params;

    public TopMarginAnimator(final DraftPostBar controller, final LinearLayout.LayoutParams params, final int kind) {
        this.controller = controller;
        this.params = params;
        this.kind = kind;
    }

    @Override
    public void onAnimationUpdate(final ValueAnimator animator) {
        switch (kind) {
            case 0:
                // The animator must produce Integer values, e.g. from ValueAnimator.ofInt; float
                // values would fail this cast.
                params.topMargin = (Integer) animator.getAnimatedValue();
                // The layout params are set again so the new margin takes effect.
                controller.contentView.setLayoutParams(params);
                break;
            default:
                params.topMargin = (Integer) animator.getAnimatedValue();
                controller.contentView.setLayoutParams(params);
                break;
        }
    }
}
