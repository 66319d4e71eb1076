/*
 * Success callback for a comment click that receives a loaded Post. A null result shows a message
 * through the notice list activity. Otherwise it passes the comment id, mode, the post's seq and
 * the index to NavigationHelper.loadUser.
 */
package app.callbacks;

import app.api.NavigationHelper;
import app.model.Post;
import app.net.SuccessCallback;
import club.bradelix.dianjian.activity.PostNoticeListActivity;

public final class CommentDeleteCallback implements SuccessCallback {

    public final PostNoticeListActivity.NoticeAdapter.CommentViewHolder.CommentClickListener owner;
    public final long commentId;
    public final int mode;
    public final int index;

    @Override
    public final void onSuccess(Object result) {
        PostNoticeListActivity.NoticeAdapter.CommentViewHolder.CommentClickListener owner = this.owner;
        long commentId = this.commentId;
        int mode = this.mode;
        int index = this.index;
        Post post = (Post) result;
        // Returning on null keeps loadUser from ever being called without a post seq.
        if (post == null) {
            owner.holder.adapter.activity.showMessage("\u8be5\u8bc4\u8bba\u5df2\u5220\u9664");
            return;
        }
        NavigationHelper.loadUser(commentId, mode, post.seq, index);
    }

    public CommentDeleteCallback(PostNoticeListActivity.NoticeAdapter.CommentViewHolder.CommentClickListener owner, long commentId, int mode, int index) {
        this.owner = owner;
        this.commentId = commentId;
        this.mode = mode;
        this.index = index;
    }
}
