package app.ui;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import club.bradelix.dianjian.customview.ChatInputLayer;

/**
 * Drives the send button's width while it slides in (mode 0) or out (mode 1). Sliding in also
 * makes it visible again after a slide out hid it. The animator must yield Integer values.
 */
public final class ChatInputWidthListener implements ValueAnimator.AnimatorUpdateListener {
    public final ChatInputLayer layer;
    public final ViewGroup.MarginLayoutParams params;
    public final int mode;

    public ChatInputWidthListener(ChatInputLayer layer, ViewGroup.MarginLayoutParams params, int mode) {
        this.layer = layer;
        this.params = params;
        this.mode = mode;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        if (mode == 0) {
            layer.sendButton.setVisibility(View.VISIBLE);
        }
        params.width = (Integer) animation.getAnimatedValue();
        layer.sendButton.setLayoutParams(params);
    }
}
