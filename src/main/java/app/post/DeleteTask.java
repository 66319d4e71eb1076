/*
 * Runnable whose selector picks a step. Selector 0 opens the adapter's repost dialog for the
 * stored position, using the holder's item view and highlight overlay. Selector 1 posts selector 2
 * onto the UI thread. Selector 2, or any other value, shows a notice, removes the post at that
 * position from the adapter's list and reports the removal to the RecyclerView's adapter.
 * PostActionTask uses selector 1 as the success step of its delete request.
 */
package app.post;

public final class DeleteTask implements Runnable {
    public final int tgtSelector;
    public final SquareFeedAdapter.PostHolder.PostActionListener tgtOwner;
    public final int position;

    public DeleteTask(SquareFeedAdapter.PostHolder.PostActionListener tgtOwner, int position, int tgtSelector) {
        this.tgtSelector = tgtSelector;
        this.tgtOwner = tgtOwner;
        this.position = position;
    }

    @Override
    public void run() {
        switch (this.tgtSelector) {
            case 0:
                SquareFeedAdapter.PostHolder.PostActionListener tgtOwner = this.tgtOwner;
                int position = this.position;
                SquareFeedAdapter.PostHolder postHolder = tgtOwner.outerHolder;
                SquareFeedAdapter squareFeedAdapter = postHolder.adapter;
                SquareFeedAdapter.showRepostDialog(position, postHolder.itemView, postHolder.highlightOverlay, squareFeedAdapter);
                return;
            case 1:
                SquareFeedAdapter.PostHolder.PostActionListener tgtOwner2 = this.tgtOwner;
                int position_other = this.position;
                // Posting to the UI thread means the list change and notification in the default
                // branch run there, whatever thread called this step.
                tgtOwner2.outerHolder.adapter.activity.runOnUiThread(new DeleteTask(tgtOwner2, position_other, 2));
                return;
            default:
                SquareFeedAdapter.PostHolder.PostActionListener tgtOwner3 = this.tgtOwner;
                int position2 = this.position;
                tgtOwner3.outerHolder.adapter.activity.showNotice("删除成功", 3);
                // The list is changed before notifyItemRemoved so the adapter's count and the
                // RecyclerView agree. The position must still be this post's index at that moment.
                tgtOwner3.outerHolder.adapter.posts.remove(position2);
                tgtOwner3.outerHolder.adapter.recyclerView.getAdapter().notifyItemRemoved(position2);
                return;
        }
    }
}
