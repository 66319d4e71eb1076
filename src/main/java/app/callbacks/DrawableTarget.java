/*
 * Glide target that shows the loaded drawable twice: in the owner activity's cover image and in
 * the holder's background view. onLoadCleared does nothing, so both views keep the drawable after
 * the load is cleared.
 */
package app.callbacks;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

public final class DrawableTarget extends CustomTarget<Drawable> {
    public final BlurredCoverTarget holder;

    public DrawableTarget(BlurredCoverTarget owner) {
        this.holder = owner;
    }

    @Override
    public final void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
        holder.activity.coverImage.setImageDrawable(drawable);
        holder.backgroundView.setImageDrawable(drawable);
    }

    @Override
    public final void onLoadCleared(Drawable drawable) {
    }
}
