package app.callbacks;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import app.effects.BlurTransform;
import app.effects.ColorOverlayTransform;
import app.imageoptions.DefaultOptions;
import app.imagetarget.ResourceTarget;
import app.transform.CropTransform;
import app.transform.RoundedCornerTransform;
import club.bradelix.dianjian.activity.TopicDetailActivity;

/**
 * When the source drawable is ready, loads it twice: once cropped with rounded corners, and once
 * blurred and darkened. onLoadCleared holds nothing to release.
 */
public final class BlurredCoverTarget extends ResourceTarget<Drawable> {

    public final TopicDetailActivity activity;

    public final ImageView backgroundView;

    public final ImageView coverView;

    public final ImageView avatarView;

    public final float density;

    public BlurredCoverTarget(TopicDetailActivity activity, float density,
                              ImageView backgroundView, ImageView coverView, ImageView avatarView) {
        this.activity = activity;
        this.density = density;
        this.backgroundView = backgroundView;
        this.coverView = coverView;
        this.avatarView = avatarView;
    }

    @Override
    public final void onLoadCleared(Drawable placeholder) {

    }

    @Override
    public final void onResourceReady(Object result) {
        Drawable resource = (Drawable) result;
        Glide.with(activity).o(resource)
                .s(new DefaultOptions().transform(new CropTransform(),
                        new RoundedCornerTransform((int) (density * 4))))
                .v(new DrawableImageTarget(this));
        Glide.with(activity).o(resource)
                .s(new DefaultOptions().transform(
                        new BlurTransform(25, 3),
                        new ColorOverlayTransform(0x50000000)))
                .v(new DrawableTarget(this));
    }
}
