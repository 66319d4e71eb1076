package club.bradelix.dianjian.activity;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Load target that puts each delivered drawable into one fixed image view.
 */
public final class DrawableTarget extends d2.c_2<Drawable> {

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
