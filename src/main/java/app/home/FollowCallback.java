package app.home;

import android.view.View;

import app.api.ApiClient;
import app.callbacks.ActionTask2;
import app.listener.BaseClickListener;
import app.model.User;

/**
 * Follow button of a fan row: follows the fan back, or unfollows one already followed. On success
 * (run) the user is marked and FollowTextUpdater changes the label; ActionTask2 13 ends the
 * loading state.
 */
public final class FollowCallback extends BaseClickListener implements Runnable {
    public final FansListFragment.FansAdapter.FansViewHolder captured;
    public User user;
    public int op;

    public FollowCallback(FansListFragment.FansAdapter.FansViewHolder holder) {
        this.captured = holder;
    }

    @Override
    public final void onViewClick(View v) {
        if (captured.outer.loading) return;
        captured.outer.loading = true;
        captured.outer.activity.dismissTip();
        user = captured.outer.dataList.get(captured.getAdapterPosition());
        op = user.isConcerned() ? 0 : 1;
        ApiClient.followUser(user.getUid(), op, user.getNickname(), this, new ActionTask2(13, this));
    }

    @Override
    public final void run() {
        user.setConcerned(op == 1);
        new FollowTextUpdater(this, op, 0).run();
    }
}
