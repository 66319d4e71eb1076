/*
 * Ends a friend notice action: kind 0 clears isAgreePending, any other kind clears
 * isRefusePending, and both then hide the loading view.
 */
package app.callbacks;

import club.bradelix.dianjian.activity.FriendNoticeActionListener;

/** Friend notice callback: clears a pending flag and hides the loading view -- */
public final class FriendNoticeTask implements Runnable {

    public final int kind;
    public final FriendNoticeActionListener owner;

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // The activity is reached through the listener's view holder and its adapter.
                owner.viewHolder.adapter.activity.isAgreePending = false;
                owner.viewHolder.adapter.activity.hideLoading();
                break;
            default:
                owner.viewHolder.adapter.activity.isRefusePending = false;
                owner.viewHolder.adapter.activity.hideLoading();
                break;
        }
    }

    public FriendNoticeTask(FriendNoticeActionListener owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

}
