package app.post;

import android.view.View;

import club.bradelix.dianjian.R;

/**
 * Kind 0 runs when the shared player finishes a post: the playing post starts over next time, its
 * disc stops at the rest angle and the bar shows the play icon. Kind 1 runs on the UI thread once
 * playback has started: the holder's disc turns, the bar shows the pause icon and becomes
 * visible.
 */
public final class VideoHolderCallback implements Runnable {
    public final SquareFeedAdapter.VideoPostHolder holder;
    public final int kind;

    public VideoHolderCallback(SquareFeedAdapter.VideoPostHolder holder, int kind) {
        this.holder = holder;
        this.kind = kind;
    }

    @Override
    public final void run() {
        SquareFeedAdapter owner = holder.outer;
        switch (kind) {
            case 0: {
                owner.progressMap.remove(owner.playingId);
                // The player outlives the holder it was made with, so the holder now showing the
                // playing post is looked up; an unbound one needs no reset.
                SquareFeedAdapter.VideoPostHolder playing = owner.findPlayingHolder();
                if (playing != null) {
                    playing.rotateAnimator.pause();
                    playing.discImage.setRotation(10.0F);
                    playing.progressView.setProgress(0.0F);
                }
                owner.playIcon.setImageDrawable(owner.activity.getDrawable(R.drawable.post_icon_play));
                break;
            }
            default:
                if (holder.rotateAnimator.isPaused()) {
                    holder.rotateAnimator.resume();
                } else {
                    holder.rotateAnimator.start();
                }
                owner.playIcon.setImageDrawable(owner.activity.getDrawable(R.drawable.post_icon_pause));
                if (owner.toolbar.getVisibility() != View.VISIBLE) {
                    owner.toolbar.setVisibility(View.VISIBLE);
                }
                break;
        }
    }
}
