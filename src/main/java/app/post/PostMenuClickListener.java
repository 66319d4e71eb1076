/*
 * Click listener on a chat message that opens a popup with delete and resend entries, each a
 * PostMenuAction bound to the clicked message and position.
 */
package app.post;

import android.view.View;

import app.listener.BaseClickListener;
import app.model.Message3;
import app.ui.ActionPopupWindow;

public final class PostMenuClickListener extends BaseClickListener {
    public final ChatAdapter.MessageHolder holder;

    public PostMenuClickListener(ChatAdapter.MessageHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onViewClick(View v) {
        int position = holder.getAdapterPosition();
        // getAdapterPosition is negative when the holder is no longer bound to a row, and the
        // guard keeps messages.get from being called with it.
        if (position < 0) {
            return;
        }
        Message3 post = holder.outer.messages.get(position);
        // The popup is anchored to the holder's play icon.
        ActionPopupWindow pw = new ActionPopupWindow(holder.playIcon);
        pw.addItem(new PostMenuAction(this, post, position, 0), "删除");
        pw.addItem(new PostMenuAction(this, post, position, 1), "重新发送");
        pw.showMenu(false);
    }
}
