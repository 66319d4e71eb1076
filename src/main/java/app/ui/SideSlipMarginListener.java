/*
 * Animation listener that writes each animated integer into a SideSlipRecyclerView's footer bottom
 * margin for kind 1, or its header top margin for any other kind, then sets the params again so
 * the view lays out anew.
 */
package app.ui;

import android.animation.ValueAnimator;

import club.bradelix.dianjian.customview.SideSlipRecyclerView;

public final class SideSlipMarginListener implements ValueAnimator.AnimatorUpdateListener {
    public final SideSlipRecyclerView view;
    public final int kind;

    public SideSlipMarginListener(SideSlipRecyclerView view, int kind) {
        this.view = view;
        this.kind = kind;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        if (kind == 1) {
            // The animator has to produce Integer values, as ValueAnimator.ofInt does; a float
            // animator would fail this cast.
            view.bottomParams.bottomMargin = (Integer) animation.getAnimatedValue();
            view.bottomView.setLayoutParams(view.bottomParams);
        } else {
            view.headerParams.topMargin = (Integer) animation.getAnimatedValue();
            view.headerView.setLayoutParams(view.headerParams);
        }
    }
}
