/*
 * Success callback of one card's voice download: it casts the result to a FileInputStream and
 * hands it with its card to CardViewHolder.startPlayback.
 */
package app.home;

import java.io.FileInputStream;

import app.net.SuccessCallback;

/**
 * Plays a downloaded monologue voice clip on its card.
 */
public final class TouchPagingListener implements SuccessCallback {
    public final TopicChatFragment.ChatAdapter.CardViewHolder card;

    public TouchPagingListener(TopicChatFragment.ChatAdapter.CardViewHolder card) {
        this.card = card;
    }

    @Override
    public final void onSuccess(Object stream) {
        TopicChatFragment.ChatAdapter.CardViewHolder.startPlayback(card, (FileInputStream) stream);
    }
}
