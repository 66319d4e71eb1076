/*
 * A Glide target that shows one loaded drawable in two image views of the mine fragment: the more
 * image and the background image.
 */
package app.home;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

public final class DrawableTarget extends CustomTarget<Drawable> {

    public final MineFragment.AvatarLoadTarget holder;

    public DrawableTarget(MineFragment.AvatarLoadTarget holder) {
        super();
        this.holder = holder;
    }

    @Override
    public final void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
        Drawable drawable = (Drawable) resource;
        holder.fragment.moreImage.setImageDrawable(drawable);
        holder.fragment.bgImage.setImageDrawable(drawable);
    }

    @Override
    public final void onLoadCleared(Drawable placeholder) {

    }
}
