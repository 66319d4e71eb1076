/*
 * Glide target that puts a loaded avatar drawable into the blurBackground view of a draft row's
 * view holder.
 */
package club.bradelix.dianjian.activity;

import android.graphics.drawable.Drawable;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * Glide target for avatar download in TopicChatDraftActivity.
 * Sets the resource into the holder's image view.
 */
public final class TopicChatAvatarTarget extends CustomTarget<Drawable> {

    /**
     * Row whose blurBackground receives the image.
     */
    public final TopicChatDraftActivity.DraftAdapter.DraftViewHolder holder;

    public TopicChatAvatarTarget(TopicChatDraftActivity.DraftAdapter.DraftViewHolder holder) {
        super();
        this.holder = holder;
    }

    @Override
    public final void onResourceReady(final Drawable resource, Transition<? super Drawable> transition) {
        Drawable drawable = (Drawable) resource;
        holder.blurBackground.setImageDrawable(drawable);
    }

    /**
     * Empty body: when Glide clears the request, the view keeps showing the last drawable rather
     * than reverting to the placeholder.
     */
    @Override
    public final void onLoadCleared(final Drawable placeholder) {
    }
}
