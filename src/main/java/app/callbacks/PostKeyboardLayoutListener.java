package app.callbacks;

import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import club.bradelix.dianjian.activity.PostActivity;

/**
 * Watches the main post panel. Each time its height changes (the keyboard or a tool panel opened
 * or closed), the editor is stretched again to the scroll view's new height.
 */
public final class PostKeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final PostActivity activity;
    public final LinearLayout panel;
    public int lastHeight;

    public PostKeyboardLayoutListener(PostActivity activity, LinearLayout panel) {
        this.activity = activity;
        this.panel = panel;
    }

    @Override
    public final void onGlobalLayout() {
        int height = panel.getHeight();
        if (height != lastHeight) {
            lastHeight = height;
            activity.contentEdit.setMinHeight(activity.scrollView.getHeight());
        }
    }
}
