/*
 * Runs the steps of the topic detail pull-to-refresh, chosen by mode. Mode 0 fetches newer posts
 * into the list adapter and then posts mode 1 to the UI thread on success or mode 2 on failure.
 * Modes 1 and 2 animate the header card back and reset the sticky layout's pull-down state,
 * passing mode 3 as the animation's follow-up. Mode 3 stops the avatar animator and sets the
 * avatar's rotation back to zero.
 */
package app.callbacks;

import android.animation.ValueAnimator;

import club.bradelix.dianjian.activity.TopicDetailActivity;
import club.bradelix.dianjian.customview.StickyNavLayout;

import app.home.PostListFragment;
import app.model.SquarePost;

import java.util.ArrayList;

public final class TopicDetailAnimTask implements Runnable {
    public final int mode;
    public final HeaderController helper;
    public final ValueAnimator animator;

    @Override
    public final void run() {
        ValueAnimator animator;
        switch (this.mode)
        {
            case 0:
                HeaderController helper = this.helper;
                animator = this.animator;
                try {
                    try {
                        // The nested list's adapter is cast to PostListFragment.PostAdapter; any
                        // other adapter type throws and takes the failure path.
                        PostListFragment.PostAdapter adapter = (PostListFragment.PostAdapter) helper.activity.stickyNavLayout.getNestedRcy().getAdapter();
                        ArrayList<SquarePost> newPosts = adapter.fetchPosts(true);
                        boolean hasNew = false;
                        // A null fetch skips loadPrev, and only a positive count from loadPrev
                        // counts as new posts.
                        if (newPosts != null) {
                            int loadedNew = adapter.items.loadPrev(newPosts);
                            if (loadedNew > 0) {
                                hasNew = true;
                            }
                        }
                        if (hasNew) {
                            // ActionTask2 is posted only when new posts arrived.
                            helper.activity.runOnUiThread(new ActionTask2(1,helper));
                        }
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                } catch (Throwable e) {
                    // The failure path still restores the header on the UI thread before the error
                    // propagates, and the success follow-up below is then never posted.
                    helper.activity.runOnUiThread(new TopicDetailAnimTask(helper,animator,2));
                    throw e;
                }
                helper.activity.runOnUiThread(new TopicDetailAnimTask(helper,animator,1));
                break;
            case 1:
                HeaderController helper1 = this.helper;
                animator = this.animator;
                // The card animation is started first, with mode 3 passed as its follow-up; the
                // pull-down fields are reset right after, the same way as in mode 2.
                TopicDetailActivity.animateCardBack(helper1.activity,  false, new TopicDetailAnimTask(helper1,animator,3));
                StickyNavLayout snl1 = helper1.activity.stickyNavLayout;
                snl1.pullDownState = 0;
                snl1.pullDownActive = false;
                break;
            case 2:
                HeaderController helper2 = this.helper;
                animator = this.animator;
                TopicDetailActivity.animateCardBack(helper2.activity, false, new TopicDetailAnimTask(helper2,animator,3));
                StickyNavLayout snl2 = helper2.activity.stickyNavLayout;
                snl2.pullDownState = 0;
                snl2.pullDownActive = false;
                break;
            default:
                HeaderController helper3 =this.helper;
                ValueAnimator animator3 = this.animator;
                // Cancels the animator and sets the rotation back to 0, so the avatar is left
                // upright.
                animator3.cancel();
                helper3.activity.avatarImage.setRotation(0f);
                break;
        }
    }

    public TopicDetailAnimTask(HeaderController headerController, ValueAnimator animator, int mode) {
        this.mode=mode;
        this.helper = headerController;
        this.animator = animator;
    }
}
