/*
 * Three-step Runnable that changes a feed post's status, with the step picked by tgtLabel. Step 0
 * sends a POST with the post id and new status unless tapLocked is set; step 1 is its success
 * handler and ResetFlagTask releases the lock. Step 1 posts step 2 onto the UI thread. Step 2
 * stores the status on the post, shows a notice and refreshes the row. DeleteConfirmListener
 * starts the chain at step 0.
 */
package app.post;

import app.api.ResponseCallback;
import app.model.SquarePost;
import app.net.HttpRequest;

public final class StatusUpdateTask implements Runnable {
    public final int tgtLabel;
    public final SquareFeedAdapter.PostHolder.PostActionListener tgtOwner;
    public final SquarePost tgtPost;
    public final int tgtStatus;
    public final int tgtPosition;

    public StatusUpdateTask(SquareFeedAdapter.PostHolder.PostActionListener tgtOwner, SquarePost tgtPost, int tgtStatus, int tgtPosition, int tgtLabel) {
        this.tgtLabel = tgtLabel;
        this.tgtOwner = tgtOwner;
        this.tgtPost = tgtPost;
        this.tgtStatus = tgtStatus;
        this.tgtPosition = tgtPosition;
    }

    @Override
    public void run() {
        switch (this.tgtLabel) {
            case 0:
                SquareFeedAdapter.PostHolder.PostActionListener tgtOwner = this.tgtOwner;
                SquarePost tgtPost = this.tgtPost;
                int status = this.tgtStatus;
                int position = this.tgtPosition;
                tgtOwner.getClass();
                // The lock is static and shared with the delete request, so only one such request
                // runs at a time across all rows. A tap while locked is dropped without notice.
                if (!SquareFeedAdapter.tapLocked) {
                    SquareFeedAdapter.tapLocked = true;
                    tgtOwner.outerHolder.adapter.activity.showLoading();
                    long postId = tgtPost.getId();
                    // The success step carries the same status and position, so step 2 can apply
                    // them without reading the response.
                    StatusUpdateTask statusUpdateTask = new StatusUpdateTask(tgtOwner, tgtPost, status, position, 1);
                    ResetFlagTask flagTask = new ResetFlagTask(tgtOwner, 0);
                    HttpRequest request = new HttpRequest("https://api.service.example/post/status");
                    request.method = "POST";
                    request.addParam("id", String.valueOf(postId));
                    request.addParam("status", String.valueOf(status));
                    request.jsonCallback = new ResponseCallback(17, statusUpdateTask);
                    request.onFinally = flagTask;
                    request.start();
                    return;
                }
                return;
            case 1:
                SquareFeedAdapter.PostHolder.PostActionListener tgtOwner2 = this.tgtOwner;
                SquarePost tgtPost2 = this.tgtPost;
                int status2 = this.tgtStatus;
                int position2 = this.tgtPosition;
                // Posting step 2 keeps the model change and row refresh on the UI thread.
                tgtOwner2.outerHolder.adapter.activity.runOnUiThread(new StatusUpdateTask(tgtOwner2, tgtPost2, status2, position2, 2));
                return;
            default:
                SquareFeedAdapter.PostHolder.PostActionListener tgtOwner3 = this.tgtOwner;
                SquarePost tgtPost3 = this.tgtPost;
                int status3 = this.tgtStatus;
                int position3 = this.tgtPosition;
                tgtOwner3.getClass();
                // The model changes before notifyItemChanged so the rebind reads the new status.
                // The stored position must still index this post at that moment.
                tgtPost3.setStatus(status3);
                tgtOwner3.outerHolder.adapter.activity.showNotice("操作成功", 3);
                tgtOwner3.outerHolder.adapter.recyclerView.getAdapter().notifyItemChanged(position3);
                return;
        }
    }
}
