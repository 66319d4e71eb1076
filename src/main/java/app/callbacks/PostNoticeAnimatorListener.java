/*
 * Resets the post-notice list's load state to -1 when an animation ends. If pendingLoad is set, it
 * then asks the activity to refresh.
 */
package app.callbacks;

import android.animation.Animator;

import app.ui.AnimatorEndAdapter;
import club.bradelix.dianjian.activity.PostNoticeListActivity;

public final class PostNoticeAnimatorListener extends AnimatorEndAdapter
{
    public final PostNoticeListActivity activity;

    @Override
    public final void onAnimationEnd(Animator animator)
    {
        PostNoticeListActivity act = activity;
        // The reset happens before tryRefresh is called, so that call sees loadState -1.
        act.loadState = -1;

        if (act.pendingLoad)
        {
            PostNoticeListActivity.tryRefresh(act);
        }
    }

    public PostNoticeAnimatorListener(PostNoticeListActivity activity)
    {
        super();
        this.activity = activity;
    }
}
