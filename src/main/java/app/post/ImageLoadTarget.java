/*
 * Glide target that sends an arrived drawable to several views. It converts the drawable to a
 * bitmap and runs an asynchronous Palette pass whose result CircleColorCallback applies to the
 * progress circle. It loads a small, darkened copy into the avatar view and shows the full
 * drawable in the main image view. Last, it attaches an IndexedRunnable that holds the blur view
 * to that view's pendingDrawCallback. Clearing does nothing, so the views keep the last image.
 */
package app.post;

import android.graphics.Bitmap;
import com.bumptech.glide.RequestBuilder;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import app.callbacks.CircleColorCallback;
import app.net.ImageUtils;

import club.bradelix.dianjian.customview.CircleProgressView;
import club.bradelix.dianjian.customview.CircularImageView;
import club.bradelix.dianjian.customview.ImageViewWithCallbacks;
import androidx.palette.graphics.Palette;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import jp.wasabeef.glide.transformations.ColorFilterTransformation;

/**
 * 图片加载目标：图片就绪后处理进度圈、加载小图，并注册绘制回调。
 */
public final class ImageLoadTarget extends CustomTarget<Drawable> {
    public final SquareFeedAdapter tgtOwner;
    public final CircleProgressView progressView;
    public final ImageView avatarView;
    public final ImageViewWithCallbacks imageView;
    public final ImageView blurView;

    public ImageLoadTarget(SquareFeedAdapter tgtOwner, CircleProgressView progressView, CircularImageView avatarView, ImageViewWithCallbacks imageView, ImageView blurView) {
        super();
        this.tgtOwner = tgtOwner;
        this.progressView = progressView;
        this.avatarView = avatarView;
        this.imageView = imageView;
        this.blurView = blurView;
    }

    @Override
    public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
        Drawable d = (Drawable) drawable;
        Bitmap bitmap = ImageUtils.drawableToBitmap(d, null, null);
        new Palette.Builder(bitmap)
                .generate(new CircleColorCallback(this.progressView, 1));

        // The copy is a square of 26 density-scaled units; at density 3.0 that is (int)(3.0 * 26)
        // = 78 pixels per side.
        int size = (int) (tgtOwner.density * 26);
        ((RequestBuilder) Glide.with(tgtOwner.activity).load(d)
                .override(size, size))
                .apply(new RequestOptions().transform(new ColorFilterTransformation(Color.argb(0x28, 0, 0, 0))))
                .into(this.avatarView);

        // The main view gets the drawable before the draw callback is attached, so the callback
        // belongs to a view that already shows this image.
        this.imageView.setImageDrawable(d);
        final ImageViewWithCallbacks imageView = this.imageView;
        final ImageView blurView = this.blurView;
        // 图片绘制完成后的回调
        imageView.pendingDrawCallback = new app.callbacks.IndexedRunnable(this, imageView, blurView, 16);
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {
    }
}
