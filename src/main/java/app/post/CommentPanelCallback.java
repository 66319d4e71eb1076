package app.post;

/**
 * Runs while a comment panel opened from the feed is being closed: the post's row is redrawn, so
 * it shows what the panel changed. A post that has left the list is skipped.
 */
public final class CommentPanelCallback implements Runnable {
    public final SquareFeedAdapter owner;
    public final long postId;
    public final int kind;

    public CommentPanelCallback(SquareFeedAdapter owner, long postId, int kind) {
        this.owner = owner;
        this.postId = postId;
        this.kind = kind;
    }

    @Override
    public final void run() {
        int index = owner.indexOfPost(postId);
        if (index >= 0) {
            owner.recyclerView.getAdapter().notifyItemChanged(index);
        }
    }
}
