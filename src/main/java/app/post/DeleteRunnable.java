/*
 * Two-step delete for an image message in the chat list. Action 0 opens the confirm dialog, and
 * the action 1 copy it runs on confirm hides the dialog and deletes the message.
 */
package app.post;

import app.model.Message3;

public final class DeleteRunnable implements Runnable {
    public final int position;
    public final ChatAdapter.ImageHolder owner;
    public final Message3 post;
    // 0=确认删除弹窗, 其他=删除消息
    public final int action;

    /**
     * Unlike the voice and text variants, position and action come first here, so argument order
     * matters when building it.
     */
    public DeleteRunnable(int position, int action, ChatAdapter.ImageHolder owner, Message3 post) {
        this.action = action;
        this.owner = owner;
        this.post = post;
        this.position = position;
    }

    @Override
    public final void run() {
        if (action == 0) {
            final int position = this.position;
            final ChatAdapter.ImageHolder o = owner;
            final Message3 post = this.post;
            // The action 1 copy becomes the dialog's confirm task.
            o.outer.activity.showLoadingDialog("确定删除?", new DeleteRunnable(position, 1, o, post), true);
        } else {
            final Message3 post = this.post;
            final int position = this.position;
            owner.outer.activity.hideLoading();
            owner.outer.deleteMessage(post, position);
        }
    }
}
