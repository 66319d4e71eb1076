/*
 * Takes a newly posted reply and updates the UI on the activity's thread. With no parent post it
 * hands the reply to CommentRunnable for the top-level list. Otherwise it puts the reply first in
 * the parent's child preview, bumps replyCount and posts a ScrollRunnable with targetId.
 */
package app.ui;

import app.model.Callback;
import app.model.Post;
import club.bradelix.dianjian.activity.BaseActivity;

public final class ReplyListUpdater implements Callback<Post> {
    public final CommentPanel panel;
    public final Post post;
    public final BaseActivity activity;
    public final Integer targetId;

    public ReplyListUpdater(CommentPanel panel, Post post, BaseActivity activity, Integer targetId) {
        this.panel = panel;
        this.post = post;
        this.activity = activity;
        this.targetId = targetId;
    }

    @Override
    public void accept(Post reply) {
        // 评论列表
        if (this.post == null) {
            this.activity.runOnUiThread(new CommentRunnable(this.panel, reply, 0));
            // 回复列表
        } else {
            // The preview keeps at most three children: with two existing children it holds the
            // reply plus both, and with five it holds the reply plus the first two.
            int curSize = this.post.children.length + 1;
            int visibleSize = Math.min(curSize, 3);
            Post[] newList = new Post[visibleSize];
            newList[0] = reply;
            if (visibleSize > 1) {
                System.arraycopy(this.post.children, 0, newList, 1, visibleSize - 1);
            }

            this.post.children = newList;
            this.post.replyCount += 1;
            this.activity.runOnUiThread(new ScrollRunnable(this.panel, this.targetId, 0));
        }
    }
}
