/*
 * Finishes a voice message fetch on a ChatAdapter row. It acts only if the holder's durationText
 * tag still holds this message's id, since a recycled holder may now show another message. On a
 * match it sets the voice state to 1 and, when hasResult is true, starts playback for that
 * position.
 */
package app.post;

import app.model.Message3;

public final class DeliverTask implements Runnable {
    public final ChatAdapter owner;
    public final Message3 item;
    public final ChatAdapter.VoiceHolder holder;
    public final boolean hasResult;
    public final int position;

    @Override
    public final void run() {
        ChatAdapter.VoiceHolder vh = this.holder;
        if(this.item.id == ((Long)vh.durationText.getTag()).longValue()) {
            ChatAdapter.updateVoiceState(vh, 1);
            if(this.hasResult) {
                this.owner.playVoice(this.position, this.item, vh.voiceIcon);
            }
        }

    }

    public DeliverTask(ChatAdapter owner, Message3 message, ChatAdapter.VoiceHolder holder, boolean hasResult, int position) {
        this.owner = owner;
        this.item = message;
        this.holder = holder;
        this.hasResult = hasResult;
        this.position = position;
    }
}
