/*
 * Reacts to each scroll of the photo wall's sticky layout. When the scroll reaches or leaves the
 * header height, it flips headerExpanded and swaps the rotate button's icon. When the layout
 * reaches or leaves the top, it stretches the photo grid or restores its height.
 */
package app.callbacks;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import club.bradelix.dianjian.activity.PhotoWallActivity;

public final class ScrollLayoutListener
        implements ViewTreeObserver.OnScrollChangedListener {

    public final ViewGroup.LayoutParams layoutParams;
    public final FrameLayout container;
    public final PhotoWallActivity photoWall;


    @Override
    public final void onScrollChanged() {
        PhotoWallActivity activity = this.photoWall;
        ViewGroup.LayoutParams params = this.layoutParams;
        View contentView = this.container;

        int scrollY = activity.stickyNavLayout.getScrollY();
        // Each branch fires only when the state changes, so the drawable is swapped once per
        // crossing rather than on every scroll event.
        if (activity.headerExpanded && scrollY != activity.stickyNavLayout.getHeaderHeight()) {
            activity.headerExpanded = false;
            activity.rotateButton.setImageDrawable(activity.getResources().getDrawable(
                    2131165306
            ));
        } else if (!activity.headerExpanded && scrollY == activity.stickyNavLayout.getHeaderHeight()) {
            activity.headerExpanded = true;
            activity.rotateButton.setImageDrawable(activity.getResources().getDrawable(
                    2131165353
            ));
        }

        // At the top, the grid takes the sticky layout's height minus the container's, for example
        // 1800 - 300 = 1500; once scrolled down it returns to pendingIndex. Comparing against
        // pendingIndex limits each change to one setLayoutParams call on the same LayoutParams
        // object.
        if (scrollY == 0 && params.height == activity.pendingIndex) {
            params.height = activity.stickyNavLayout.getHeight() - contentView.getHeight();
            activity.photoGrid.setLayoutParams(params);
        } else if (scrollY > 0 && params.height != activity.pendingIndex) {
            params.height = activity.pendingIndex;
            activity.photoGrid.setLayoutParams(params);
        }

    }


    public ScrollLayoutListener(PhotoWallActivity activity,
                                ViewGroup.LayoutParams p,
                                FrameLayout f) {
        this.photoWall = activity;
        this.layoutParams = p;
        this.container = f;
    }
}
