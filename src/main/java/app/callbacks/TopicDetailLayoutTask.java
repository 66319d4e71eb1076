/*
 * Runnable that sizes the topic detail header and pager: action 0 posts action 1 to the decor
 * view, and action 1 applies the range from computeHeaderRange.
 */
package app.callbacks;

import android.util.Pair;
import android.view.ViewGroup;

import club.bradelix.dianjian.activity.TopicDetailActivity;

/**
 * 话题详情界面布局变更处理
 */
public final class TopicDetailLayoutTask implements Runnable {
    public final int action;
    public final TopicDetailActivity activity;

    public TopicDetailLayoutTask(TopicDetailActivity activity, int i) {
        this.action = i;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                // Posting queues the sizing as a later message on the decor view, so it runs after
                // the current code returns.
                activity.decorView.post(new TopicDetailLayoutTask(activity, 1));
                break;
            }
            default: {
                Pair pair = activity.computeHeaderRange();
                // pair.first becomes both the sticky header height and collapsedHeaderHeight;
                // pair.second becomes the pager height and collapsedPagerHeight.
                activity.stickyNavLayout.setHeaderHeight(activity.collapsedHeaderHeight = (Integer) pair.first);
                ViewGroup.LayoutParams layoutParams = activity.viewPager.getLayoutParams();
                layoutParams.height = activity.collapsedPagerHeight = (Integer) pair.second;
                activity.viewPager.setLayoutParams(layoutParams);
                break;
            }
        }
    }
}
