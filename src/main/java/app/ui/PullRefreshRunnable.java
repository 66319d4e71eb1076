/*
 * Runs one step of PullRefreshView's refresh and pull-up sequence, chosen by kind, and posts the
 * next step to the view where there is one. Kind 0 calls the pull-up listener's onShow and posts
 * kind 4, which calls onHide and clears both status fields. Kind 2 runs the refresh task and posts
 * kind 5. Kind 5 hides the header through animateHeaderHide with a default-kind step, which resets
 * the header to its arrow. Kinds 1 and 3 only clear status fields.
 */
package app.ui;

import club.bradelix.dianjian.customview.PullRefreshView;

public final class PullRefreshRunnable implements Runnable {
    public final int kind;
    public final PullRefreshView view;

    public PullRefreshRunnable(PullRefreshView refreshView, int tag) {
        kind = tag;
        view = refreshView;
    }

    @Override
    public final void run() {
        switch(kind) {
            case 0:
                if(view.pullUpListener != null) {
                    view.pullUpListener.onShow();
                    view.post(new PullRefreshRunnable(view, 4));
                    return;
                }
                break;
            case 1:
                view.currentStatus = 0;
                view.upState = 0;
                break;
            case 2: {
                // refreshingListener must be a GifRefreshView, or this cast fails. The onRefresh
                // task runs synchronously on the calling thread, between two console messages.
                GifRefreshView refreshView = (GifRefreshView) view.refreshingListener;
                System.out.println("\u5f00\u59cb\u5237\u65b0");
                Runnable task = refreshView.onRefresh;
                if (task != null) {
                    task.run();
                }
                System.out.println("\u5237\u65b0\u7ed3\u675f");
                view.post(new PullRefreshRunnable(view, 5));
                break;
            }
            case 3:
                view.currentStatus = 0;
                return;
            case 4:
                // Only posted by kind 0, after pullUpListener has been checked for null.
                view.pullUpListener.onHide();
                view.currentStatus = 0;
                view.upState = 0;
                break;
            case 5:
                view.animateHeaderHide(new PullRefreshRunnable(view, 6));
                return;
            default: {
                view.lastStatus = 0;
                view.currentStatus = 0;
                GifRefreshView refreshView = (GifRefreshView) view.refreshingListener;
                refreshView.gifDrawable.stop();
                refreshView.arrowView.setRotation(0.0F);
                // 4 is View.INVISIBLE and 0 is View.VISIBLE, so the GIF view is hidden and the
                // arrow, reset to 0° rotation, is shown.
                refreshView.gifView.setVisibility(4);
                refreshView.arrowView.setVisibility(0);
            }
        }
    }
}
