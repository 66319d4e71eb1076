/*
 * Deletes a voice post draft when its action-sheet item is chosen. Any running playback is stopped
 * first, then the draft is removed from storage and from the list. A local broadcast then tells
 * other screens that the draft is gone. The clicked position is not read, so this listener stands
 * for a single delete action.
 */
package app.callbacks;

import android.content.Intent;

import app.api.AudioPlayer;
import app.ui.ActionSheetDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import club.bradelix.dianjian.activity.PostVoiceDraftActivity;
import club.bradelix.dianjian.base.DYApplication;
import crash.report.UrlUtils;

public final class DraftRemoveCallback2 implements ActionSheetDialog.OnSheetItemClickListener
{
    public final PostVoiceDraftActivity.DraftAdapter.DraftViewHolder.ItemClickListener holder;
    public final long postId;
    /**
     * Adapter index of the row that is removed after the stored draft is deleted.
     */
    public final int index;

    public DraftRemoveCallback2(PostVoiceDraftActivity.DraftAdapter.DraftViewHolder.ItemClickListener holder, long postId, int index)
    {
        this.holder = holder;
        this.postId = postId;
        this.index = index;
    }

    @Override
    public final void onItemClick(int position)
    {
        PostVoiceDraftActivity.DraftAdapter.DraftViewHolder.ItemClickListener listener = this.holder;
        long post = this.postId;
        int draft = this.index;
        AudioPlayer player = listener.viewHolder.adapter.activity.player;
        // Playback is paused only when both player checks report playing and a position is marked.
        // playingPosition is reset to -1 before the stored playingHolder is paused.
        if (player != null && player.isPlaying() && listener.viewHolder.adapter.activity.player.isPlaying()
                && listener.viewHolder.adapter.activity.playingPosition != -1)
        {
            listener.viewHolder.adapter.activity.playingPosition = -1;
            PostVoiceDraftActivity.DraftAdapter.DraftViewHolder
                    .pausePlayback(listener.viewHolder.adapter.activity.playingHolder);
        }
        UrlUtils.deleteDraft(post);
        listener.viewHolder.adapter.removeAt(draft);
        LocalBroadcastManager lb = LocalBroadcastManager.getInstance(DYApplication.appContext);
        // Receivers get the draft id with remove set to true.
        Intent msgIntent = new Intent("club.bradelix.dianjian.broadcast_local_update_post_draft");
        msgIntent.putExtra("id", post);
        msgIntent.putExtra("remove", true);
        lb.sendBroadcast(msgIntent);
    }
}
