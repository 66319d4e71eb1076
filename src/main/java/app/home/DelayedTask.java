package app.home;

import club.bradelix.dianjian.R;

/**
 * Steps of the nearby map: 0 asks for the location on first show, 1 resets the voice button when
 * a clip ends, any other kind shows it playing.
 */
public final class DelayedTask implements Runnable {
    public final int kind;
    public final NearbyFragment owner;

    public DelayedTask(NearbyFragment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                owner.checkLocationPermission();
                break;
            case 1:
                owner.playIcon.setImageDrawable(owner.getResources().getDrawable(R.drawable.voice_play_1));
                owner.progressView.setProgress(0);
                break;
            default:
                owner.playIcon.setImageDrawable(owner.getResources().getDrawable(R.drawable.voice_playing));
        }
    }
}
