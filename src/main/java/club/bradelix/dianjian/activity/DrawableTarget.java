package club.bradelix.dianjian.activity;

import android.graphics.drawable.Drawable;

import club.bradelix.dianjian.customview.ZoomImageView;
import com.bumptech.glide.request.target.CustomTarget;

/**
 * Shows each loaded drawable in the zoom view. Placeholder callbacks leave the view unchanged.
 */
public final class DrawableTarget extends CustomTarget<Drawable> {
	public final ZoomImageView imageView;

	public DrawableTarget(ZoomImageView imageView) {
		super(0);
		this.imageView = imageView;
	}

	@Override
	public final void f(Drawable placeholder) {
	}

	@Override
	public final void a(Drawable resource) {
		imageView.setImageDrawable(resource);
	}
}
