/*
 * Handles a successful load for a notice-list click, carrying a comment id, list position and
 * optional reply id. A null result only shows a toast on the notice activity and stops. Otherwise
 * the result is cast to Post, and its seq is passed with the stored ids to
 * NavigationHelper.loadUser.
 */
package app.callbacks;

import app.api.NavigationHelper;
import app.model.Post;
import app.net.SuccessCallback;

import club.bradelix.dianjian.activity.PostNoticeListActivity;

import lombok.RequiredArgsConstructor;

public final class CommentDeleteCallback2 implements SuccessCallback {
    public final PostNoticeListActivity.NoticeAdapter.BaseNoticeViewHolder.NoticeItemClickListener parent;
    public final long commentId;
    public final int position;
    public final Integer replyId;

    public CommentDeleteCallback2(PostNoticeListActivity.NoticeAdapter.BaseNoticeViewHolder.NoticeItemClickListener parent, long commentId, int position, Integer replyId) {
        this.parent = parent;
        this.commentId = commentId;
        this.position = position;
        this.replyId = replyId;
    }

    @Override
    public final void onSuccess(Object post) {
        PostNoticeListActivity.NoticeAdapter.BaseNoticeViewHolder.NoticeItemClickListener noticeItemClickListener = parent;
        long commentId = this.commentId;
        int position = this.position;
        Integer replyId = this.replyId;

        // A null result ends here with the toast alone; no navigation is started.
        if (post == null) {
            noticeItemClickListener.viewHolder.adapter.activity.showToast("该评论已删除");
            return;
        }

        noticeItemClickListener.getClass();
        // Any non-null result must be a Post, or this cast throws ClassCastException.
        Post post2 = (Post) post;
        NavigationHelper.loadUser(commentId, position, post2.seq, replyId);
    }
}
