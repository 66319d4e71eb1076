/*
 * Receives one loaded cover drawable from Glide and feeds it into two more Glide loads on the
 * activity. One load is center-cropped with rounded corners and goes to a DrawableImageTarget. The
 * other is blurred and darkened and goes to a DrawableTarget. Both targets are built with this
 * object, so they work from the views and density held here.
 */
package app.callbacks;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import jp.wasabeef.glide.transformations.BlurTransformation;
import jp.wasabeef.glide.transformations.ColorFilterTransformation;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import club.bradelix.dianjian.activity.TopicDetailActivity;

public final class BlurredCoverTarget extends CustomTarget<Drawable> {

    public final TopicDetailActivity activity;

    public final ImageView backgroundView;

    public final ImageView coverView;

    public final ImageView avatarView;

    /**
     * Screen density multiplier that turns the 4-unit corner radius into pixels. With density 2.75
     * the radius is (int) 11.0 = 11 px, and any fraction is truncated.
     */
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
    public final void onResourceReady(Drawable result, Transition<? super Drawable> transition) {
        Drawable resource = (Drawable) result;
        Glide.with(activity).load(resource)
                .apply(new RequestOptions().transform(new CenterCrop(),
                        new RoundedCorners((int) (density * 4))))
                .into(new DrawableImageTarget(this));
        // The second load of the same drawable applies a blur with arguments 25 and 3. It then
        // lays the ARGB filter 0x50000000 over the blur, which is black at alpha 0x50 (80 of 255).
        Glide.with(activity).load(resource)
                .apply(new RequestOptions().transform(
                        new BlurTransformation(25, 3),
                        new ColorFilterTransformation(0x50000000)))
                .into(new DrawableTarget(this));
    }
}
