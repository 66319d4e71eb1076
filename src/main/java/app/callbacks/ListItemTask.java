/*
 * Removes one row from the topic chat list: kind 0 hands a copy of itself, marked kind 1, to
 * runOnUiThread, and any other kind removes the row and its saved voice state.
 */
package app.callbacks;

import club.bradelix.dianjian.activity.TopicChatActionListener;

public final class ListItemTask implements Runnable {

    public final TopicChatActionListener owner;
    public final int kind;
    public final int position;


    @Override
    public final void run() {
        switch (kind) {
            case 0:
                this.owner.clickListener.holder.adapter.activity.runOnUiThread(
                        new ListItemTask(this.owner, this.position, 1)
                );
                break;
            default:
                // The constructor takes (owner, position, kind), so the kind-0 branch asks for
                // kind 1 at the same position.
                this.owner.clickListener.holder.adapter.removeAt(this.position);
                // The saved voice progress of that position goes with the row.
                this.owner.clickListener.holder.adapter.playerStates
                        .remove(Integer.valueOf(this.position));
                break;
        }
    }


    public ListItemTask(TopicChatActionListener callback, int i, int k) {
        this.kind = k;
        this.owner = callback;
        this.position = i;
    }

}
