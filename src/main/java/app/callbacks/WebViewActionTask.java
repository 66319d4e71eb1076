package app.callbacks;

import club.bradelix.dianjian.activity.WebViewActivity;

/** Runs one of the web view page actions, chosen by kind ------------------ */
public final class WebViewActionTask implements Runnable {

    /**
     * Kind 0 clears the file chooser callback and kind 1 shows loading. Any other value hides the
     * loading view.
     */
    public final int kind;
    public final WebViewActivity activity;

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                activity.clearFileChooserCallback();
                break;
            case 1:
                activity.showLoading();
                break;
            default:
                activity.hideLoading();
                break;
        }
    }

    public WebViewActionTask(WebViewActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }
}
