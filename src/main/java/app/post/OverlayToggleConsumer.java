/*
 * Callback that toggles a dimming overlay over a feed item. A true value tints the overlay and
 * posts a positioning task on the comment input's bottom view. A false value clears the scroll
 * target, removes the tint and scrolls the content back to its origin.
 */
package app.post;

import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import app.callbacks.PostDispatchRunnable;
import app.model.Callback;

public final class OverlayToggleConsumer implements Callback {
    public final View overlay;
    public final View bottomHolder;
    public final int position;
    public final View contentView;
    public final SquareFeedAdapter adapter;

    /**
     * The overlay is taken as a FrameLayout but is only used through View methods.
     */
    public OverlayToggleConsumer(int position, FrameLayout overlay, View bottomHolder, View contentView, SquareFeedAdapter adapter) {
        this.adapter = adapter;
        this.overlay = overlay;
        this.bottomHolder = bottomHolder;
        this.position = position;
        this.contentView = contentView;
    }

    @Override
    public final void accept(Object data) {
        SquareFeedAdapter adapter = this.adapter;
        View btn = this.overlay;
        View bottomHolder = this.bottomHolder;
        int contentPosition = this.position;
        View content = this.contentView;

        // data must be a non-null Boolean; anything else throws on the cast or unboxing.
        boolean overlayState = (Boolean) data;
        if (overlayState) {
            // 设置半透明
            btn.setBackgroundColor(android.graphics.Color.argb(30, 0, 0, 0));
            View postView = adapter.activity.commentInput.commentInput.getBottomView();
            // The same PostDispatchRunnable action 2 that InputHeightRunnable uses, posted so it
            // runs after the bottom view's layout.
            postView.post(new PostDispatchRunnable(adapter, bottomHolder, postView, content, contentPosition, 2));
        } else {
            // -1 clears the adapter's scroll target before the content is reset.
            adapter.scrollTarget = -1;
            // 去掉半透明
            btn.setBackgroundColor(Color.TRANSPARENT);
            content.scrollTo(0, 0);
        }
    }
}
