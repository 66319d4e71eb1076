/*
 * Clears RecUserActivity's panelAnimating flag when an animation ends, then runs the optional
 * follow-up action.
 */
package app.callbacks;

import android.animation.Animator;

import club.bradelix.dianjian.activity.RecUserActivity;

import app.ui.AnimatorEndAdapter;

public final class RecUserAnimEndListener extends AnimatorEndAdapter {
    public final RecUserActivity activity;
    public final Runnable endAction;

    @Override
    public void onAnimationEnd(Animator animation) {
        // The flag is cleared before endAction runs, so the action already sees the panel as idle.
        this.activity.panelAnimating = false;
        if (this.endAction != null) {
            this.endAction.run();
        }
    }

    /**
     * endAction may be null, and then only the flag is reset.
     */
    public RecUserAnimEndListener(RecUserActivity activity, RecUserRunnable endAction) {
        this.activity = activity;
        this.endAction = endAction;
    }
}
