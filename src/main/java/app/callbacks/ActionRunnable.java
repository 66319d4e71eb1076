package app.callbacks;

import club.bradelix.dianjian.activity.TopicChatListActivity;

/**
 * Runs one follow-up step for a chat list menu action. It reaches the adapter and activity only
 * through the handler's menu listener.
 */
public final class ActionRunnable implements Runnable {
    // 0: success notice, 1: reset loading flag, other: clear selection
    public final int kind;
    public final TopicChatListActivity.ChatListAdapter.ChatViewHolder.MenuClickListener.ActionHandler handler;

    public ActionRunnable(TopicChatListActivity.ChatListAdapter.ChatViewHolder.MenuClickListener.ActionHandler handler2, int kind) {
        this.kind = kind;
        this.handler = handler2;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                handler.menuListener.holder.adapter.activity.showNotice("操作成功", 3);
                return;
            case 1: {
                TopicChatListActivity.ChatListAdapter.ChatViewHolder.MenuClickListener.ActionHandler handler2 = handler;
                // runOnLayout is called before the loading flag is cleared.
                handler2.menuListener.holder.adapter.activity.runOnLayout();
                // Within this class, only this kind clears isLoadingMore.
                handler2.menuListener.holder.adapter.isLoadingMore = false;
                return;
            }
            default: {
                TopicChatListActivity.ChatListAdapter.ChatViewHolder.MenuClickListener.ActionHandler handler3 = handler;
                handler3.menuListener.holder.adapter.activity.runOnLayout();
                // The selection is cleared after runOnLayout, leaving no row selected.
                handler3.menuListener.holder.adapter.activity.selectedPosition = -1;
                return;
            }
        }
    }
}
