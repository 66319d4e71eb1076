/*
 * Runnable whose kind picks one of two card actions. Kind 0 resets whichever card is playing audio
 * and clears the adapter's playing position. Any other kind starts this holder's flip animator.
 */
package app.home;

public final class CardTaskRunnable implements Runnable {
    public final int kind;
    public final TopicChatFragment.ChatAdapter.CardViewHolder holder;

    public CardTaskRunnable(TopicChatFragment.ChatAdapter.CardViewHolder holder, int kind) {
        this.kind = kind;
        this.holder = holder;
    }

    @Override
    public void run() {
        switch (kind) {
        default:
            holder.flipAnimator.start();
            break;
        case 0: {
            //重置上次动画
            TopicChatFragment.ChatAdapter adapter = holder.outerAdapterRef();
            TopicChatFragment.ChatAdapter.CardViewHolder card =
                    (TopicChatFragment.ChatAdapter.CardViewHolder) adapter.recyclerView.findViewHolderForAdapterPosition(adapter.playingPosition);
            if (card != null) {
                //恢复初始状态
                card.resetCard();
            }
            // resetCard also clears the position, but it only runs when the playing card still has
            // a holder on screen, so the position is cleared here as well.
            holder.outerAdapterRef().playingPosition = -1;
            break;
        }
        }
    }
}
