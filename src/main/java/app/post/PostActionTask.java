/*
 * Runnable for a feed post whose selector picks a step. Step 0 redraws the holder's like count,
 * and for a state of 1 or -1 swaps in the liked or unliked icon. Any other selector deletes the
 * post. The delete is guarded by the static tapLocked flag, stops playing audio, then sends a POST
 * with the post id. DeleteTask selector 1 is its success step, and ResetFlagTask is its finally
 * step, which releases the lock and hides loading.
 */
package app.post;

import app.api.AudioPlayer;
import com.bumptech.glide.Glide;
import app.api.ResponseCallback;
import app.model.SquarePost;
import app.net.HttpRequest;

import club.bradelix.dianjian.R;

public final class PostActionTask implements Runnable {
    public final int tgtSelector;
    public final SquareFeedAdapter.PostHolder.PostActionListener tgtOwner;
    public final SquarePost tgtPost;
    public final int tgtStatus;

    public PostActionTask(SquareFeedAdapter.PostHolder.PostActionListener tgtOwner, SquarePost tgtPost, int tgtStatus, int tgtSelector) {
        this.tgtSelector = tgtSelector;
        this.tgtOwner = tgtOwner;
        this.tgtPost = tgtPost;
        this.tgtStatus = tgtStatus;
    }

    @Override
    public void run() {
        switch (this.tgtSelector) {
            case 0:
                SquareFeedAdapter.PostHolder.PostActionListener tgtOwner = this.tgtOwner;
                SquarePost tgtPost = this.tgtPost;
                int tgtStatus = this.tgtStatus;
                SquareFeedAdapter.PostHolder postHolder = tgtOwner.outerHolder;
                // The count comes from the model, which LikeResultHandler has already updated
                // before it schedules this step.
                postHolder.likeCountView.setText(String.valueOf(tgtPost.getLikeCount()));
                if (tgtStatus == 1) {
                    Glide.with(postHolder.adapter.activity).load(R.drawable.publish_liked).into(postHolder.likeIcon);
                    return;
                } else if (tgtStatus == -1) {
                    Glide.with(postHolder.adapter.activity).load(R.drawable.publish_like).into(postHolder.likeIcon);
                    return;
                } else {
                    return;
                }
            default:
                SquareFeedAdapter.PostHolder.PostActionListener tgtOwner2 = this.tgtOwner;
                SquarePost tgtPost2 = this.tgtPost;
                int tgtStatus2 = this.tgtStatus;
                tgtOwner2.getClass();
                // tapLocked is static, so while a delete or status request is running, a delete
                // from any row is dropped without notice.
                if (!SquareFeedAdapter.tapLocked) {
                    SquareFeedAdapter.tapLocked = true;
                    tgtOwner2.outerHolder.adapter.activity.showLoading();
                    AudioPlayer audioPlayer = tgtOwner2.outerHolder.adapter.player;
                    // Playback stops only when a player exists, is playing and a playing id is
                    // recorded. If no holder is found, only the id is reset to -1.
                    if (audioPlayer != null && audioPlayer.isPlaying() && tgtOwner2.outerHolder.adapter.player.isPlaying() && tgtOwner2.outerHolder.adapter.playingId != -1L) {
                        SquareFeedAdapter.VideoPostHolder videoPostHolder = tgtOwner2.outerHolder.adapter.findPlayingHolder();
                        if (videoPostHolder != null) {
                            SquareFeedAdapter.VideoPostHolder.stopPlayback(videoPostHolder);
                        }
                        tgtOwner2.outerHolder.adapter.playingId = -1L;
                    }
                    long postId = tgtPost2.getId();
                    // In this step tgtStatus carries the list position, which DeleteTask uses to
                    // remove the row after success.
                    DeleteTask deleteTask = new DeleteTask(tgtOwner2, tgtStatus2, 1);
                    ResetFlagTask flagTask = new ResetFlagTask(tgtOwner2, 1);
                    HttpRequest request = new HttpRequest("https://api.service.example/post/del");
                    request.method = "POST";
                    request.addParam("id", String.valueOf(postId));
                    request.jsonCallback = new ResponseCallback(15, deleteTask);
                    // ResetFlagTask is the request's finally step and the only code here that
                    // clears tapLocked again.
                    request.onFinally = flagTask;
                    request.start();
                    return;
                }
                return;
        }
    }
}
