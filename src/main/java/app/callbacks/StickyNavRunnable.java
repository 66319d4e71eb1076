/*
 * Drives the pull-up load-more on a sticky nav layout. Kind 0 fetches posts, appends them to the
 * nested list's adapter and shows a notice when nothing new arrived, then posts kind 1 to the UI
 * thread; if the fetch fails it posts kind 2 instead and rethrows. Every other kind resets the
 * pull-up state and hides and stops the loading indicator.
 */
package app.callbacks;

import app.home.PostListFragment;
import app.model.SquarePost;
import club.bradelix.dianjian.customview.StickyNavLayout;

import java.util.ArrayList;

public final class StickyNavRunnable implements Runnable {
    public final TopicPullRefresh refresh;
    public final int kind;

    public StickyNavRunnable(TopicPullRefresh refresh, int kind) {
        this.kind = kind;
        this.refresh = refresh;
    }

    public void run() {
        int kind = this.kind;
        if (kind == 0) {
            TopicPullRefresh pullRefresh = this.refresh;
            pullRefresh.getClass();
            try {
                try {
                    PostListFragment.PostAdapter adapter = (PostListFragment.PostAdapter) pullRefresh.activity.stickyNavLayout.getNestedRcy().getAdapter();
                    ArrayList<SquarePost> result = adapter.fetchPosts(false);
                    boolean z = true;
                    // There is no more data when the fetch returns null or loadMore reports zero
                    // or fewer added items; the user then gets the no-more notice.
                    if (result == null || adapter.items.loadMore(result) <= 0) {
                        z = false;
                    }
                    if (!z) {
                        pullRefresh.activity.showNotice("没有更多了...", 1);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            } catch (Throwable th) {
                pullRefresh.activity.runOnUiThread(new StickyNavRunnable(pullRefresh, 2));
                throw th;
            }
            pullRefresh.activity.runOnUiThread(new StickyNavRunnable(pullRefresh, 1));
        } else if (kind == 1) {
            TopicPullRefresh pullRefresh2 = this.refresh;
            StickyNavLayout stickyNav = pullRefresh2.activity.stickyNavLayout;
            // Resetting both pull-up fields lets the layout start another pull-up.
            stickyNav.pullUpState = 0;
            stickyNav.pullUpActive = false;
            pullRefresh2.loadingView.setVisibility(4);
            pullRefresh2.loadingDrawable.stop();
        } else {
            TopicPullRefresh pullRefresh3 = this.refresh;
            StickyNavLayout stickyNav2 = pullRefresh3.activity.stickyNavLayout;
            stickyNav2.pullUpState = 0;
            stickyNav2.pullUpActive = false;
            pullRefresh3.loadingView.setVisibility(4);
            pullRefresh3.loadingDrawable.stop();
        }
    }
}
