package app.post;

import android.util.Pair;

import org.json.JSONObject;

import java.util.Date;

import app.model.Callback;
import app.model.Post;
import app.model.User;
import app.net.SuccessCallback;
import club.bradelix.dianjian.base.DYApplication;

/**
 * Success handler of CommentAdapter.postComment. The server answers with the new comment's id and
 * seq; the rest of the comment is what was sent, written by the signed-in user just now. A reply
 * to a particular comment (secondary) names that comment's author as its target. The comment goes
 * to callback, when one is set.
 */
public final class PostCommentCallback implements SuccessCallback {
    public final CommentAdapter adapter;
    public final String content;
    public final boolean secondary;
    public final Post replying;
    public final Long replyId;
    public final JSONObject extra;
    public final Callback<Post> callback;

    public PostCommentCallback(CommentAdapter adapter, String content, boolean secondary, Post replying,
                               Long replyId, JSONObject extra, Callback<Post> callback) {
        this.adapter = adapter;
        this.content = content;
        this.secondary = secondary;
        this.replying = replying;
        this.replyId = replyId;
        this.extra = extra;
        this.callback = callback;
    }

    @Override
    public final void onSuccess(Object result) {
        Pair<Long, Integer> idSeq = (Pair<Long, Integer>) result;
        User self = DYApplication.userInfo;
        Post post = new Post();
        post.id = idSeq.first;
        post.seq = idSeq.second;
        post.content = content;
        post.extra = extra;
        post.parentId = self.getUid();
        post.author = self;
        post.createTime = new Date();
        post.likeCount = 0;
        post.replyCount = 0;
        post.shareCount = 0;
        post.pinned = Boolean.FALSE;
        post.children = new Post[0];
        // topicId holds the id of the comment replied to, 0 for none.
        post.topicId = replyId == null ? 0L : replyId;
        if (secondary && replying != null) {
            post.target = replying.author;
        }
        if (callback != null) {
            callback.accept(post);
        }
    }
}
