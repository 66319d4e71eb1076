/*
 * An animator end listener that runs its end action only if one is set; the no-argument
 * constructor sets none.
 */
package app.home;

import android.animation.Animator;

import app.ui.AnimatorEndAdapter;

public final class EndActionListener extends AnimatorEndAdapter {

    public final Runnable endAction;

    public EndActionListener() {
        endAction = null;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        if (endAction == null) {
            return;
        }
        endAction.run();
    }
}
