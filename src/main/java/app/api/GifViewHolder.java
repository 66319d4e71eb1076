/*
 * Holds a view, a drawable and a callback in Object fields whose real types depend on the
 * constructor used. The load-state methods cast them to a GIF image view, its GIF drawable and a
 * Runnable, while transcode casts them to a bitmap pool and two transcoders. onShow runs the
 * callback if present, onHide stops the animation and hides the view, and onReset restarts it and
 * shows the view.
 */
package app.api;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

import app.ui.LoadStateCallback;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.engine.Resource;
import image.transcode.ResourceTranscoder;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public final class GifViewHolder implements LoadStateCallback, ResourceTranscoder {
	public final Object view, callback;
	public Object gifDrawable;

	public static GifViewHolder instance;

	public GifViewHolder(ChatDbHelper helper) {
		view = helper;
		callback = new AtomicInteger();
	}

	public GifViewHolder(Object view, Object gifDrawable, Object callback) {
		this.view = view;
		this.gifDrawable = gifDrawable;
		this.callback = callback;
	}

	public GifViewHolder(GifImageView gifImageView, Runnable runnable) {
		view = gifImageView;
		callback = runnable;
		// Playback is stopped at once and resumes only when onReset starts it.
		gifDrawable = (GifDrawable) gifImageView.getDrawable();
		((GifDrawable) gifDrawable).stop();
	}

	@Override
	public final void onShow() {
		if ((Runnable) callback != null) {
			((Runnable) callback).run();
		}
	}

	@Override
	public final void onHide() {
		((GifDrawable) gifDrawable).stop();
		((GifImageView) view).setVisibility(View.INVISIBLE);
	}

	@Override
	public final void onReset() {
		((GifDrawable) gifDrawable).start();
		((GifImageView) view).setVisibility(View.VISIBLE);
	}

	@Override
	public final Resource transcode(Resource resource, Options configuration) {
		// A BitmapDrawable's bitmap is wrapped with the pool held in view and passed to the
		// transcoder in gifDrawable. A Glide GIF drawable goes unchanged to the transcoder in
		// callback, and any other drawable gives null.
		Drawable drawable = (Drawable) resource.get();
		if (drawable instanceof BitmapDrawable) {
			return ((ResourceTranscoder) gifDrawable).transcode(BitmapResource.obtain(((BitmapDrawable) drawable).getBitmap(), (BitmapPool) view), configuration);
		}
		if (drawable instanceof com.bumptech.glide.load.resource.gif.GifDrawable) {

			return ((ResourceTranscoder) callback).transcode(resource, configuration);
		}
		return null;
	}
}
