/*
 * Glide target that draws a loaded drawable into a bitmap of the given width and height with
 * rounded corners. The corner radius is 10 times the density from owner.tgtOwner. The result is
 * set on the image view.
 */
package app.post;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import app.net.ImageUtils;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

public final class EmojiDrawableTarget extends CustomTarget<Drawable> {
    public final ImageLoadTarget owner;
    public final ImageView target;
    public final int width;
    public final int height;

    public EmojiDrawableTarget(ImageLoadTarget owner, ImageView target, int width, int height) {
        super();
        this.owner = owner;
        this.target = target;
        this.width = width;
        this.height = height;
    }

    @Override
    public final void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
        Drawable res = (Drawable) resource;
        target.setImageBitmap(ImageUtils.roundedBitmap(width, height, (int) (10 * owner.tgtOwner.density), res));
    }

    /**
     * Nothing to release, since this target keeps no reference to the drawable after converting
     * it.
     */
    @Override
    public final void onLoadCleared(Drawable placeholder) {
    }
}
