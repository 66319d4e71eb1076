package app.home;

/**
 * Ends of the own-location upload: 0 (it succeeded) loads the people around the map centre, any
 * other kind (it ended) takes down a loading overlay.
 */
public final class ToggleRunnable implements Runnable {
    public final int kind;
    public final NearbyFragment owner;

    public ToggleRunnable(NearbyFragment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                NearbyFragment.loadNearbyUsers(owner, true);
                break;
            default:
                owner.activity.runOnLayout();
        }
    }
}
