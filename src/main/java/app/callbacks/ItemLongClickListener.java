/*
 * One listener class handles long presses on four kinds of list rows, choosing its behaviour from
 * the int kind fixed at construction. Kind 0 starts a drag of a photo row through the owning
 * activity's touchHelper. Kinds 1 and 2, and any other value, look up the row's Message3 and open
 * an ActionPopupWindow anchored on the row. Image rows get delete; text rows get delete and copy;
 * voice rows get delete and, for some statuses, save to phone.
 */
package app.callbacks;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import club.bradelix.dianjian.activity.PostActivity;
import app.model.Message3;
import app.post.ChatAdapter;
import app.post.ConfirmActionRunnable;
import app.post.ConfirmDeleteRunnable;
import app.post.DeleteRunnable;
import app.ui.ActionPopupWindow;

/**
 * The holder must be the holder type that the kind's branch casts to, or onLongClick throws
 * ClassCastException.
 */
public final class ItemLongClickListener implements View.OnLongClickListener {

    public final int kind;
    public final RecyclerView.ViewHolder holder;


    public ItemLongClickListener(RecyclerView.ViewHolder holder, int kind) {
        this.kind = kind;
        this.holder = holder;
    }


    @Override
    public final boolean onLongClick(View v) {
        // Every branch returns true, so the long press is always reported as consumed, even when
        // no menu is shown.
        switch (kind) {
            case 0: {
                PostActivity.PhotoListAdapter.PhotoViewHolder photoViewHolder = (PostActivity.PhotoListAdapter.PhotoViewHolder) holder;
                photoViewHolder.adapter.activity.dragHelper.touchHelper.startDrag(photoViewHolder);
                return true;
            }
            case 1: {
                ChatAdapter.ImageHolder imageHolder = (ChatAdapter.ImageHolder) holder;
                int imageTag = ChatAdapter.ImageHolder.INITIAL_IMAGE_TAG;
                int bindingAdapterPosition = imageHolder.getAdapterPosition();
                // The position is NO_POSITION while the holder is not bound to an adapter item;
                // the press is then swallowed without a menu.
                if (bindingAdapterPosition == RecyclerView.NO_POSITION) {
                    return true;
                }
                // The adapter position indexes messages directly, so that list must stay in step
                // with what the adapter has reported.
                Message3 message = imageHolder.adapter.messages.get(bindingAdapterPosition);
                ActionPopupWindow actionMenu = new ActionPopupWindow(imageHolder.itemView);
                actionMenu.addItem(new DeleteRunnable(bindingAdapterPosition, 0, imageHolder, message), "删除");
                // The flag is true only for messages whose direction is 2.
                actionMenu.showMenu(message.direction == 2);
                return true;
            }
            case 2: {
                ChatAdapter.TextHolder adaptHolder = (ChatAdapter.TextHolder) holder;
                int textTag = ChatAdapter.TextHolder.INITIAL_TEXT_TAG;
                int bindingAdapterPosition = adaptHolder.getAdapterPosition();
                if (bindingAdapterPosition == RecyclerView.NO_POSITION) {
                    return true;
                }
                Message3 adaptMessage = adaptHolder.adapter.messages.get(bindingAdapterPosition);
                ActionPopupWindow adaptMenu = new ActionPopupWindow(adaptHolder.itemView);
                adaptMenu.addItem(new ConfirmDeleteRunnable(adaptHolder, adaptMessage, bindingAdapterPosition, 0), "删除");
                // Action code 7 is the one this class hands to ItemMenuAction for the copy entry.
                ItemMenuAction copyTask = new ItemMenuAction(adaptHolder, adaptMessage, 7);
                adaptMenu.addItem(copyTask, "复制");
                adaptMenu.showMenu(adaptMessage.direction == 2);
                return true;
            }
            // Any kind other than 0, 1 or 2 lands here and is treated as a voice row.
            default: {
                ChatAdapter.VoiceHolder voiceHolder = (ChatAdapter.VoiceHolder) holder;
                int voiceTag = ChatAdapter.VoiceHolder.INITIAL_VOICE_TAG;
                int bindingAdapterPosition = voiceHolder.getAdapterPosition();
                if (bindingAdapterPosition == RecyclerView.NO_POSITION) {
                    return true;
                }
                Message3 voiceMessage = voiceHolder.adapter.messages.get(bindingAdapterPosition);
                ActionPopupWindow voiceMenu = new ActionPopupWindow(voiceHolder.itemView);
                voiceMenu.addItem(new ConfirmActionRunnable(voiceHolder, voiceMessage, bindingAdapterPosition, 0), "删除");
                int msgStatus = voiceMessage.getStatus();
                // Only status 1 or 2 adds the save entry; for any other status the menu holds
                // delete alone.
                if (msgStatus == 1 || msgStatus == 2) {
                    ItemMenuAction saveTask = new ItemMenuAction(voiceHolder, voiceMessage, 8);
                    voiceMenu.addItem(saveTask, "保存到手机");
                }
                boolean isOutbound = voiceMessage.direction == 2;
                voiceMenu.showMenu(isOutbound);
                return true;
            }
        }
    }
}
