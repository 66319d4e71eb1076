package app.api;

import android.media.MediaPlayer;
import android.view.View;

import app.model.Callback;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

/**
 * A MediaPlayer for voice clips. While playing, the progress listener gets the played fraction
 * (0 to 1) every interval ms, posted on the given view; when the clip ends the completion task
 * runs.
 */
public final class AudioPlayer {
    public final MediaPlayer player = new MediaPlayer();
    private final View view;
    private Callback<Float> progressListener;
    private int progressInterval;
    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            postProgress();
            view.postDelayed(this, progressInterval);
        }
    };

    /**
     * view carries the progress updates and may be null when no listener is set; onComplete may
     * be null.
     */
    public AudioPlayer(View view, Runnable onComplete) {
        this.view = view;
        player.setOnCompletionListener(new PlaybackDoneListener(this, onComplete));
    }

    public void setProgressListener(Callback<Float> listener, int intervalMillis) {
        this.progressListener = listener;
        this.progressInterval = intervalMillis;
    }

    /**
     * Sets and prepares the source. The player must be new or reset.
     */
    public void setSourceDescriptor(FileDescriptor fd) {
        try {
            player.setDataSource(fd);
            player.prepare();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void setSourceFile(File file) {
        try {
            player.setDataSource(file.getPath());
            player.prepare();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public void play() {
        player.start();
        if (progressListener != null && view != null) {
            view.removeCallbacks(progressTick);
            view.post(progressTick);
        }
    }

    public void pause() {
        stopProgress();
        player.pause();
    }

    public void reset() {
        stopProgress();
        player.reset();
    }

    public void release() {
        stopProgress();
        player.release();
    }

    void stopProgress() {
        if (view != null) {
            view.removeCallbacks(progressTick);
        }
    }

    void postProgress() {
        int duration = player.getDuration();
        if (progressListener != null && duration > 0) {
            progressListener.accept(player.getCurrentPosition() / (float) duration);
        }
    }
}
