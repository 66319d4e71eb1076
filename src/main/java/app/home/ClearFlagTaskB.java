package app.home;

import android.view.View;

import app.api.ApiClient;
import app.callbacks.ActionTask2;
import app.listener.BaseClickListener;
import app.model.User;

/**
 * Unfollow button of a concerned row: unfollows the user and, on success (run), drops the row.
 * ActionTask2 14 ends the loading state.
 */
public final class ClearFlagTaskB extends BaseClickListener implements Runnable {
    public final ConcernListFragment.ConcernAdapter.ConcernViewHolder captured;
    public User user;

    public ClearFlagTaskB(ConcernListFragment.ConcernAdapter.ConcernViewHolder holder) {
        this.captured = holder;
    }

    @Override
    public final void onViewClick(View v) {
        if (captured.outer.loading) return;
        captured.outer.loading = true;
        captured.outer.activity.dismissTip();
        user = captured.outer.dataList.get(captured.getAdapterPosition());
        ApiClient.followUser(user.getUid(), 0, user.getNickname(), this, new ActionTask2(14, this));
    }

    @Override
    public final void run() {
        captured.outer.activity.runOnUiThread(() -> captured.outer.removeItem(user));
    }
}
