/*
 * Fades in an overlay on the topic detail screen as the sticky layout scrolls past the header.
 */
package app.callbacks;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import club.bradelix.dianjian.activity.TopicDetailActivity;

public final class ScrollFadeListener implements ViewTreeObserver.OnScrollChangedListener {
    public final FrameLayout overlay;
    public final TopicDetailActivity activity;
    public final float scale;
    public int threshold;
    public int overlayTop;
    public int headerHeight;
    public int bottomLimit;
    public boolean visible;

    public ScrollFadeListener(TopicDetailActivity activity, FrameLayout overlay, float scale) {
        this.activity = activity;
        this.overlay = overlay;
        this.scale = scale;
        threshold = 0;
        visible = false;
    }

    @Override
    public void onScrollChanged() {
        // Geometry is measured on the first call, or again whenever the activity sets
        // headerExpanded, which is cleared here.
        if (threshold == 0 || activity.headerExpanded) {
            activity.headerExpanded = false;
            headerHeight = overlay.getHeight();
            overlayTop = headerHeight + (int) (scale * 20);
            bottomLimit = activity.headerLayout.getBottom();
            threshold = bottomLimit - overlayTop;
        }
        // Scroll is measured from the overlay's bottom edge, e.g. overlay height 100, scale 3
        // gives overlayTop 160; with a header bottom of 460 the threshold is 300.
        int scrollY = headerHeight + activity.stickyNavLayout.getScrollY();
        // Inside the band alpha rises linearly, e.g. getScrollY 160 gives scrollY 260, progress
        // 100, alpha 0.33.
        if (scrollY > overlayTop && scrollY <= bottomLimit) {
            if (!visible) {
                visible = true;
            }
            int progress = scrollY - overlayTop;
            overlay.setVisibility(View.VISIBLE);
            overlay.setAlpha(progress * 1.0f / threshold);
        } else if (scrollY > bottomLimit) {
            visible = true;
            overlay.setVisibility(View.VISIBLE);
            if (overlay.getAlpha() < 1) {
                overlay.setAlpha(1);
            }
        } else if (visible && scrollY <= overlayTop) {
            visible = false;
            overlay.setAlpha(0f);
            overlay.setVisibility(View.INVISIBLE);
        }
    }
}
