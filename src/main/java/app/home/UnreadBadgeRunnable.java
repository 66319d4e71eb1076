package app.home;

import app.callbacks.ItemMenuAction;
import app.net.HttpRequest;

/**
 * Kind 0 counts the unseen friend requests and shows them in the friends page's badge
 * (ItemMenuAction 21). Kind 1 follows a friend list sync: it reloads the list on the UI thread
 * (kind 2) and counts again.
 */
public final class UnreadBadgeRunnable implements Runnable {
    public final int kind;
    public final FriendListFragment owner;

    public UnreadBadgeRunnable(FriendListFragment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                long count = FriendListFragment.countFriendNotices();
                owner.activity.runOnUiThread(new ItemMenuAction(owner, count > 0 ? count + "条新通知" : "", 21));
                break;
            }
            case 1:
                owner.activity.runOnUiThread(new UnreadBadgeRunnable(owner, 2));
                HttpRequest.runAsync(new UnreadBadgeRunnable(owner, 0));
                break;
            default:
                owner.adapter.loadFirstPage(null);
        }
    }
}
