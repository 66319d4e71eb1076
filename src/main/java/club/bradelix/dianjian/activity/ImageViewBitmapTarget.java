/*
 * Glide target that converts each loaded drawable into a bitmap of the fixed width and height it
 * was built with, rounded by ImageUtils.roundedBitmap, and shows it in the given ImageView. The
 * rounding value is the density of the activity reached through holder.host, times 10 and
 * truncated to int. For example, density 2.75 gives 27.
 */
package club.bradelix.dianjian.activity;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import app.net.ImageUtils;

public final class ImageViewBitmapTarget extends CustomTarget<Drawable> {

    public final VoiceDraftImageTarget holder;
    public final ImageView imageView;
    public final int width;
    public final int height;

    public ImageViewBitmapTarget(VoiceDraftImageTarget holder, ImageView imageView, int width, int height) {
        super();
        this.holder = holder;
        this.imageView = imageView;
        this.width = width;
        this.height = height;
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {

    }

    @Override
    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
        Drawable drawable = (Drawable) resource;
        imageView.setImageBitmap(ImageUtils.roundedBitmap(width, height, (int) (holder.host.activity.density * 10.0F), drawable));
    }
}
