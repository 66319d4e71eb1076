/*
 * Drives a draft row's playback visuals, chosen by kind. Kind 0 clears playback state unless the
 * adapter holds exactly one item: it resets the playing holder's progress and icon, marks the
 * playing draft's progress entry as finished and clears playingDraftId. Any other kind resumes or
 * starts the icon rotation.
 */
package app.callbacks;

import app.model.Pair2;
import club.bradelix.dianjian.activity.TopicChatDraftActivity;
import club.bradelix.dianjian.activity.TopicChatDraftActivity.DraftAdapter.DraftViewHolder;

public final class TopicDraftRunnable implements Runnable {
    public final int kind;
    public final DraftViewHolder holder;

    public TopicDraftRunnable(DraftViewHolder holder, int kind) {
        this.kind = kind;
        this.holder = holder;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                DraftViewHolder holder = this.holder;
                // With exactly one item in the adapter, kind 0 leaves every state untouched.
                if (holder.adapter.getItemCount() != 1) {
                    TopicChatDraftActivity activity = holder.adapter.activity;
                    int i = TopicChatDraftActivity.defaultIndex;
                    DraftViewHolder playingHolder = activity.findPlayingHolder();
                    if (playingHolder != null) {
                        playingHolder.progressView.setProgress(0.0F);
                        playingHolder.rotationAnimator.end();
                        playingHolder.playIcon.setRotation(10);
                    }
                    TopicChatDraftActivity activity2 = holder.adapter.activity;
                    // The map must already hold an entry for playingDraftId, or this throws
                    // NullPointerException; setting second to 1.0 records full progress.
                    Pair2 pair = (Pair2) activity2.progressMap.get(activity2.playingDraftId);
                    pair.first = null;
                    pair.second = 1.0F;
                    holder.adapter.activity.playingDraftId = -1;
                    return;
                }
                return;
            default:
                DraftViewHolder holder2 = this.holder;
                if (holder2.rotationAnimator.isPaused()) {
                    float rotationDegree = holder2.playIcon.getRotation();
                    holder2.rotationAnimator.end();
                    // A paused rotation restarts from the icon's current angle: its degrees past
                    // the 10 that kind 0 resets to, times 13.888889, give the play time, so 100
                    // degrees gives 1250.
                    holder2.rotationAnimator.setCurrentPlayTime((int) ((rotationDegree - 10) * 13.888889f));
                }
                holder2.rotationAnimator.start();
                return;
        }
    }
}
