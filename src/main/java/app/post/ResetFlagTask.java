/*
 * Clears the static SquareFeedAdapter.tapLocked flag and hides the activity's loading indicator.
 * The delete and status requests use it as their finally step so that another tap can start a new
 * request. Both selectors run the same steps.
 */
package app.post;

public final class ResetFlagTask implements Runnable {
    public final int tgtSelector;
    public final SquareFeedAdapter.PostHolder.PostActionListener tgtOwner;

    public ResetFlagTask(SquareFeedAdapter.PostHolder.PostActionListener tgtOwner, int tgtSelector) {
        this.tgtSelector = tgtSelector;
        this.tgtOwner = tgtOwner;
    }

    @Override
    public void run() {
        switch (this.tgtSelector) {
            case 0:
                SquareFeedAdapter.PostHolder.PostActionListener tgtOwner = this.tgtOwner;
                tgtOwner.getClass();
                SquareFeedAdapter.tapLocked = false;
                tgtOwner.outerHolder.adapter.activity.hideLoading();
                return;
            default:
                SquareFeedAdapter.PostHolder.PostActionListener tgtOwner2 = this.tgtOwner;
                tgtOwner2.getClass();
                SquareFeedAdapter.tapLocked = false;
                tgtOwner2.outerHolder.adapter.activity.hideLoading();
                return;
        }
    }
}
