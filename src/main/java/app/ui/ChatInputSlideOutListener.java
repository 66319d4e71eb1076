package app.ui;

import android.animation.Animator;
import android.view.View;
import android.view.ViewGroup;

import club.bradelix.dianjian.customview.ChatInputLayer;

/**
 * Ends a slide out: the send button goes and the attach icon comes back in its place.
 */
public final class ChatInputSlideOutListener extends AnimatorEndAdapter {
    public final ChatInputLayer layer;
    public final ViewGroup.MarginLayoutParams params;

    public ChatInputSlideOutListener(ChatInputLayer layer, ViewGroup.MarginLayoutParams params) {
        this.layer = layer;
        this.params = params;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        params.width = 0;
        layer.sendButton.setLayoutParams(params);
        layer.sendButton.setVisibility(View.GONE);
        layer.attachIcon.setVisibility(View.VISIBLE);
    }
}
