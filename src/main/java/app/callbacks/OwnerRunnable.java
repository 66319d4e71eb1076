package app.callbacks;

import club.bradelix.dianjian.activity.BlacklistActivity;
import club.bradelix.dianjian.activity.CreateTopicActivity;
import club.bradelix.dianjian.activity.EditUserInfoActivity;
import club.bradelix.dianjian.activity.PhotoWallActivity;
import club.bradelix.dianjian.activity.PostActivity;
import club.bradelix.dianjian.activity.PostVoiceDraftActivity;
import club.bradelix.dianjian.activity.RecUserActivity;
import club.bradelix.dianjian.activity.TopicChatDetailActivity;
import club.bradelix.dianjian.activity.TopicChatListActivity;

/**
 * One Runnable for small jobs of one screen object; kind picks the job, and owner must be of the
 * type that job casts to.
 * <ul>
 * <li>5: a blacklist update ended; the screen takes taps again.</li>
 * <li>7: the "application submitted" notice was confirmed; the create-topic screen closes.</li>
 * <li>8: the new avatar was saved; its tile is redrawn and the change confirmed.</li>
 * <li>10: the picked album has loaded; the album list folds away.</li>
 * <li>11: leaving the post editor, with or without saving a draft.</li>
 * <li>17: the voice draft list reloads; a playing draft stops and saved positions go.</li>
 * <li>19: a recommended user's voice starts; the disc turns.</li>
 * <li>20: a recommended user's voice download ended; the screen takes taps again.</li>
 * <li>27: a monologue's voice arrived and starts from the beginning.</li>
 * <li>29: the status filter found no monologue.</li>
 * </ul>
 */
public final class OwnerRunnable implements Runnable {
    public final int kind;
    public final Object owner;

    public OwnerRunnable(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 5: {
                BlacklistActivity activity = (BlacklistActivity) owner;
                activity.processing = false;
                activity.runOnLayout();
                break;
            }
            case 7:
                ((CreateTopicActivity) owner).finish();
                break;
            case 8: {
                EditUserInfoActivity.ImagesReceiver receiver = (EditUserInfoActivity.ImagesReceiver) owner;
                // The avatar is tile 0 of the photo grid.
                receiver.activity.photoAdapter.notifyItemChanged(0);
                receiver.activity.showNotice("修改成功", 3);
                break;
            }
            case 10: {
                PhotoWallActivity activity = (PhotoWallActivity) owner;
                // The albums load on a worker thread, so the list folds on the UI thread.
                activity.runOnUiThread(() -> PhotoWallActivity.toggleAlbumList(activity));
                break;
            }
            case 11: {
                PostActivity activity = ((PostActivity.ToolbarClickListener) owner).activity;
                // After a draft save this runs on the save thread, so the close goes to the UI thread.
                activity.runOnUiThread(activity::finishAfterTransition);
                break;
            }
            case 17: {
                PostVoiceDraftActivity.DraftAdapter adapter = (PostVoiceDraftActivity.DraftAdapter) owner;
                PostVoiceDraftActivity activity = adapter.activity;
                // Positions change with the reload, so the saved progress goes with the playback.
                if (activity.playingPosition != -1) {
                    PostVoiceDraftActivity.DraftAdapter.DraftViewHolder.pausePlayback(activity.playingHolder);
                    activity.playingPosition = -1;
                    adapter.progressMap.clear();
                }
                break;
            }
            case 19: {
                RecUserActivity.UserAdapter.UserViewHolder holder = (RecUserActivity.UserAdapter.UserViewHolder) owner;
                // A paused disc turns on from where it stopped.
                if (holder.rotateAnimator.isPaused()) {
                    holder.rotateAnimator.resume();
                } else {
                    holder.rotateAnimator.start();
                }
                break;
            }
            case 20: {
                RecUserActivity activity = (RecUserActivity) owner;
                activity.loading = false;
                activity.hideLoading();
                break;
            }
            case 27: {
                TopicChatDetailActivity activity = (TopicChatDetailActivity) owner;
                activity.progressView.setProgress(0.0F);
                if (activity.animator.isPaused()) {
                    activity.animator.resume();
                } else if (!activity.animator.isRunning()) {
                    activity.animator.start();
                }
                break;
            }
            default: {
                TopicChatListActivity.ToolbarClickListener listener = (TopicChatListActivity.ToolbarClickListener) owner;
                listener.activity.showNotice("没有符合条件的独白", 1);
                break;
            }
        }
    }
}
