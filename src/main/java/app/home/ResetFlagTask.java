package app.home;

import android.view.View;

import app.api.ApiClient;
import app.callbacks.ActionTask2;
import app.listener.BaseClickListener;
import app.model.User;
import club.bradelix.dianjian.base.DYApplication;

/**
 * Delete button of a friend row: after a confirm it ends the friendship (/friend/relieve), and on
 * success (run) drops the friend here. ActionTask2 15 clears the adapter's running flag.
 */
public final class ResetFlagTask extends BaseClickListener implements Runnable {
    public final FriendListFragment.FriendAdapter.FriendViewHolder holder;
    public final FriendListFragment.FriendAdapter captured;
    public User friend;

    public ResetFlagTask(FriendListFragment.FriendAdapter.FriendViewHolder holder) {
        this.holder = holder;
        this.captured = holder.outer;
    }

    @Override
    public final void onViewClick(View v) {
        if (captured.running) return;
        friend = captured.dataList.get(holder.getAdapterPosition());
        captured.activity.showConfirm("确定解除好友关系？", () -> {
            captured.running = true;
            ApiClient.deleteFriend(friend.getUid(), this, new ActionTask2(15, this));
        }, null);
    }

    @Override
    public final void run() {
        DYApplication.removeFriendLocally(friend.getUid());
        captured.activity.runOnUiThread(() -> captured.removeItem(friend));
    }
}
