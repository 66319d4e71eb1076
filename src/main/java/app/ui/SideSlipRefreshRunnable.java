package app.ui;

import android.view.View;

import club.bradelix.dianjian.customview.SideSlipRecyclerView;

/**
 * Steps of a SideSlipRecyclerView refresh or load, picked by kind. Kinds 0 and 1 run on a worker
 * thread and post the next step: 0, 2, 3 refresh through the header, 1, 4 load through the footer.
 */
public final class SideSlipRefreshRunnable implements Runnable {
    public final SideSlipRecyclerView view;
    public final int kind;

    public SideSlipRefreshRunnable(SideSlipRecyclerView view, int kind) {
        this.view = view;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                Runnable task = view.refreshLayout.onRefresh;
                if (task != null) {
                    task.run();
                }
                view.post(new SideSlipRefreshRunnable(view, 2));
                break;
            }
            case 1:
                // Without a pullUpListener the footer only resets.
                if (view.pullUpListener != null) {
                    view.pullUpListener.onShow();
                }
                view.post(new SideSlipRefreshRunnable(view, 4));
                break;
            case 2:
                view.hideHeader(new SideSlipRefreshRunnable(view, 3));
                break;
            case 3: {
                // Last step of the refresh: the arrow comes back in place of the loading gif.
                view.headerState = 0;
                view.lastHeaderState = 0;
                GifRefreshView refreshView = view.refreshLayout;
                refreshView.gifDrawable.stop();
                refreshView.arrowView.setRotation(0.0F);
                refreshView.gifView.setVisibility(View.INVISIBLE);
                refreshView.arrowView.setVisibility(View.VISIBLE);
                break;
            }
            default:
                if (view.pullUpListener != null) {
                    view.pullUpListener.onHide();
                }
                view.bottomState = 0;
                break;
        }
    }
}
