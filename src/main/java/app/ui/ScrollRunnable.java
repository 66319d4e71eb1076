/*
 * Updates a CommentPanel after a reply, chosen by kind. Kind 0 works on the main list at position
 * targetId. Any other kind scrolls the sub list so that the post whose seq equals targetId is at
 * the top.
 */
package app.ui;

import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.List;

import app.model.Post;
import app.net.AppUtils;

public final class ScrollRunnable implements Runnable {
    public final CommentPanel owner;
    public final Integer targetId;
    public final int kind;

    public ScrollRunnable(CommentPanel owner, Integer targetId, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.targetId = targetId;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                CommentPanel owner = this.owner;
                Integer tid = this.targetId;
                // Kind 0 redraws the main-list comment at position tid, whose replies just
                // changed, then resets the input and keyboard.
                owner.mainList.notifyItemChanged(tid);
                // nextCursor is pre-incremented, so the title shows the count including the new
                // reply.
                owner.titleView.setText("评论(" + AppUtils.formatCountWithUnit(
                    owner.mainList.nextCursor += 1L) + ")");
                owner.inputLayer.clearInput();
                owner.inputLayer.getSoftKeyboardController().switchPanel(0);
                break;
            }
            default: {
                CommentPanel owner = this.owner;
                Integer tid = this.targetId;
                List<Post> postList = owner.subList.dataList;
                for (int i = 0; i < postList.size(); i++) {
                    Post post = postList.get(i);
                    // Null entries are skipped, and equals compares the boxed seq values. The
                    // first match is scrolled to offset 0, the top of the view; if nothing
                    // matches, nothing scrolls.
                    if (post != null && post.seq.equals(tid)) {
                        ((LinearLayoutManager) owner.subRecycler.getLayoutManager()).scrollToPositionWithOffset(i, 0);
                        break;
                    }
                }
                break;
            }
        }
    }
}
