/*
 * Glide target that wraps a loaded bitmap in a new ShapeDrawableImageView clipped to a rounded
 * rectangle, then inserts it at index 0 of the given container with the supplied params. Clearing
 * the load does nothing, so views already inserted stay.
 */
package app.post;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import club.bradelix.dianjian.customview.ShapeDrawableImageView;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

public final class RoundedBitmapTarget extends CustomTarget<Bitmap> {

    public final SquareFeedAdapter owner;
    public final LinearLayout.LayoutParams params;
    public final FrameLayout layout;

    public RoundedBitmapTarget(SquareFeedAdapter owner, LinearLayout.LayoutParams iconLP, FrameLayout topicContainer) {
        super();
        this.owner = owner;
        this.params = iconLP;
        layout = topicContainer;
    }

    @Override
    public final void onResourceReady(Bitmap b, Transition<? super Bitmap> transition) {
        // 裁切显示图片
        ShapeDrawableImageView imageView = new ShapeDrawableImageView(owner.activity, null);
        // Using half the target height as the corner radius turns a square icon into a circle. For
        // example, params.height 42 px gives a radius of 21 px, repeated eight times for the x and
        // y radii of all four corners.
        float radius = params.height / 2.0F;
        RoundRectShape rr = new RoundRectShape(new float[]{radius, radius, radius, radius, radius, radius, radius, radius}, null, null);
        ShapeDrawable d = new ShapeDrawable(rr);
        imageView.setShapeBitmap(d, b, null, null);
        layout.addView(imageView, 0, params);
    }

    @Override
    public final void onLoadCleared(Drawable err) {
    }
}
