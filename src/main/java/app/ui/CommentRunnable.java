/*
 * Applies a new or edited comment to a CommentPanel, chosen by kind. Kind 0 puts a new comment on
 * top of the main list, kind 1 replaces the matching main-list item, and any other kind puts a
 * reply on top of the sub list. Both inserting kinds bump the list's nextCursor, which is shown
 * here as the count. They then update the title, scroll to the top and reset the input and
 * keyboard panel.
 */
package app.ui;

import app.model.Post;
import app.post.CommentAdapter;
import app.post.PagedList;
import app.net.AppUtils;

public final class CommentRunnable implements Runnable {
    public final CommentPanel owner;
    public final int kind;
    public final Post comment;

    public CommentRunnable(CommentPanel owner, Post comment, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.comment = comment;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                CommentPanel owner = this.owner;
                Post comment = this.comment;
                CommentAdapter mainList = owner.mainList;
                ((PagedList<Post>) mainList.dataList).addFirst(comment);
                // Only position 0 is announced, so the adapter animates just the new row instead
                // of rebinding the list.
                mainList.notifyItemInserted(0);
                // The pre-increment makes the title show the count after adding: a nextCursor of
                // 41 becomes 42, and formatCountWithUnit formats 42.
                owner.titleView.setText("评论(" +
                    AppUtils.formatCountWithUnit(owner.mainList.nextCursor += 1L) + ")");
                owner.commentRecycler.smoothScrollToPosition(0);
                owner.inputLayer.clearInput();
                owner.inputLayer.getSoftKeyboardController().switchPanel(0);
                break;
            }
            case 1: {
                CommentPanel owner = this.owner;
                Post comment = this.comment;
                owner.mainList.replaceItem(comment);
                break;
            }
            default: {
                CommentPanel owner = this.owner;
                Post comment = this.comment;
                CommentAdapter subList = owner.subList;
                ((PagedList<Post>) subList.dataList).addFirst(comment);
                subList.notifyItemInserted(0);
                owner.titleView.setText("回复(" +
                    AppUtils.formatCountWithUnit(owner.subList.nextCursor += 1L) + ")");
                // A reply also counts toward the main list's total, but the title here shows the
                // reply count, so only the field changes.
                owner.mainList.nextCursor += 1L;
                owner.subRecycler.smoothScrollToPosition(0);
                owner.inputLayer.clearInput();
                owner.inputLayer.getSoftKeyboardController().switchPanel(0);
                break;
            }
        }
    }
}
