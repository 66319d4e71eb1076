/*
 * Fades the header overlay in, and the album body out, as the sticky layout scrolls through a band
 * below the avatar. The band bounds are measured from the host's views on the first callback and
 * then reused. The fading flag records that alpha has been changed, so scrolling back above the
 * band resets the overlay to 0 and the body to 1 once. The body alpha changes only while the
 * host's overlayVisible is true.
 */
package club.bradelix.dianjian.activity;

import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

public final class ScrollChangedListener implements ViewTreeObserver.OnScrollChangedListener {
    public int pinnedTop;
    public int headerEnd;
    public int overlayStart;
    public final ThirdPersonMineActivity host;
    public final LinearLayout layout;
    public int fadeDistance;
    public boolean fading;

    public ScrollChangedListener(ThirdPersonMineActivity activity, LinearLayout layout) {
        this.host = activity;
        this.layout = layout;
        fadeDistance = 0;
        fading = false;
    }


    @Override
    public final void onScrollChanged() {
        // 首次回调时计算渐变区间
        if (fadeDistance == 0) {
            // pinnedTop is the avatar's bottom edge: the layout's top, plus the body's top and top
            // padding, plus the avatar height. headerEnd is the body's bottom, so the band is
            // their difference.
            overlayStart = host.headerOverlay.getHeight();
            int translation = host.bodyLayout.getTop();
            int padding = layout.getTop() + translation;
            int topPadding = host.bodyLayout.getPaddingTop() + padding;
            int height = host.avatarImage.getHeight() + topPadding;
            pinnedTop = height;
            headerEnd = host.bodyLayout.getBottom();
            fadeDistance = headerEnd - pinnedTop;
        }
        int currentScroll = host.stickyNavLayout.getScrollY();
        // Bottom edge of the overlay in the same coordinates. With pinnedTop 300, headerEnd 500,
        // an overlay 100 tall and scroll 300, this gives 400, overlap 100 and overlay alpha
        // 100/200 = 0.5, leaving the body at 0.5.
        int scrollPosition = overlayStart + currentScroll;
        boolean inFadeRegion = false;
        if (scrollPosition > pinnedTop && scrollPosition <= headerEnd) {
            inFadeRegion = true;
        }
        if (inFadeRegion) {
            if (!fading) {
                fading = true;
            }
            int overlap = scrollPosition - pinnedTop;
            float overlayAlpha = overlap * 1f / fadeDistance;
            host.headerOverlay.setAlpha(overlayAlpha);
            if (host.overlayVisible) {
                host.bodyLayout.setAlpha(1f - host.headerOverlay.getAlpha());
            }
        } else {
            // A fling that jumps past the band still ends with the overlay fully opaque. The write
            // happens only while alpha is below 1.
            if (scrollPosition > headerEnd) {
                fading = true;
                if (host.headerOverlay.getAlpha() < 1f) {
                    host.headerOverlay.setAlpha(1f);
                    if (host.overlayVisible) {
                        host.bodyLayout.setAlpha(0f);
                    }
                }
            } else {
                if (fading && scrollPosition <= pinnedTop) {
                    fading = false;
                    host.headerOverlay.setAlpha(0);
                    if (host.overlayVisible) {
                        host.bodyLayout.setAlpha(1f);
                    }
                }
            }
        }
    }

}
