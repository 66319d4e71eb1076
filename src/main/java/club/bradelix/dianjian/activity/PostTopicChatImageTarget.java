/*
 * Glide target that puts each loaded drawable into the topic chat activity's coverView as it
 * arrives, with no resizing or rounding.
 */
package club.bradelix.dianjian.activity;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

public final class PostTopicChatImageTarget extends CustomTarget<Drawable> {

    public final PostTopicChatActivity owner;

    public PostTopicChatImageTarget(PostTopicChatActivity owner) {
        super();
        this.owner = owner;
    }

    /**
     * Empty, so the cover keeps showing the drawable that was last set.
     */
    @Override
    public void onLoadCleared(Drawable placeholder) {

    }

    /**
     * The resource is cast to Drawable and set on the activity's coverView.
     */
    @Override
    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
        Drawable drawable = (Drawable) resource;
        owner.coverView.setImageDrawable(drawable);
    }
}
