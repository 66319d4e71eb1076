/*
 * Clears SquareFeedAdapter's animating flag when an animation ends, then runs the optional
 * follow-up action. The flag is cleared first, so the follow-up already sees it as false.
 */
package app.post;

import android.animation.Animator;

import app.ui.AnimatorEndAdapter;

public final class AnimatorEndListener extends AnimatorEndAdapter {
    public final SquareFeedAdapter owner;
    public final Runnable endAction;

    public AnimatorEndListener(SquareFeedAdapter owner, ViewTask endAction) {
        super();
        this.owner = owner;
        this.endAction = endAction;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        owner.animating = false;
        Runnable nextAction = endAction;
        if (nextAction != null) {
            nextAction.run();
        }
    }
}
