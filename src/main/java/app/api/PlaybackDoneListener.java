package app.api;

import android.media.MediaPlayer;

/**
 * Ends an AudioPlayer's progress updates when its clip finishes, then runs the completion task.
 */
public final class PlaybackDoneListener implements MediaPlayer.OnCompletionListener {
    public final AudioPlayer audioPlayer;
    public final Runnable onComplete;

    public PlaybackDoneListener(AudioPlayer audioPlayer, Runnable onComplete) {
        this.audioPlayer = audioPlayer;
        this.onComplete = onComplete;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        audioPlayer.stopProgress();
        if (onComplete != null) {
            onComplete.run();
        }
    }
}
