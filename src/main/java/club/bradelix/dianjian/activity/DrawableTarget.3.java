package club.bradelix.dianjian.activity;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.CustomTarget;

// 图片加载完成后设置到列表项的封面上
public final class DrawableTarget extends CustomTarget<Drawable> {

    public final TopicChatListActivity.ChatListAdapter.ChatViewHolder holder;

    public DrawableTarget(TopicChatListActivity.ChatListAdapter.ChatViewHolder holder) {
        super(0);
        this.holder = holder;
    }

    // 接收完成后更新 UI
    @Override
    public final void onReady(Object resource) {
        // The resource is expected to be a Drawable.
        Drawable drawable = (Drawable) resource;
        holder.coverImage.setImageDrawable(drawable);
    }

    @Override
    public final void onCleared(Drawable placeholder) {}
}
