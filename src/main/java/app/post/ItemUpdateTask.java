/*
 * Runnable for SquareFeedAdapter with two modes. Mode 0 opens the comment dialog for the post; any
 * other mode replaces the matching post in owner.posts and notifies that row as changed.
 */
package app.post;

import app.model.SquarePost;

public final class ItemUpdateTask implements Runnable {
    public final int mode;
    public final SquareFeedAdapter owner;
    public final SquarePost item;

    public ItemUpdateTask(SquareFeedAdapter owner, SquarePost item, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                owner.showCommentDialog(item);
                return;
            default: {
                int idx = owner.posts.indexOf(item);
                // indexOf matches by equals, so a post that is no longer in the list is skipped
                // without an update.
                if (idx >= 0) {
                    owner.posts.set(idx, item);
                    owner.recyclerView.getAdapter().notifyItemChanged(idx);
                }
                return;
            }
        }
    }
}
