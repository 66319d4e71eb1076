/*
 * Takes a loaded bitmap and puts it into a RecyclerView row, with kind choosing how the stored
 * adapter and holder are cast: 0 for a chat list avatar, any other value for a topic chat card
 * background. Once the image is set, a UiUpdateTask built from the same adapter, flag and holder
 * is stored as the image view's pending draw callback.
 */
package app.callbacks;

import android.graphics.Bitmap;

import androidx.recyclerview.widget.RecyclerView;

import app.home.TopicChatFragment;
import app.model.Callback;
import club.bradelix.dianjian.activity.TopicChatListActivity;

public final class BitmapConsumer implements Callback {
    public final int kind;
    public final RecyclerView.Adapter<?> parent;
    public final RecyclerView.ViewHolder holder;
    public final boolean flag;

    public BitmapConsumer(RecyclerView.Adapter<?> parent, RecyclerView.ViewHolder holder, boolean flag, int kind) {
        this.kind = kind;
        this.parent = parent;
        this.holder = holder;
        this.flag = flag;
    }

    @Override
    public void accept(Object result) {
        // The kind given to the constructor must match the adapter and holder types passed with
        // it, since each branch casts them. A mismatch fails here with a ClassCastException, and
        // so does a result that is not a Bitmap.
        switch (kind) {
            default:
                TopicChatFragment.ChatAdapter parent = (TopicChatFragment.ChatAdapter) this.parent;
                TopicChatFragment.ChatAdapter.CardViewHolder holder = (TopicChatFragment.ChatAdapter.CardViewHolder) this.holder;
                boolean flag = this.flag;
                Bitmap bitmap = (Bitmap) result;

                holder.backgroundImage.setImageBitmap(bitmap);
                holder.backgroundImage.pendingDrawCallback = new UiUpdateTask(parent, flag, holder, 4);
                return;
            case 0:
                TopicChatListActivity.ChatListAdapter adapter = (TopicChatListActivity.ChatListAdapter) this.parent;
                TopicChatListActivity.ChatListAdapter.ChatViewHolder viewHolder = (TopicChatListActivity.ChatListAdapter.ChatViewHolder) this.holder;
                boolean flagValue = this.flag;
                Bitmap bitmap2 = (Bitmap) result;

                viewHolder.avatarImage.setImageBitmap(bitmap2);
                viewHolder.avatarImage.pendingDrawCallback = new UiUpdateTask(adapter, flagValue, viewHolder, 1);
                return;
        }
    }
}
