/*
 * Copies a running ValueAnimator's current value into PullRefreshView's margins, moving the header
 * or bottom view on every frame. kind 1 animates the bottom view's bottom margin. 0 and every
 * other value animate the header's top margin.
 */
package app.ui;

import android.animation.ValueAnimator;

import club.bradelix.dianjian.customview.PullRefreshView;

public final class PullRefreshAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    public final PullRefreshView view;

    public PullRefreshAnimatorListener(PullRefreshView refreshView, int i) {
        kind = i;
        view = refreshView;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueanimator) {
        switch(kind) {
            case 0:
                // The animator must produce Integer values; any other type fails this cast.
                view.headerParams.topMargin = ((Integer)valueanimator.getAnimatedValue()).intValue();
                // Setting the params again makes the view lay itself out with the new margin.
                view.headerView.setLayoutParams(view.headerParams);
                break;
            case 1:
                view.bottomParams.bottomMargin = ((Integer)valueanimator.getAnimatedValue()).intValue();
                view.bottomView.setLayoutParams(view.bottomParams);
                break;
            default:
                view.headerParams.topMargin = ((Integer)valueanimator.getAnimatedValue()).intValue();
                view.headerView.setLayoutParams(view.headerParams);
        }
    }
}
