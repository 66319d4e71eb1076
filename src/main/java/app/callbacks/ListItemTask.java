package app.callbacks;

import club.bradelix.dianjian.activity.TopicChatListActivity$ChatListAdapter$ChatViewHolder$RowListener$ItemCallback;

/**
 * Kind 0 only reposts itself as kind 1 on the UI thread. Any other kind removes the row there.
 */
public final class ListItemTask implements Runnable {

    public final TopicChatListActivity$ChatListAdapter$ChatViewHolder$RowListener$ItemCallback owner;
    public final int kind;
    public final int position;


    @Override
    public final void run() {
        switch (kind) {
            case 0:
                this.owner.row.viewHolder.adapter.activity.runOnUiThread(
                        new ListItemTask(this.owner, this.position, 1)
                );
                break;
            default:
                this.owner.row.viewHolder.adapter.activity.itemList.removeItemAt(this.position);
                // Integer.valueOf makes remove() drop the stored value equal to position, not the
                // element at that index.
                this.owner.row.viewHolder.adapter.pendingIndices
                        .remove(Integer.valueOf(this.position));
                break;
        }
    }


    public ListItemTask(TopicChatListActivity$ChatListAdapter$ChatViewHolder$RowListener$ItemCallback callback, int i, int k) {
        this.kind = k;
        this.owner = callback;
        this.position = i;
    }

}
