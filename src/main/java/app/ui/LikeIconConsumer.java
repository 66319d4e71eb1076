/*
 * Sets a like or collect icon from a Boolean state. Type 0 switches between the up_hit and up
 * drawables. Any other type uses up_hit when true and outline_star_border when false. The
 * drawables are looked up through the tool bar's resources.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;

import app.model.Callback;
import club.bradelix.dianjian.R;
import club.bradelix.dianjian.customview.PostCardToolBar;

public final class LikeIconConsumer implements Callback<Boolean> {
    public final PostCardToolBar toolBar;
    public final ImageView icon;
    public final int type;

    public LikeIconConsumer(PostCardToolBar toolBar, ImageView icon, int type) {
        this.type = type;
        this.toolBar = toolBar;
        this.icon = icon;
    }

    @Override
    public final void accept(Boolean isFavorable) {
        switch (type) {
            case 0: {
                View toolBar = this.toolBar;
                ImageView likeIcon = this.icon;
                // Unboxing isFavorable throws if null is passed.
                if (isFavorable) {
                    likeIcon.setImageDrawable(toolBar.getResources().getDrawable(R.drawable.up_hit));
                } else {
                    likeIcon.setImageDrawable(toolBar.getResources().getDrawable(R.drawable.up));
                }
                break;
            }
            default: {
                View toolBar = this.toolBar;
                ImageView collect = this.icon;
                // The true state reuses up_hit, the same drawable as a like.
                if (isFavorable) {
                    collect.setImageDrawable(toolBar.getResources().getDrawable(R.drawable.up_hit));
                } else {
                    collect.setImageDrawable(toolBar.getResources().getDrawable(R.drawable.outline_star_border));
                }
                break;
            }
        }
    }
}
