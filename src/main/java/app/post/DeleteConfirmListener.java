/*
 * Answers an action-sheet choice by showing a prompt made of "确定", the label and "？". The prompt
 * carries a StatusUpdateTask at step 0, which holds the post, its new status and its list
 * position, so the status request starts only from that task.
 */
package app.post;

import app.model.SquarePost;
import app.ui.ActionSheetDialog;

public final class DeleteConfirmListener implements ActionSheetDialog.OnSheetItemClickListener {
    public final SquareFeedAdapter.PostHolder.PostActionListener tgtOwner;
    public final String tgtLabel;
    public final SquarePost tgtPost;
    public final int tgtStatus;
    public final int tgtPosition;

    public DeleteConfirmListener(SquareFeedAdapter.PostHolder.PostActionListener tgtOwner, String tgtLabel, SquarePost tgtPost, int tgtStatus, int tgtPosition) {
        this.tgtOwner = tgtOwner;
        this.tgtLabel = tgtLabel;
        this.tgtPost = tgtPost;
        this.tgtStatus = tgtStatus;
        this.tgtPosition = tgtPosition;
    }

    @Override
    public void onItemClick(int which) {
        // The which index is ignored, so every sheet item leads to the same prompt.
        SquareFeedAdapter.PostHolder.PostActionListener tgtOwner = this.tgtOwner;
        String tgtLabel = this.tgtLabel;
        SquarePost tgtPost = this.tgtPost;
        int tgtStatus = this.tgtStatus;
        int tgtPosition = this.tgtPosition;
        tgtOwner.outerHolder.adapter.activity.showLoadingDialog(("确定" + tgtLabel + "？"), new StatusUpdateTask(tgtOwner, tgtPost, tgtStatus, tgtPosition, 0), true);
    }
}
