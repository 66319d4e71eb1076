package app.home;

import android.view.View;

import club.bradelix.dianjian.customview.PullRefreshView;

/**
 * UI steps of the nearby feed: 0 starts a pull-down refresh, 1 shows the empty view, any other
 * kind hides it.
 */
public final class RefreshStateRunnable implements Runnable {
    public final int kind;
    public final NearbyFeedFragment owner;

    public RefreshStateRunnable(NearbyFeedFragment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                PullRefreshView refreshView = owner.refreshView;
                // Only an idle header (status 0) is moved to status 2 and released.
                if (refreshView.currentStatus == 0) {
                    refreshView.currentStatus = 2;
                    refreshView.releaseHeader();
                }
                break;
            }
            case 1:
                owner.emptyView.setVisibility(View.VISIBLE);
                break;
            default:
                owner.emptyView.setVisibility(View.GONE);
        }
    }
}
