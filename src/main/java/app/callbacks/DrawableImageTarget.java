package app.callbacks;

import android.graphics.drawable.Drawable;

import d2.c_2;

public final class DrawableImageTarget extends c_2<Drawable> {
    public final BlurredCoverTarget binding;

    public DrawableImageTarget(BlurredCoverTarget binding) {
        this.binding = binding;
    }

    /**
     * The same loaded drawable is shown in both the cover view and the avatar view.
     */
    @Override
    public final void a(Object resource) {
        Drawable drawable = (Drawable) resource;
        binding.coverView.setImageDrawable(drawable);
        binding.avatarView.setImageDrawable(drawable);
    }

    /**
     * Intentionally empty: the views keep whatever image they already show.
     */
    @Override
    public final void f(Drawable drawable) {
    }
}
