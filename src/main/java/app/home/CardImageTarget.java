package app.home;

import android.graphics.drawable.Drawable;

public final class CardImageTarget extends d2.c_2<Drawable> {
    public final TopicChatFragment.ChatAdapter.CardViewHolder holder;

    public CardImageTarget(TopicChatFragment.ChatAdapter.CardViewHolder holder) {
        super(0);
        this.holder = holder;
    }

    /**
     * Shows the received drawable as the cover image.
     */
    @Override
    public void a(Object resource) {
        //进行显示
        holder.coverImage.setImageDrawable((Drawable) resource);
    }

    /**
     * The argument is ignored and the cover is left unchanged.
     */
    @Override
    public void f(Drawable placeholder) {
    }
}
