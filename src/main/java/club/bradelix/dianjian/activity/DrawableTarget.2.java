/*
 * Glide target that puts a loaded drawable into one image view: Glide calls onResourceReady, which
 * forwards to onReady to set it, while onLoadCleared forwards to onCleared.
 */
package club.bradelix.dianjian.activity;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

public final class DrawableTarget extends CustomTarget<Drawable> {

    public final ImageView imageView;

    public DrawableTarget(ImageView iv) {
        super();
        imageView = iv;
    }

    // Shows the loaded drawable in the image view
    public final void onReady(Object resource) {
        imageView.setImageDrawable((Drawable) resource);
    }

    /**
     * Empty body, so a cleared load leaves the last drawable showing in the view.
     */
    public final void onCleared(Drawable placeholder) {

    }

    @Override
    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
        onReady(resource);
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {
        onCleared(placeholder);
    }

}
