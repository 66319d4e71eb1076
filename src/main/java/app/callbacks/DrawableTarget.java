package app.callbacks;

import android.graphics.drawable.Drawable;

import d2.c_2;

/**
 * Puts the loaded drawable on both the activity's cover image and the background view.
 */
public final class DrawableTarget extends c_2<Drawable> {
    public final BlurredCoverTarget holder;

    public DrawableTarget(BlurredCoverTarget owner) {
        this.holder = owner;
    }

    @Override
    public final void a(Drawable drawable) {
        holder.activity.coverImage.setImageDrawable(drawable);
        holder.backgroundView.setImageDrawable(drawable);
    }

    /**
     * Does nothing with the drawable it receives.
     */
    @Override
    public final void f(Drawable drawable) {
    }
}
