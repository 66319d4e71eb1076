/*
 * Drives the playback progress display in the topic chat list. Action 0 resets whichever row is
 * currently playing and clears its stored player state. Any other action continues or starts the
 * progress animation for the holder it was built with.
 */
package app.callbacks;

import app.model.Pair2;
import club.bradelix.dianjian.activity.TopicChatListActivity;

public final class TopicChatAnimationRunnable implements Runnable {
    public final int action;
    public final TopicChatListActivity.ChatListAdapter.ChatViewHolder host;

    public TopicChatAnimationRunnable(TopicChatListActivity.ChatListAdapter.ChatViewHolder host, int action) {
        this.action = action;
        this.host = host;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: // reset the currently playing item
                // Looks for the holder at the playing position among the laid-out rows; if that
                // row is not laid out the lookup returns null and the stored playingHolder is used
                // instead.
                TopicChatListActivity.ChatListAdapter.ChatViewHolder holder = (TopicChatListActivity.ChatListAdapter.ChatViewHolder)
                        host.outer.recyclerView.findViewHolderForAdapterPosition(host.outer.outer.playingPosition);
                if (holder == null) {
                    holder = host.outer.outer.playingHolder;
                }
                if (holder != null) {
                    // Progress returns to 0, the animator is ended and the play icon's rotation is
                    // set back to 10F.
                    holder.progressView.setProgress(0F);
                    holder.progressAnimator.end();
                    holder.playIcon.setRotation(10F);
                }
                // The saved state for that position is reset too, so rebinding the row shows it as
                // not playing.
                Pair2 pair = (Pair2) host.outer.playerStates.get(host.outer.outer.playingPosition);
                pair.first = null;
                pair.second = 1F;
                // -1 marks that nothing is playing; it is set last because the lines above still
                // read the old position.
                host.outer.outer.playingPosition = -1;
                return;

            default:
                // Resuming keeps a paused animation's progress, whereas start would begin again
                // from zero.
                if (host.progressAnimator.isPaused()) {
                    host.progressAnimator.resume();
                } else {
                    host.progressAnimator.start();
                }
                return;
        }
    }
}
