/*
 * A Glide target that puts each loaded drawable into a ZoomImageView. Clearing the request does
 * nothing, so the view keeps its last image.
 */
package club.bradelix.dianjian.activity;

import android.graphics.drawable.Drawable;

import club.bradelix.dianjian.customview.ZoomImageView;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

public final class DrawableTarget extends CustomTarget<Drawable> {
	public final ZoomImageView imageView;

	public DrawableTarget(ZoomImageView imageView) {
		super();
		this.imageView = imageView;
	}

	@Override
	public final void onLoadCleared(Drawable placeholder) {
	}

	@Override
	public final void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
		imageView.setImageDrawable(resource);
	}
}
