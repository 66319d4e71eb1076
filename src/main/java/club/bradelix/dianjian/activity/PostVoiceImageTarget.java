/*
 * Glide target for the post-voice screen. It turns each loaded drawable into a bitmap of the width
 * and height given at construction, rounded by ImageUtils.roundedBitmap, and shows it in the
 * activity's addCoverView. The rounding value is the activity density times 10, truncated to int.
 * For example, at density 2.0 with 300 by 200, the call gets 300, 200 and 20.
 */
package club.bradelix.dianjian.activity;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import app.net.ImageUtils;

public final class PostVoiceImageTarget extends CustomTarget<Drawable> {

    public final PostVoiceActivity owner;
    public final int width;
    public final int height;

    public PostVoiceImageTarget(PostVoiceActivity owner, int width, int height) {
        super();
        this.owner = owner;
        this.width = width;
        this.height = height;
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {}

    @Override
    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
        Drawable drawable = (Drawable) resource;
        PostVoiceActivity activity = owner;
        activity.addCoverView.setImageBitmap(ImageUtils.roundedBitmap(width, height, (int) (activity.density * 10.0F), drawable));
    }
}
