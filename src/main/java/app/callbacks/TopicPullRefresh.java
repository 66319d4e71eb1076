/*
 * Drives pull-up-to-load on the topic detail screen through StickyNavLayout's controller calls.
 * isPulledEnough turns the pull distance into a bottom margin on the current tab's indicator and
 * reports when the pull passes the threshold. onLoadMore starts the loading animation and a
 * background StickyNavRunnable, and cancelLoadMore animates the indicator back.
 * activity.currentTab decides which indicator and which layout params each call touches.
 */
package app.callbacks;

import android.view.View;
import android.view.ViewGroup;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.activity.TopicDetailActivity;
import club.bradelix.dianjian.customview.StickyNavLayout;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public final class TopicPullRefresh implements StickyNavLayout.PullUpLoadingMoreController {

    public final TopicDetailActivity activity;
    /**
     * Pull needed to trigger loading, equal to 60 times the given density; with density 3.0 it is
     * 180.
     */
    public final int threshold;
    public GifImageView loadingView;
    public GifDrawable loadingDrawable;

    public TopicPullRefresh(TopicDetailActivity topicDetailActivity, float density) {
        activity = topicDetailActivity;
        threshold = (int) (60 * density);
    }

    @Override
    public boolean isPulledEnough(float dy) {
        // Only half of dy is applied. For example, dy of -400 gives distance -200, so the margin
        // becomes 200 and the list scrolls by 200. With a threshold of 180 the call returns true.
        int distance = (int) (dy / 2);

        View tabIndicatorBar = activity.currentTab == 0 ? activity.firstTabIndicator : activity.secondTabIndicator;
        ViewGroup.MarginLayoutParams lp = activity.currentTab == 0 ? activity.firstIndicatorParams : activity.secondIndicatorParams;
        if (dy <= 0) {
            lp.bottomMargin = -distance;
            tabIndicatorBar.setLayoutParams(lp);
            activity.stickyNavLayout.getNestedRcy().scrollBy(0, lp.bottomMargin);
        } else {
            // Once dy turns positive, any margin left over from an earlier pull is reset to 0.
            if (lp.bottomMargin > 0) {
                lp.bottomMargin = 0;
                tabIndicatorBar.setLayoutParams(lp);
            }
        }

        return -distance >= threshold;
    }

    @Override
    public void onLoadMore() {

        View indicatorParent = activity.currentTab == 0 ? activity.firstTabIndicator : activity.secondTabIndicator;
        // The icon is looked up from the current tab and cached. It is looked up again whenever
        // the current tab's icon differs from the cached one.
        if (loadingView == null || indicatorParent.findViewById(R.id.loading_icon) != loadingView) {
            loadingView = indicatorParent.findViewById(R.id.loading_icon);
            loadingDrawable = (GifDrawable) loadingView.getDrawable();
            // A newly found drawable is stopped first, so the start below always begins from a
            // stopped state.
            loadingDrawable.stop();
        }

        loadingDrawable.start();
        loadingView.setVisibility(View.VISIBLE);

        TopicDetailActivity.animateIndicatorBottom(activity);

        // The loading work runs on a new plain thread, one per call.
        new Thread(new StickyNavRunnable(this, 0)).start();

    }

    @Override
    public void cancelLoadMore() {

        TopicDetailActivity.animateIndicatorBottom(activity);
    }
}
