/*
 * Keeps a notice item in position while the comment input resizes, in two steps chosen by `mode`.
 * Mode 0 compares the input box's current height with the last height, which is stored in the
 * adapter's `pageCount`. If the height changed, it saves the new height and posts a mode-1 task to
 * the input view. Mode 1, or any other mode, posts a `PostDispatchRunnable` to the input's bottom
 * view, carrying the adapter, the item view, that bottom view, the parent view and the offset.
 */
package app.callbacks;

import android.view.View;

import club.bradelix.dianjian.activity.PostNoticeListActivity.NoticeAdapter;
import club.bradelix.dianjian.activity.PostNoticeListActivity.NoticeAdapter.BaseNoticeViewHolder;
import club.bradelix.dianjian.activity.PostNoticeListActivity.NoticeAdapter.BaseNoticeViewHolder.NoticeItemClickListener;

import app.post.PagedAdapter;

public final class InputHeightTask implements Runnable {

    public final int mode;
    public final NoticeItemClickListener owner;
    /**
     * Passed on unchanged to the mode-1 task and then to the dispatch runnable, where mode 1 reads
     * it as a position.
     */
    public final int offset;
    public final View view;

    public InputHeightTask(NoticeItemClickListener owner, int offset, View view, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.offset = offset;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                NoticeItemClickListener owner = this.owner;
                int offset = this.offset;
                View view = this.view;
                View editText = owner.holder.adapter.activity.commentInput.
                        commentInput.getInputEt();
                int h = editText.getHeight();
                NoticeAdapter adapter = owner.holder.adapter;
                // Re-run the positioning only when the input height changed
                if (h != adapter.pageCount) {
                    // The new height is saved before posting so that a second call before the post
                    // runs does not queue another task.
                    adapter.pageCount = h;
                    // Posting to the input view runs mode 1 after the calls now queued on the UI
                    // thread, not inside this call.
                    editText.post(
                            new InputHeightTask(
                                    owner,
                                    offset,
                                    view,
                                    1
                            )
                    );
                }
                return;
            }
            default: {
                NoticeItemClickListener owner2 = this.owner;
                int pos = this.offset;
                View parent = this.view;
                BaseNoticeViewHolder holder = owner2.holder;
                PagedAdapter adapter = holder.adapter;
                View itemView = holder.itemView;
                View bottomV = adapter.activity.commentInput.commentInput.getBottomView();
                // The last argument 0 picks the dispatch runnable's first mode, and posting to the
                // bottom view runs it later on the UI thread.
                bottomV.post(new PostDispatchRunnable(adapter, itemView, bottomV, parent, pos, 0));
            }
        }
    }
}
