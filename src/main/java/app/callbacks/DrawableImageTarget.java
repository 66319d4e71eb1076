/*
 * Glide target that puts one loaded drawable into both the cover view and the avatar view of the
 * given binding.
 */
package app.callbacks;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

public final class DrawableImageTarget extends CustomTarget<Drawable> {
    public final BlurredCoverTarget binding;

    public DrawableImageTarget(BlurredCoverTarget binding) {
        this.binding = binding;
    }

    @Override
    public final void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
        Drawable drawable = (Drawable) resource;
        // The same `Drawable` instance is set on both views, so any change to its state shows in
        // both.
        binding.coverView.setImageDrawable(drawable);
        binding.avatarView.setImageDrawable(drawable);
    }

    @Override
    public final void onLoadCleared(Drawable drawable) {
    }
}
