package app.ui;

/**
 * Deferred action on a comment panel, chosen by id; ids 0 to 3 only set a sort field.
 */
public final class SwitchRunnable implements Runnable {
    public final CommentPanel.ClickListener panelState;
    public final int id;

    public SwitchRunnable(CommentPanel.ClickListener ps1, int i) {
        id = i;
        panelState = ps1;
    }

    @Override
    public final void run() {
        switch(id) {
            case 0:
                panelState.panel.currentSort = 1;
                break;
            case 1:
                panelState.panel.currentSort = 2;
                break;
            case 2:
                panelState.panel.lastSort = 1;
                break;
            case 3:
                panelState.panel.lastSort = 2;
                break;
            // Every id above 3 lands here: clears likeBusy, then takes down the loading overlay
            // shown before the like request.
            default:
                panelState.panel.likeBusy = false;
                panelState.panel.activity.hideLoading();
        }
    }
}
