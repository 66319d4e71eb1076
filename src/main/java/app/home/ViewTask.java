package app.home;

import android.view.View;

import club.bradelix.dianjian.customview.PullRefreshView;

public final class ViewTask implements Runnable {
    public final int kind;
    public final HotListFragment owner;

    public ViewTask(HotListFragment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                PullRefreshView refreshView = owner.refreshView;
                // Acts only from status 0, moving to 2 before releasing the header, so repeated
                // posts during a refresh do nothing.
                if (refreshView.currentStatus == 0) {
                    refreshView.currentStatus = 2;
                    refreshView.releaseHeader();
                }
                break;
            }
            // Kind 1 shows the empty view, and any other kind hides it.
            case 1: {
                owner.emptyView.setVisibility(View.VISIBLE);
                break;
            }
            default:
                owner.emptyView.setVisibility(View.GONE);
        }
    }
}
