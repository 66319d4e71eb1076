/*
 * Glide target that shows a loaded drawable in the cover image of the card holder given at
 * construction. When the load is cleared it does nothing, so the last image stays on the card.
 */
package app.home;

import android.graphics.drawable.Drawable;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

public final class CardImageTarget extends CustomTarget<Drawable> {
    public final TopicChatFragment.ChatAdapter.CardViewHolder holder;

    public CardImageTarget(TopicChatFragment.ChatAdapter.CardViewHolder holder) {
        super();
        this.holder = holder;
    }

    @Override
    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
        //进行显示
        holder.coverImage.setImageDrawable((Drawable) resource);
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {
    }
}
