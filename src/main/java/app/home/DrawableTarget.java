package app.home;

import android.graphics.drawable.Drawable;

import app.image.ImageTarget;

/**
 * Puts one loaded drawable into both the more image and the background image of the owning
 * MineFragment.
 */
public final class DrawableTarget extends ImageTarget<Drawable> {

    public final MineFragment.AvatarHolder holder;

    public DrawableTarget(MineFragment.AvatarHolder holder) {
        super(0);
        this.holder = holder;
    }

    @Override
    public final void onLoaded(Object resource) {
        Drawable drawable = (Drawable) resource;
        holder.owner.moreImage.setImageDrawable(drawable);
        holder.owner.bgImage.setImageDrawable(drawable);
    }

    @Override
    public final void onCleared(Drawable placeholder) {

    }
}
