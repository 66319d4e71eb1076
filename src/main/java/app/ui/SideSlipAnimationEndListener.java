/*
 * Copies the open flag fixed at construction into the view's slidOpen when a slide animation ends,
 * so each direction of slide needs its own listener instance.
 */
package app.ui;

import android.animation.Animator;

import club.bradelix.dianjian.customview.SideSlipRecyclerView;

/**
 * Records whether the row that just finished sliding is open.
 */
public final class SideSlipAnimationEndListener extends AnimatorEndAdapter {
    public final SideSlipRecyclerView view;
    public final boolean open;

    public SideSlipAnimationEndListener(SideSlipRecyclerView view, boolean open) {
        this.view = view;
        this.open = open;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        // Set at the animation's end, not its start, so slidOpen keeps the previous state while
        // the row is still moving.
        view.slidOpen = open;
    }
}
