package app.post;

import app.model.Callback;

/**
 * Where a post list was asked to point (a post and, inside it, a comment and a sub-comment, all
 * by seq; null when not given) and the listeners told when a refresh or a load finishes. Each
 * listener receives the action to run once the list is in place.
 */
public final class PostListController {
    public Integer pointToPostSeq;
    public Integer pointToCommentSeq;
    public Integer pointToSubCommentSeq;
    /**
     * Cleared when a new target is set, so the list acts on it once.
     */
    public boolean pointHandled = true;
    public Callback<Runnable> refreshFinishListener;
    public Callback<Runnable> loadFinishListener;
}
