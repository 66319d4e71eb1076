/*
 * Serves two unrelated callbacks, and what owner, data and index mean depends on which interface
 * method is called. As an action-sheet listener it deletes a topic-chat draft: it pauses whichever
 * draft is playing, deletes the stored draft, removes the row and sends a local broadcast about
 * the removal. As a success callback it applies a like result to a post in a comment panel and
 * refreshes that row on the UI thread.
 */
package app.callbacks;

import android.content.Intent;
import android.util.Pair;

import app.api.AudioPlayer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.listener.BaseClickListener;
import app.model.Post;
import app.model.TopicChat;
import app.net.SuccessCallback;
import app.ui.ActionSheetDialog;
import app.ui.CommentPanel;
import club.bradelix.dianjian.activity.TopicChatDraftActivity.DraftAdapter;
import club.bradelix.dianjian.activity.TopicChatDraftActivity.DraftAdapter.DraftViewHolder;
import club.bradelix.dianjian.activity.TopicChatDraftActivity.DraftAdapter.DraftViewHolder.DraftItemClickListener;
import club.bradelix.dianjian.base.DYApplication;
import crash.report.UrlUtils;

public final class DraftRemoveCallback implements ActionSheetDialog.OnSheetItemClickListener, SuccessCallback {
    public final BaseClickListener owner;
    public final Object data;
    /**
     * Row position for the draft sheet, or the post's starting like count for the success
     * callback.
     */
    public final int index;

    public DraftRemoveCallback(BaseClickListener listener, Object data, int index) {
        this.owner = listener;
        this.data = data;
        this.index = index;
    }

    @Override
    public final void onItemClick(int position) {
        DraftItemClickListener draftItemClickListener = (DraftItemClickListener) this.owner;
        TopicChat topicChat = (TopicChat) this.data;
        int itemIndex = this.index;
        AudioPlayer audioPlayer = draftItemClickListener.holder.adapter.activity.player;
        // Playback is stopped only when the player exists, is playing and a draft id is recorded;
        // -1 means no draft is playing.
        if (audioPlayer != null && audioPlayer.isPlaying() && draftItemClickListener.holder.adapter.activity.player.isPlaying() && draftItemClickListener.holder.adapter.activity.playingDraftId != -1) {
            DraftViewHolder findPlayingHolder = draftItemClickListener.holder.adapter.activity.findPlayingHolder();
            if (findPlayingHolder != null) {
                DraftViewHolder.pausePlayback(findPlayingHolder);
            }
            draftItemClickListener.holder.adapter.activity.playingDraftId = -1;
        }
        // The stored draft is deleted before the row leaves the adapter, and other screens learn
        // of it through a local broadcast carrying the id and remove=true.
        UrlUtils.deleteDraft(topicChat.id);
        DraftAdapter adapter = draftItemClickListener.holder.adapter;
        adapter.removeAt(itemIndex);
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(DYApplication.appContext);
        Intent intent = new Intent("club.bradelix.dianjian.broadcast_local_update_topic_chat_draft");
        intent.putExtra("id", topicChat.id);
        intent.putExtra("remove", true);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public final void onSuccess(Object o) {
        CommentPanel.ClickListener clickListener = (CommentPanel.ClickListener) this.owner;
        Post topic = (Post) this.data;
        int baseCount = this.index;
        Pair pair = (Pair) o;
        // The post may have left the list since the request began; -1 means it is gone, so nothing
        // is updated.
        int indexOfKey = clickListener.panel.mainList.indexOf(topic);
        if (indexOfKey != -1) {
            // pair.second is the like delta: with baseCount 5, a value of 1 gives likeCount 6 and
            // shareCount 1, while -1 gives 4 and shareCount 0.
            int liked = (Integer) pair.second;
            topic.shareCount = liked == 1 ? 1 : 0;
            int count = baseCount + liked;
            // Clamped so a negative delta never drives the count below zero, for example 0 + -1
            // gives 0.
            if (count < 0) {
                count = 0;
            }
            topic.likeCount = count;
            clickListener.panel.activity.runOnUiThread(new MediaWorkerRunnable(indexOfKey, 1, clickListener, topic));
        }
    }
}
