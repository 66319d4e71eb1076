package app.home;

import app.model.BooleanProvider;
import app.net.FailureCallback;

/**
 * Start guard and failure handler of a monologue voice download; the adapter's hasMore flag
 * guards it and ActionTask2 23 clears it when the download ends.
 */
public final class VoiceDownloadCallback implements BooleanProvider, FailureCallback {
    public final TopicChatFragment.ChatAdapter.CardViewHolder.CardClickListener listener;

    public VoiceDownloadCallback(TopicChatFragment.ChatAdapter.CardViewHolder.CardClickListener listener) {
        this.listener = listener;
    }

    @Override
    public final Boolean get() {
        TopicChatFragment.ChatAdapter adapter = listener.holder.adapter;
        if (adapter.hasMore) {
            return Boolean.FALSE;
        }
        adapter.hasMore = true;
        adapter.activity.dismissTip();
        return Boolean.TRUE;
    }

    @Override
    public final void onFailure(Exception e) {
        TopicChatFragment.ChatAdapter adapter = listener.holder.adapter;
        adapter.playingPosition = -1;
        adapter.activity.showToast("语音下载失败");
    }
}
