/*
 * Runs the entries of a chat message's long-press menu. Action 0 opens a delete confirm dialog
 * whose confirm task is action 2, which hides the dialog and deletes the message. Action 1 resends
 * the message through MessageQueue and refreshes its row.
 */
package app.post;

import app.im.sync.MessageQueue;
import app.model.Message3;

public final class PostMenuAction implements Runnable {
    public final int action;
    public final Message3 post;
    public final int position;
    public final PostMenuClickListener holder;

    public PostMenuAction(PostMenuClickListener holder, Message3 post, int position, int action) {
        this.action = action;
        this.holder = holder;
        this.post = post;
        this.position = position;
    }

    @Override
    public final void run() {
        if (action == 0) {
            PostMenuClickListener holder = this.holder;
            Message3 post = this.post;
            int position = this.position;
            // The dialog's confirm task is the action 2 copy, so deletion only follows a
            // confirmation.
            holder.holder.outer.activity.showLoadingDialog("确定删除?", new PostMenuAction(holder, post, position, 2), true);
        } else if (action == 1) {
            PostMenuClickListener holder = this.holder;
            Message3 post = this.post;
            int position = this.position;
            // status -1 is set before the message goes back on the queue, and the row refresh
            // afterwards redraws it in that state.
            post.status = -1;
            // 在消息队列执行发送操作
            MessageQueue.enqueue(post.toContent(), false, post);
            // 刷新item
            holder.holder.outer.notifyItemChanged(position);
        } else {
            PostMenuClickListener holder = this.holder;
            Message3 post = this.post;
            int position = this.position;
            // The dialog is hidden before the message is removed at the stored position.
            holder.holder.outer.activity.hideLoading();
            holder.holder.outer.deleteMessage(post, position);
        }
    }
}
