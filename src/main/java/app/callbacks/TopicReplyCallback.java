/*
 * Acts on the option chosen from an action sheet for a topic chat item. Kind 0 toggles the item's
 * status through updateChatStatus and passes a TopicChatUpdateTask2 that refreshes the row. Kind 1
 * starts a location update, guarded by selectedPosition. Other kinds send status -1 with a
 * ListItemTask. The three-argument constructor always makes kind 1.
 */
package app.callbacks;

import app.api.ApiClient;
import app.model.TopicChat;
import app.ui.ActionSheetDialog;
import club.bradelix.dianjian.activity.TopicChatActionListener;
import club.bradelix.dianjian.activity.TopicChatListActivity;

/** Handles the option chosen for a topic chat item ------------------------ */
public final class TopicReplyCallback implements ActionSheetDialog.OnSheetItemClickListener {

    public final int kind;
    public final TopicChatActionListener owner;
    public final TopicChat item;
    public final int position;

    public TopicReplyCallback(int position, int kind, TopicChatActionListener owner, TopicChat item) {
        this.kind = kind;
        this.owner = owner;
        this.item = item;
        this.position = position;
    }

    @Override
    public final void onItemClick(int value) {
        switch (kind) {
            case 0:
                // Any status other than 1, including -1, becomes 1.
                int status = item.status;
                // Toggles the status between 0 and 1.
                int next = 1;
                if (status == 1) {
                    next = 0;
                }
                TopicChatListActivity.ChatListAdapter.ChatViewHolder.ItemClickListener.updateChatStatus(owner.clickListener, item.id, next, new TopicChatUpdateTask2(owner, position, next, 0));
                break;
            case 1:
                // One location request at a time: a click is ignored unless selectedPosition is -1,
                // and it is set before the request starts.
                if (owner.clickListener.holder.adapter.activity.selectedPosition == -1) {
                    owner.clickListener.holder.adapter.activity.showLoading();
                    owner.clickListener.holder.adapter.activity.selectedPosition = position;
                    // The request carries ChatCleanupRunnable kind 0 and ActionRunnable kind 2 as
                    // its callbacks, with two null arguments.
                    ApiClient.updateChatLocation(item.id, null, new ChatCleanupRunnable(position, 0, owner, item), null, new ActionRunnable(owner, 2));
                }
                break;
            default:
                // Status -1 is sent for this option, and ListItemTask kind 0 handles the row
                // afterwards.
                TopicChatListActivity.ChatListAdapter.ChatViewHolder.ItemClickListener.updateChatStatus(owner.clickListener, item.id, -1, new ListItemTask(owner, position, 0));
                break;
        }
    }

    /**
     * Fixes kind at 1, so onItemClick always takes the location branch.
     */
    public TopicReplyCallback(int position, TopicChatActionListener owner, TopicChat item) {
        this.kind = 1;
        this.owner = owner;
        this.position = position;
        this.item = item;
    }
}
