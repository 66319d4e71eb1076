package club.bradelix.dianjian.activity;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import com.bumptech.glide.request.target.CustomTarget;

/**
 * Load target that puts each delivered drawable into one fixed image view.
 */
public final class DrawableTarget extends CustomTarget<Drawable> {

    public final ImageView imageView;

    public DrawableTarget(ImageView iv) {
        super(0);
        imageView = iv;
    }

    // Shows the loaded drawable in the image view
    @Override
    public final void a(Object resource) {
        imageView.setImageDrawable((Drawable) resource);
    }

    /**
     * Leaves the view unchanged.
     */
    @Override
    public final void f(Drawable placeholder) {

    }

}
