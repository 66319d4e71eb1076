package app.home;

import androidx.recyclerview.widget.RecyclerView;

import java.io.FileInputStream;

import app.model.Callback;

/**
 * Voice of the monologue cards: kind 0 takes a Float playback progress for the playing card, any
 * other kind a cached clip (FileInputStream) to play on this card.
 */
public final class ValueConsumer implements Callback {
    public final int kind;
    public final TopicChatFragment.ChatAdapter.CardViewHolder card;

    public ValueConsumer(TopicChatFragment.ChatAdapter.CardViewHolder card, int kind) {
        this.kind = kind;
        this.card = card;
    }

    @Override
    public final void accept(Object value) {
        switch (kind) {
            case 0: {
                TopicChatFragment.ChatAdapter adapter = card.adapter;
                // The player is shared by the cards, so the progress goes to whichever card plays.
                RecyclerView.ViewHolder holder = adapter.recyclerView.findViewHolderForAdapterPosition(adapter.playingPosition);
                if (holder instanceof TopicChatFragment.ChatAdapter.CardViewHolder) {
                    ((TopicChatFragment.ChatAdapter.CardViewHolder) holder).progressView.setProgress((Float) value);
                }
                break;
            }
            default:
                TopicChatFragment.ChatAdapter.CardViewHolder.startPlayback(card, (FileInputStream) value);
        }
    }
}
