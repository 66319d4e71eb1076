/*
 * Hides the adapter's toolbar in response to playback events. Selectors 0 and 1 post selectors 2
 * and 3 onto the UI thread, and each of those sets the toolbar INVISIBLE, which keeps its space in
 * the layout.
 */
package app.post;

public final class ViewTask implements Runnable {
    public final int tgtSelector;
    public final SquareFeedAdapter.PlaybackControlListener tgtOwner;

    public ViewTask(SquareFeedAdapter.PlaybackControlListener tgtOwner, int tgtSelector) {
        this.tgtSelector = tgtSelector;
        this.tgtOwner = tgtOwner;
    }

    @Override
    public void run() {
        switch (this.tgtSelector) {
            case 0:
                SquareFeedAdapter.PlaybackControlListener tgtOwner = this.tgtOwner;
                // Posting means setVisibility runs on the UI thread, whatever thread called
                // selectors 0 and 1.
                tgtOwner.adapter.activity.runOnUiThread(new ViewTask(tgtOwner, 2));
                break;
            case 1:
                SquareFeedAdapter.PlaybackControlListener tgtOwner2 = this.tgtOwner;
                tgtOwner2.adapter.activity.runOnUiThread(new ViewTask(tgtOwner2, 3));
                break;
            case 2:
                this.tgtOwner.adapter.toolbar.setVisibility(4);
                break;
            default:
                this.tgtOwner.adapter.toolbar.setVisibility(4);
                break;
        }
    }
}
