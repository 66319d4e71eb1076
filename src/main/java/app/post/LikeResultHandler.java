/*
 * Handles two events for a feed post. As a success callback it takes a Pair of post id and like
 * state, stores the liked flag and the new count (floored at zero). If the id matches this post,
 * it schedules PostActionTask step 0 on the UI thread to redraw the like row. As a sheet listener
 * it shows a delete prompt that runs PostActionTask step 1.
 */
package app.post;

import android.util.Pair;

import app.model.SquarePost;
import app.net.SuccessCallback;
import app.ui.ActionSheetDialog;

public final class LikeResultHandler implements SuccessCallback, ActionSheetDialog.OnSheetItemClickListener {
    public final SquareFeedAdapter.PostHolder.PostActionListener tgtOwner;
    public final SquarePost tgtPost;
    public final int tgtStatus;

    public LikeResultHandler(SquareFeedAdapter.PostHolder.PostActionListener tgtOwner, SquarePost tgtPost, int tgtStatus) {
        this.tgtOwner = tgtOwner;
        this.tgtPost = tgtPost;
        this.tgtStatus = tgtStatus;
    }

    @Override
    public void onSuccess(Object d) {
        SquareFeedAdapter.PostHolder.PostActionListener tgtOwner = this.tgtOwner;
        SquarePost tgtPost = this.tgtPost;
        int tgtStatus = this.tgtStatus;
        Pair pair = (Pair) d;
        tgtOwner.getClass();
        long longValue = (Long) pair.first;
        int intValue = (Integer) pair.second;
        // Only a state of 1 counts as liked; any other value, including -1, stores 0.
        tgtPost.setLiked(intValue == 1 ? 1 : 0);
        // Here tgtStatus is the prior count and the state is a change. A prior 5 with state -1
        // gives 4; a prior 0 with -1 gives -1, which is clamped to 0.
        int likeCount = tgtStatus + intValue;
        if (likeCount < 0) {
            likeCount = 0;
        }
        tgtPost.setLikeCount(likeCount);
        // The model changes even when the ids differ; only the redraw is skipped.
        if (longValue == tgtPost.getId()) {
            tgtOwner.outerHolder.adapter.activity.runOnUiThread(new PostActionTask(tgtOwner, tgtPost, intValue, 0));
        }
    }

    @Override
    public void onItemClick(int which) {
        SquareFeedAdapter.PostHolder.PostActionListener tgtOwner = this.tgtOwner;
        SquarePost tgtPost = this.tgtPost;
        int tgtStatus = this.tgtStatus;
        // In this role tgtStatus is a list position, which the delete path passes on to DeleteTask
        // as the row to remove.
        tgtOwner.outerHolder.adapter.activity.showLoadingDialog("确定删除？", new PostActionTask(tgtOwner, tgtPost, tgtStatus, 1), true);
    }
}
