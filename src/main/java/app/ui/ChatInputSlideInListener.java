package app.ui;

import android.animation.Animator;
import android.view.ViewGroup;

import club.bradelix.dianjian.customview.ChatInputLayer;

/**
 * Ends a slide in with the send button at its full 55 dp width, also after a cancel.
 */
public final class ChatInputSlideInListener extends AnimatorEndAdapter {
    public final ChatInputLayer layer;
    public final ViewGroup.MarginLayoutParams params;

    public ChatInputSlideInListener(ChatInputLayer layer, ViewGroup.MarginLayoutParams params) {
        this.layer = layer;
        this.params = params;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        params.width = (int) (55 * layer.density);
        layer.sendButton.setLayoutParams(params);
    }
}
