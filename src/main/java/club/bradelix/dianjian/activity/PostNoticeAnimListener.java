/*
 * When the notice animation ends, posts an empty message with what 0 to the activity's
 * delayHandler, to arrive 2500 ms later.
 */
package club.bradelix.dianjian.activity;

import android.animation.Animator;

import app.ui.AnimatorEndAdapter;

public final class PostNoticeAnimListener extends AnimatorEndAdapter {

    public PostNoticeAnimListener(PostNoticeListActivity activity) {
        this.activity = activity;
    }

    public final PostNoticeListActivity activity;

    @Override
    public void onAnimationEnd(Animator animation) {
        activity.delayHandler.sendEmptyMessageDelayed(0, 2500L);
    }
}
