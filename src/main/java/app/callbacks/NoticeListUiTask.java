package app.callbacks;

import club.bradelix.dianjian.activity.PostNoticeListActivity;
import club.bradelix.dianjian.customview.CommentInputLayer;

/**
 * UI step of the notice list after a comment sent from it was accepted: the text is cleared and
 * the input collapses. kind 2 is the comment path of PostLikeCallback.
 */
public final class NoticeListUiTask implements Runnable {
    public final PostNoticeListActivity.NoticeAdapter.BaseNoticeViewHolder.NoticeItemClickListener owner;
    public final int kind;

    public NoticeListUiTask(PostNoticeListActivity.NoticeAdapter.BaseNoticeViewHolder.NoticeItemClickListener owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void run() {
        CommentInputLayer input = owner.holder.adapter.activity.commentInput.commentInput;
        input.clearInput();
        input.hide();
    }
}
