/*
 * Handles a loaded avatar drawable in one pass: shows it in the avatar view, derives a
 * progress-ring color from its palette asynchronously, starts a second Glide load that draws it as
 * a darkened square thumbnail, and stores a deferred callback on the avatar view.
 */
package club.bradelix.dianjian.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import app.callbacks.CircleColorCallback;
import app.net.ImageUtils;

import club.bradelix.dianjian.customview.CircleProgressView;
import club.bradelix.dianjian.customview.CircularImageView;
import club.bradelix.dianjian.customview.ImageViewWithCallbacks;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import androidx.palette.graphics.Palette;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import jp.wasabeef.glide.transformations.ColorFilterTransformation;

/**
 * Glide target that shows the loaded avatar, tints the progress ring from the
 * avatar's palette and loads a tinted thumbnail.
 */
public final class VoiceDraftImageTarget extends CustomTarget<Drawable> {

    /**
     * Outer holder; gives access to the activity.
     */
    public final PostVoiceDraftActivity.DraftAdapter host;
    /**
     * Avatar target ImageView.
     */
    public final ImageViewWithCallbacks avatarView;
    /**
     * Progress ring whose color is taken from the avatar's palette.
     */
    public final CircleProgressView progressView;
    /**
     * Target for the tinted avatar thumbnail.
     */
    public final ImageView thumbView;
    /**
     * Progress badge ImageView.
     */
    public final ImageView badgeView;

    public VoiceDraftImageTarget(PostVoiceDraftActivity.DraftAdapter host, ImageViewWithCallbacks avatarView,
            CircleProgressView progressView, CircularImageView thumbView, ImageView badgeView) {
        super();
        this.host = host;
        this.avatarView = avatarView;
        this.progressView = progressView;
        this.thumbView = thumbView;
        this.badgeView = badgeView;
    }

    @Override
    public final void onResourceReady(final Drawable resource, Transition<? super Drawable> transition) {
        Drawable drawable = (Drawable) resource;
        this.avatarView.setImageDrawable(drawable);
        // Palette needs a Bitmap, so the drawable is converted first.
        Bitmap originalBitmap = ImageUtils.drawableToBitmap(drawable, null, null);
        Palette.Builder builder = new Palette.Builder(originalBitmap);
        CircleProgressView pv = this.progressView;

        CircleColorCallback paletteCb = new CircleColorCallback(pv, 0);
        // Generating with a listener works asynchronously, so the ring is colored only after this
        // method returns.
        builder.generate(paletteCb);

        // The thumbnail edge is 26 times the activity's density, truncated. With a density of 3.0
        // this is 78, used for both width and height.
        int thumbSize = (int) (26 * host.activity.density);
        RequestBuilder<Drawable> request = Glide.with(host.activity).load(drawable).override(thumbSize, thumbSize);
        RequestOptions defaults = new RequestOptions();
        // Overlays black at alpha 40 of 255, about 16 percent, darkening the thumbnail.
        defaults = (RequestOptions) defaults.transform(new ColorFilterTransformation(Color.argb(40, 0, 0, 0)));
        request = request.apply(defaults);
        request.into(thumbView);

        // Stores a callback that captures this target, the avatar view and the badge view in the
        // avatar view's pendingDrawCallback field.
        avatarView.pendingDrawCallback = new app.callbacks.IndexedRunnable(this, avatarView, badgeView, 9);
    }

    /**
     * Empty: a cleared request leaves the avatar view's current drawable in place.
     */
    @Override
    public final void onLoadCleared(final Drawable placeholder) {
    }
}
