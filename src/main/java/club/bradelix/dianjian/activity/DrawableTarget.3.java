/*
 * Receives a Glide image load as a Drawable and shows it on one chat card's cover view. Glide
 * calls onResourceReady, which hands the drawable to onReady; a cleared load goes through
 * onLoadCleared to onCleared.
 */
package club.bradelix.dianjian.activity;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

// 图片加载完成后设置到列表项的封面上
public final class DrawableTarget extends CustomTarget<Drawable> {

    /**
     * The card whose cover receives the image; it is fixed when the target is built, so a target
     * serves exactly one holder.
     */
    public final TopicChatListActivity.ChatListAdapter.ChatViewHolder holder;

    public DrawableTarget(TopicChatListActivity.ChatListAdapter.ChatViewHolder holder) {
        super();
        this.holder = holder;
    }

    @Override
    public final void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
        onReady(resource);
    }

    @Override
    public final void onLoadCleared(Drawable placeholder) {
        onCleared(placeholder);
    }

    // 接收完成后更新 UI
    public final void onReady(Object resource) {
        Drawable drawable = (Drawable) resource;
        holder.coverImage.setImageDrawable(drawable);
    }

    /**
     * Does nothing, so the cover keeps whatever drawable it last showed when Glide clears the
     * load.
     */
    public final void onCleared(Drawable placeholder) {}
}
