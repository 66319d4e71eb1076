package app.post;

import java.io.FileInputStream;

import app.model.Callback;

/**
 * Kind 0 is the shared player's progress listener and takes a Float fraction, shown on the
 * progress ring of the holder bound to the playing post. Kind 1 takes the cached media as a
 * FileInputStream and starts playing it.
 */
public final class VideoProgressCallback implements Callback {
    public final SquareFeedAdapter.VideoPostHolder holder;
    public final int kind;

    public VideoProgressCallback(SquareFeedAdapter.VideoPostHolder holder, int kind) {
        this.holder = holder;
        this.kind = kind;
    }

    @Override
    public final void accept(Object value) {
        switch (kind) {
            case 0: {
                SquareFeedAdapter.VideoPostHolder playing = holder.outer.findPlayingHolder();
                if (playing != null) {
                    playing.progressView.setProgress((Float) value);
                }
                break;
            }
            default:
                SquareFeedAdapter.VideoPostHolder.startPlayback(holder, (FileInputStream) value);
                break;
        }
    }
}
