/*
 * Adds a CommentInputLayer that fills the activity's content root, so it overlays the existing
 * screen.
 */
package app.ui;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import club.bradelix.dianjian.base.DYApplication;
import club.bradelix.dianjian.customview.CommentInputLayer;

/**
 * 在Activity上覆盖显示评论输入层
 */
public final class CommentInputOverlay {
    public final CommentInputLayer commentInput;
    public final ViewGroup contentView;

    public CommentInputOverlay(Activity mainActivity) {
        commentInput = new CommentInputLayer(mainActivity, null);
        // -1 is MATCH_PARENT for both width and height.
        commentInput.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        contentView = mainActivity.findViewById(android.R.id.content);
        contentView.addView(commentInput);
        // setup receives DYApplication's current activity rather than the constructor argument.
        commentInput.setup(DYApplication.getCurrentActivity(), false);
    }
}
