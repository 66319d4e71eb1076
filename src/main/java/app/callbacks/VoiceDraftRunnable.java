/*
 * Updates voice draft playback in the draft list. Kind 0 resets the row that was playing once
 * playback is done. Any other kind starts or resumes the cover animation for the holder.
 */
package app.callbacks;

import app.model.Pair2;
import club.bradelix.dianjian.activity.PostVoiceDraftActivity;

public final class VoiceDraftRunnable implements Runnable
{
    public final int kind;
    public final PostVoiceDraftActivity.DraftAdapter.DraftViewHolder holder;

    @Override
    public final void run()
    {
        switch (kind)
        {
            case 0:
            {
                PostVoiceDraftActivity.DraftAdapter.DraftViewHolder holder = this.holder;
                // With exactly one item in the adapter the reset is skipped, and playingPosition
                // keeps its value.
                if (holder.adapter.getItemCount() != 1)
                {
                    PostVoiceDraftActivity.DraftAdapter adapter = holder.adapter;
                    // The playing row is looked up first by its position in the list.
                    PostVoiceDraftActivity.DraftAdapter.DraftViewHolder playing =
                            (PostVoiceDraftActivity.DraftAdapter.DraftViewHolder) adapter.recyclerView.findViewHolderForAdapterPosition(adapter.activity.playingPosition);
                    // When no holder is bound there, the stored playingHolder is used instead.
                    if (playing == null)
                        playing = holder.adapter.activity.playingHolder;
                    if (playing != null)
                    {
                        // The row's progress goes to 0, its cover animation ends and its play icon
                        // is set to a 10 degree rotation.
                        playing.progressView.setProgress(0.0F);
                        playing.coverAnimator.end();
                        playing.playIcon.setRotation(10.0F);
                    }
                    PostVoiceDraftActivity.DraftAdapter draftAdapter = holder.adapter;
                    // The entry for the playing position is only reset when one exists.
                    Pair2 entry = (Pair2) draftAdapter.progressMap.get(draftAdapter.activity.playingPosition);
                    if (entry != null)
                    {
                        entry.first = null;
                        entry.second = 1.0F;
                    }
                    // playingPosition -1 marks that no draft is playing.
                    holder.adapter.activity.playingPosition = -1;
                }
                break;
            }
            default:
            {
                PostVoiceDraftActivity.DraftAdapter.DraftViewHolder holder2 = this.holder;
                // A paused animator is resumed from where it stopped; otherwise start begins the
                // cover animation from its beginning.
                if (holder2.coverAnimator.isPaused())
                {
                    holder2.coverAnimator.resume();
                }
                else
                {
                    holder2.coverAnimator.start();
                }
                break;
            }
        }
    }

    public VoiceDraftRunnable(PostVoiceDraftActivity.DraftAdapter.DraftViewHolder holder, int kind)
    {
        this.kind = kind;
        this.holder = holder;
    }
}
