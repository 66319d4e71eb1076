package app.callbacks;

import club.bradelix.dianjian.activity.BlacklistActivity;

/**
 * kind 0 only moves the work to the UI thread by posting a copy with kind 1. That copy calls
 * removeAt with the same index.
 */
public final class BlacklistRefreshRunnable implements Runnable {
    public final BlacklistActivity.BlacklistAdapter.BlacklistViewHolder target;
    public final int index;
    public final int kind;

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // Re-post itself onto the UI thread
                target.adapter.activity.runOnUiThread(new BlacklistRefreshRunnable(target, index, 1));
                break;
            default:
                target.adapter.removeAt(index);
                break;
        }
    }

    public BlacklistRefreshRunnable(BlacklistActivity.BlacklistAdapter.BlacklistViewHolder target, int index, int kind) {
        this.kind = kind;
        this.target = target;
        this.index = index;
    }
}
