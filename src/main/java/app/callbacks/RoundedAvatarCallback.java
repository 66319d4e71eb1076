/*
 * Draws a downloaded thumbnail into the album strip of a profile screen with 5 dp rounded corners.
 * The thumbnail for the current album index gets a white border. The right margin is 0 for the
 * last album and 5 dp for the others. The tag check drops images that arrive after the holder has
 * been rebound.
 */
package app.callbacks;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.ViewGroup;

import app.model.Callback;

import club.bradelix.dianjian.activity.ThirdPersonMineActivity;

import lombok.RequiredArgsConstructor;

public final class RoundedAvatarCallback implements Callback {
    public final ThirdPersonMineActivity.TPMThumbAdapter adapter;
    public final String tag;
    public final ThirdPersonMineActivity.TPMThumbAdapter.ThumbnailViewHolder holder;
    public final int position;

    public RoundedAvatarCallback(ThirdPersonMineActivity.TPMThumbAdapter adapter, String tag, ThirdPersonMineActivity.TPMThumbAdapter.ThumbnailViewHolder holder, int position) {
        this.adapter = adapter;
        this.tag = tag;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public final void accept(Object imgObj) {
        Bitmap img = (Bitmap) imgObj;

        // Ignore results for a view that has since been rebound
        if (!tag.equals(holder.thumb.getTag())) {
            return;
        }
        float density = adapter.activity.density;
        // The radius is cut to whole pixels first. With density 2.75, 13.75 becomes 13, and that
        // value is used for all eight corner radii.
        float widthScaled = (int) (density * 5);
        // Border of 1.5 dp, truncated: density 3 gives 4.5, which becomes 4 px.
        int borderWidth = (int) (1.5 * density);
        RoundRectShape roundRectShape = new RoundRectShape(new float[]{widthScaled, widthScaled, widthScaled, widthScaled, widthScaled, widthScaled, widthScaled, widthScaled}, null, null);
        ShapeDrawable clipDrawable = new ShapeDrawable(roundRectShape);
        // Only the current album gets the white border; the other thumbnails are drawn without
        // one.
        if (position == adapter.activity.currentAlbumIndex) {
            holder.thumb.setShapeBitmap(clipDrawable, img, borderWidth, Color.WHITE);
        } else {
            holder.thumb.setShapeBitmap(clipDrawable, img, null, null);
        }
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) holder.thumb.getLayoutParams();
        // The layout params are reset only when the margin has to change, so a rebind with the
        // right margin already in place skips setLayoutParams and the relayout it triggers.
        if (position == adapter.activity.albumUrls.size() - 1) {
            if (layoutParams.rightMargin > 0) {
                layoutParams.rightMargin = 0;
                holder.thumb.setLayoutParams(layoutParams);
            }
        } else if (layoutParams.rightMargin == 0) {
            // A margin set to any positive value elsewhere is left alone; only a 0 margin is
            // turned into 5 dp here.
            layoutParams.rightMargin = (int) (5 * adapter.activity.density);
            holder.thumb.setLayoutParams(layoutParams);
        }
    }
}
