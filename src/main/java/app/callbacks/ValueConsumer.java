/*
 * Feeds voice playback events into the topic chat list. Kind 0 takes a progress value, shows it on
 * the playing row and records it per position in playerStates. Any other kind takes an opened
 * audio stream and starts playback for the holder.
 */
package app.callbacks;

import app.model.Callback;
import app.model.Pair2;
import club.bradelix.dianjian.activity.TopicChatListActivity;

import java.io.FileInputStream;
import java.util.HashMap;

public final class ValueConsumer implements Callback
{
    public final int kind;
    public final TopicChatListActivity.ChatListAdapter.ChatViewHolder holder;

    @Override
    public final void accept(Object value)
    {
        switch (kind)
        {
            case 0:
            {
                Float progress = (Float) value;
                TopicChatListActivity.ChatListAdapter adapter = holder.adapter;
                // The progress view is updated only when a position is marked as playing.
                int pos = adapter.activity.playingPosition;
                if (pos != -1)
                {
                    holder.adapter.activity.playingHolder.progressView.setProgress(progress);
                }
                TopicChatListActivity.ChatListAdapter chatAdapter = holder.adapter;
                // The state for the playing position is created on first use and keyed by that
                // position. Its second value is then set to the latest progress, whether the entry
                // is new or existing.
                Pair2 entry = (Pair2) chatAdapter.playerStates.get(chatAdapter.activity.playingPosition);
                if (entry == null)
                {
                    HashMap progressMap = adapter.playerStates;
                    Integer key = adapter.activity.playingPosition;
                    entry = new Pair2(Integer.valueOf(holder.adapter.activity.playingPosition), progress);
                    progressMap.put(key, entry);
                }
                entry.second = progress;
                break;
            }
            default:
            {
                FileInputStream input = (FileInputStream) value;
                TopicChatListActivity.ChatListAdapter.ChatViewHolder.startPlayback(holder, input);
                break;
            }
        }
    }

    public ValueConsumer(TopicChatListActivity.ChatListAdapter.ChatViewHolder holder, int kind)
    {
        this.kind = kind;
        this.holder = holder;
    }
}
