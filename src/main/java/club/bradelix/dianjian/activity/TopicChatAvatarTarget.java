package club.bradelix.dianjian.activity;

import android.graphics.drawable.Drawable;

/**
 * Glide target for avatar download in TopicChatDraftActivity.
 * Sets the resource into the holder's image view.
 */
public final class TopicChatAvatarTarget extends d2.c_2<Drawable> {

    public final TopicChatDraftActivity.DraftAdapter.TopicChatDraftHolder holder;

    public TopicChatAvatarTarget(TopicChatDraftActivity.DraftAdapter.TopicChatDraftHolder holder) {
        super(0);
        this.holder = holder;
    }

    @Override
    public final void a(final Object resource) {
        // The cast throws ClassCastException if a non-Drawable resource reaches this target.
        Drawable drawable = (Drawable) resource;
        // The avatar is shown in the holder's blurBackground view, not in a separate avatar view.
        holder.blurBackground.setImageDrawable(drawable);
    }

    @Override
    public final void f(final Drawable placeholder) {
    }
}
