/*
 * Brings a comment into view in two passes. Pass 0 scrolls the comment list so the anchor row at
 * pendingReplyPos fits inside the RecyclerView. The second pass compares tgtLayout's screen
 * position with the anchor's bottom and scrolls the outer scroll view by the overlap. The anchor's
 * first screen Y is cached in highlightedPosition, so later passes measure from the same point
 * until it is set back to -1.
 */
package app.post;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

public final class ScrollTask implements Runnable {
    public final int position;
    public final CommentAdapter tgtOwner;
    public final View tgtAnchor;
    public final View tgtLayout;
    public final View tgtScrollView;

    public ScrollTask(CommentAdapter tgtOwner, View tgtAnchor, View tgtLayout, View tgtScrollView, int position) {
        this.position = position;
        this.tgtOwner = tgtOwner;
        this.tgtAnchor = tgtAnchor;
        this.tgtLayout = tgtLayout;
        this.tgtScrollView = tgtScrollView;
    }

    @Override
    public void run() {
        int position = this.position;
        switch (position) {
            case 0:
                // 此分支中 position 为 0，下面复用为“无需滚动”的标记
                CommentAdapter tgtOwner = this.tgtOwner;
                View tgtAnchor = this.tgtAnchor;
                View tgtLayout = this.tgtLayout;
                View tgtScrollView = this.tgtScrollView;
                LinearLayoutManager layoutManager = (LinearLayoutManager) tgtOwner.recyclerView.getLayoutManager();
                int itemHeight = tgtAnchor.getHeight();
                int recyclerHeight = tgtOwner.recyclerView.getHeight();
                int bottomOffset = tgtAnchor.getTop() + itemHeight;
                int newOffset = tgtAnchor.getTop();
                // A row taller than the list, or one ending past the list's bottom, is placed so
                // its bottom meets the list's bottom. With a list 1000 high and a 300-high row at
                // top 800, the offset is 700. A row above the top goes to offset 0.
                if (itemHeight > recyclerHeight || bottomOffset > recyclerHeight) {
                    newOffset = recyclerHeight - itemHeight;
                } else if (newOffset < 0) {
                    newOffset = 0;
                } else {
                    // Otherwise the row is fully visible. Position becomes 1 to mean the list need
                    // not scroll, and the second pass runs at once.
                    position = 1;
                }
                ScrollTask next = new ScrollTask(tgtOwner, tgtAnchor, tgtLayout, tgtScrollView, 1);
                if (position != 0) {
                    next.run();
                    return;
                } else {
                    layoutManager.scrollToPositionWithOffset(tgtOwner.pendingReplyPos, newOffset);
                    // Posting the second pass lets the list lay out its new scroll position before
                    // screen coordinates are read.
                    tgtOwner.recyclerView.post(next);
                    return;
                }
            default:
                CommentAdapter tgtOwner2 = this.tgtOwner;
                View tgtAnchor2 = this.tgtAnchor;
                View tgtLayout2 = this.tgtLayout;
                View tgtScrollView2 = this.tgtScrollView;
                if (tgtOwner2.highlightedPosition == -1) {
                    int[] anchorLoc = new int[2];
                    tgtAnchor2.getLocationOnScreen(anchorLoc);
                    tgtOwner2.highlightedPosition = anchorLoc[1];
                }
                int[] targetLoc = new int[2];
                tgtLayout2.getLocationOnScreen(targetLoc);
                // With the anchor cached at Y 500, height 200, and the layout at Y 600, the offset
                // is 600 - 700 = -100, so the scroll view moves to 100. An offset of 0 or more
                // scrolls nothing.
                int offset = targetLoc[1] - (tgtAnchor2.getHeight() + tgtOwner2.highlightedPosition);
                if (offset < 0) {
                    tgtScrollView2.scrollTo(0, -offset);
                    return;
                }
                return;
        }
    }
}
