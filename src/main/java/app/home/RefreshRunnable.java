/*
 * Runs the load-more steps behind the mine fragment's bottom pull. Mode 0 asks the content adapter
 * for the next page and shows a "no more" notice when loadNext returns false. It then posts mode 1
 * if loading finished, or mode 2 if it threw. Modes 1 and 2 both clear the sticky layout's pull-up
 * state and hide and stop the loading indicator.
 */
package app.home;

import android.view.View;

public final class RefreshRunnable implements Runnable {
    public final MineFragment.BottomPullCallback host;
    public final int mode;

    public RefreshRunnable(MineFragment.BottomPullCallback bottomPullCallback, int mode) {
        this.mode = mode;
        this.host = bottomPullCallback;
    }

    @Override
    public final void run() {
        MineFragment.BottomPullCallback callback;
        switch (mode) {
            case 0:
                callback = host;
                boolean succeeded = false;
                try {
                    try {
                        if (!callback.owner.contentAdapter.loadNext()) {
                            callback.owner.activity.showNotice("没有更多了...", 1);
                        }
                        // Set only after loadNext returns, so an exception leaves it false and the
                        // finally block picks mode 2.
                        succeeded = true;
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                } finally {
                    // The finally block posts a reset in both cases, so the pull-up flags are
                    // cleared whether or not loading threw.
                    if (succeeded) {
                        callback.owner.activity.runOnUiThread(new RefreshRunnable(callback, 1));
                    } else {
                        callback.owner.activity.runOnUiThread(new RefreshRunnable(callback, 2));
                    }
                }
                break;
            case 1:
                callback = host;
                callback.owner.stickyNavLayout.pullUpState = 0;
                callback.owner.stickyNavLayout.pullUpActive = false;
                callback.loadingView.setVisibility(View.INVISIBLE);
                callback.loadingAnimation.stop();
                break;
            // This branch does the same as mode 1, so success and failure end in the same UI
            // state.
            default:
                callback = host;
                callback.owner.stickyNavLayout.pullUpState = 0;
                callback.owner.stickyNavLayout.pullUpActive = false;
                callback.loadingView.setVisibility(View.INVISIBLE);
                callback.loadingAnimation.stop();
                break;
        }

    }
}
