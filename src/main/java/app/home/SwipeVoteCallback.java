/*
 * Handles swipes on topic chat cards for TopicChatFragment; the card-list setup uses mode 0 as the
 * left-swipe listener and mode 1 for swipes in general. The sending mode posts the chat id, a like
 * flag and a new client id. A JSON callback, an error handler and a final UI task all share one
 * Holder, which starts at FALSE.
 */
package app.home;

import app.api.ResponseHandler;
import app.api.UiActionTask;
import app.callbacks.ChatSendCallback;
import app.callbacks.MultiActionCallback;
import app.callbacks.SwitchCallback;
import app.util.IdGenerator;
import app.model.Holder;
import app.model.PairConsumer;
import app.model.TopicChat;
import app.net.HttpRequest;

/**
 * Swipe handler for topic chat cards: mode 0 resets a swiped card that plays, any other mode
 * sends the swipe to the server.
 */
public final class SwipeVoteCallback implements PairConsumer {

    public final TopicChatFragment host;
    public final int mode;

    public SwipeVoteCallback(TopicChatFragment topicChatFragment, int mode) {
        this.mode = mode;
        this.host = topicChatFragment;
    }

    @Override
    public final void accept(Object obj, Object obj2) {
        switch (mode) {
            case 0:
                TopicChatFragment topicChatFragment = host;
                Integer position = (Integer) obj;
                int playingPosition = topicChatFragment.adapter.playingPosition;
                // Only a swipe of the card at playingPosition matters; a swipe at any other
                // position returns with nothing changed.
                if (playingPosition == position.intValue()) {
                    // This lookup returns null when that card is not laid out at the moment.
                    TopicChatFragment.ChatAdapter.CardViewHolder cardViewHolder = (TopicChatFragment.ChatAdapter.CardViewHolder) topicChatFragment.recyclerView.findViewHolderForAdapterPosition(playingPosition);
                    // The card is reset only when its holder is found, a player exists and the
                    // card has a flip animator. Otherwise playingPosition becomes -1, so no card
                    // counts as playing.
                    if (cardViewHolder != null && topicChatFragment.adapter.player != null && cardViewHolder.flipAnimator != null) {
                        cardViewHolder.resetCard();
                    } else {
                        topicChatFragment.adapter.playingPosition = -1;
                    }
                    return;
                }
                return;
            default:
                final TopicChatFragment topicChatFragment2 = host;
                TopicChat topicChat = (TopicChat) obj;
                Integer direction = (Integer) obj2;
                long chatId = topicChat.id;
                // Direction 1 sends like=1, and any other value sends 0; for example, direction 1
                // gives like=1 and direction 4 gives like=0.
                int like = direction.intValue() == 1 ? 1 : 0;
                ChatSendCallback chatSendCallback = new ChatSendCallback(topicChatFragment2, direction, topicChat, 1);
                MultiActionCallback multiActionCallback = new MultiActionCallback(topicChatFragment2, topicChat, 9);
                Holder holder = new Holder();
                // The JSON callback, the error handler and the final task all receive this same
                // Holder, and it holds FALSE before any of them runs.
                holder.value = Boolean.FALSE;
                HttpRequest httpRequest = new HttpRequest("https://api.service.example/topic/chat/swipe");
                httpRequest.method = "POST";
                httpRequest.addParam("cid", String.valueOf(chatId));
                httpRequest.addParam("like", String.valueOf(like));
                httpRequest.addParam("clientId", String.valueOf(IdGenerator.nextId()));
                httpRequest.jsonCallback = new SwitchCallback(holder, chatSendCallback, 13);
                httpRequest.errorCallback = new ResponseHandler(holder, 22);
                httpRequest.exceptionCallback = null;
                httpRequest.onFinally = new UiActionTask(multiActionCallback, holder, 0);
                // The request starts only after all of its callbacks are assigned.
                httpRequest.start();
                return;
        }

    }
}
