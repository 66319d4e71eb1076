/*
 * Turns a successful reply into a local Post without fetching it again. The success value is a
 * Pair of new id and seq. The other fields come from the text, the current user, the quoted
 * comment, the reply id and the images stored at construction, and the Post is then passed to the
 * callback.
 */
package app.post;

import android.util.Pair;

import app.model.Callback;
import app.model.Post;
import app.net.SuccessCallback;

import club.bradelix.dianjian.base.DYApplication;

import java.util.Date;

import org.json.JSONObject;

public final class ReplyCreateCallback implements SuccessCallback {
    public final CommentAdapter tgtOwner;
    public final String tgtText;
    public final boolean tgtAnon;
    public final Post tgtQuotedComment;
    public final Long tgtReplyTo;
    public final JSONObject tgtSelectedImages;
    public final Callback<Post> tgtTopicId;

    public ReplyCreateCallback(CommentAdapter tgtOwner, String tgtText, boolean tgtAnon, Post tgtQuotedComment, Long tgtReplyTo, JSONObject tgtSelectedImages, Callback<Post> tgtTopicId) {
        this.tgtOwner = tgtOwner;
        this.tgtText = tgtText;
        this.tgtAnon = tgtAnon;
        this.tgtQuotedComment = tgtQuotedComment;
        this.tgtReplyTo = tgtReplyTo;
        this.tgtSelectedImages = tgtSelectedImages;
        this.tgtTopicId = tgtTopicId;
    }

    @Override
    public void onSuccess(Object d) {
        CommentAdapter tgtOwner = this.tgtOwner;
        String tgtText = this.tgtText;
        boolean tgtAnon = this.tgtAnon;
        Post tgtQuotedComment = this.tgtQuotedComment;
        Long tgtReplyTo = this.tgtReplyTo;
        JSONObject tgtSelectedImages = this.tgtSelectedImages;
        Callback<Post> tgtTopicId = this.tgtTopicId;
        Pair info = (Pair) d;
        tgtOwner.getClass();
        Post result = new Post();
        result.id = (Long) info.first;
        result.seq = (Integer) info.second;
        result.createTime = new Date();
        result.content = tgtText;
        // The author is the current user from DYApplication, and parentId is set to that user's
        // uid.
        result.parentId = (result.author = DYApplication.userInfo).getUid();
        // children is an empty array, not null, so code that walks the replies finds none.
        result.children = new Post[0];
        if (tgtAnon) {
            // When tgtAnon is true, the quoted comment must be non-null, since its author is read
            // here.
            result.target = tgtQuotedComment.author;
        }
        // The counters start at zero because the post has only just been created.
        result.shareCount = 0;
        result.likeCount = 0;
        result.replyCount = 0;
        // A null reply id becomes 0.
        result.topicId = tgtReplyTo == null ? 0L : tgtReplyTo;
        result.extra = tgtSelectedImages;
        // The callback must be non-null; it receives the finished Post.
        tgtTopicId.accept(result);
    }
}
