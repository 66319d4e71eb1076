/*
 * Updates one topic chat row's status. Kind 0 only posts a kind 1 copy to the activity's UI
 * thread. Kind 1 writes value into the item at index and notifies the adapter, so that row is
 * bound again.
 */
package app.callbacks;

import app.model.TopicChat;
import club.bradelix.dianjian.activity.TopicChatActionListener;

/** Topic chat UI update task ---------------------------------------- */
public final class TopicChatUpdateTask2 implements Runnable {

    public final int kind;
    public final TopicChatActionListener item;
    public final int index;
    public final int value;

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                item.clickListener.holder.adapter.activity.runOnUiThread(new TopicChatUpdateTask2(item, index, value, 1));
                break;
            default:
                ((TopicChat) item.clickListener.holder.adapter.dataList.get(index)).status = value;
                item.clickListener.holder.adapter.notifyItemChanged(index);
                break;
        }
    }

    public TopicChatUpdateTask2(TopicChatActionListener item, int index, int value, int kind) {
        this.kind = kind;
        this.item = item;
        this.index = index;
        this.value = value;
    }

}
