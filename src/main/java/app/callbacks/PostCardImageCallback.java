/*
 * Receives a loaded bitmap from Glide for PostCardActivity and shows it in one of two image views
 * according to fullImageMode. It then starts asynchronous Palette generation, passing the result
 * to a CallbackDispatcher built with code 5 and this target.
 */
package app.callbacks;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import club.bradelix.dianjian.activity.PostCardActivity;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import inputcontent.CallbackDispatcher;
import androidx.palette.graphics.Palette;

public final class PostCardImageCallback extends CustomTarget<Bitmap> {
    public final PostCardActivity activity;

    public PostCardImageCallback(PostCardActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onResourceReady(Bitmap drawable, Transition<? super Bitmap> transition) {
        Bitmap bitmap = (Bitmap) drawable;
        // Exactly one of the two views gets the bitmap and the other is cleared, so switching
        // modes between loads never leaves both views filled.
        if (activity.fullImageMode) {
            activity.imageContainer.setImageBitmap(null);
            activity.imagePreview.setImageBitmap(bitmap);
        } else {
            activity.imageContainer.setImageBitmap(bitmap);
            activity.imagePreview.setImageBitmap(null);
        }

        new Palette.Builder(bitmap).generate(new CallbackDispatcher(5, this));
    }

    /**
     * Leaves both image views as they are when Glide clears the load.
     */
    @Override
    public final void onLoadCleared(Drawable placeholder) { }
}
