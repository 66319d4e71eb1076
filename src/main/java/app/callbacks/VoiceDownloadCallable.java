/*
 * Guards and reports voice downloads for a topic chat row. get acts as a gate that lets only one
 * request through at a time. onFailure clears the playing position and shows an error toast.
 */
package app.callbacks;

import app.model.BooleanProvider;
import app.net.FailureCallback;
import club.bradelix.dianjian.activity.TopicChatListActivity;

public final class VoiceDownloadCallable implements BooleanProvider, FailureCallback
{
    public final TopicChatListActivity.ChatListAdapter.ChatViewHolder.ItemClickListener owner;

    @Override
    public final void onFailure(Exception e)
    {
        TopicChatListActivity.ChatListAdapter.ChatViewHolder.ItemClickListener owner2 = this.owner;
        owner2.holder.adapter.activity.playingPosition = -1;
        owner2.holder.adapter.activity.showToast("语音下载失败");
    }

    @Override
    public final Boolean get()
    {
        TopicChatListActivity.ChatListAdapter.ChatViewHolder.ItemClickListener owner2 = this.owner;
        // A request already running makes get return false and change nothing. Otherwise the flag
        // is set and a loading indicator is shown before get returns true.
        if (owner2.holder.adapter.activity.isRequesting)
        {
            return Boolean.FALSE;
        }
        owner2.holder.adapter.activity.isRequesting = true;
        owner2.holder.adapter.activity.showLoading();
        return Boolean.TRUE;
    }

    public VoiceDownloadCallable(TopicChatListActivity.ChatListAdapter.ChatViewHolder.ItemClickListener owner)
    {
        this.owner = owner;
    }
}
