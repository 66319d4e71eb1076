package app.callbacks;

import club.bradelix.dianjian.activity.BlacklistActivity;

/**
 * kind 0 only moves the work to the UI thread by posting a copy with kind 1. That copy calls
 * processIndex with the same index.
 */
public final class BlacklistRefreshRunnable implements Runnable {
    public final BlacklistActivity.BlacklistAdapter.ItemHolder.RemoveCallback target;
    public final int index;
    public final int kind;

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // Re-post itself onto the UI thread
                target.captured.owner.activity.runOnUiThread(new BlacklistRefreshRunnable(target, index, 1));
                break;
            default:
                target.captured.owner.processIndex(index);
                break;
        }
    }

    public BlacklistRefreshRunnable(BlacklistActivity.BlacklistAdapter.ItemHolder.RemoveCallback target, int index, int kind) {
        this.kind = kind;
        this.target = target;
        this.index = index;
    }
}
