/*
 * Ends a chat list request: kind 0 clears the activity's isRequesting flag and any other kind
 * clears the adapter's isUpdating flag. Each kind then hides the activity's loading view.
 */
package app.callbacks;

import club.bradelix.dianjian.activity.TopicChatListActivity;

/** Clears a pending flag of the chat list and hides the loading view ------ */
public final class ReplyRefreshTask implements Runnable {

    public final int kind;
    public final TopicChatListActivity.ChatListAdapter.ChatViewHolder.ItemClickListener owner;

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                owner.holder.adapter.activity.isRequesting = false;
                owner.holder.adapter.activity.hideLoading();
                break;
            default:
                // Unlike kind 0, this flag belongs to the adapter, not the activity.
                owner.holder.adapter.isUpdating = false;
                owner.holder.adapter.activity.hideLoading();
                break;
        }
    }

    public ReplyRefreshTask(TopicChatListActivity.ChatListAdapter.ChatViewHolder.ItemClickListener owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

}
