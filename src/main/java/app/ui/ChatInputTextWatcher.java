package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

import club.bradelix.dianjian.customview.ChatInputLayer;

/**
 * Shows the send button while the input holds text and the attach icon while it is empty.
 */
public final class ChatInputTextWatcher implements TextWatcher {
    public final ChatInputLayer layer;

    public ChatInputTextWatcher(ChatInputLayer layer) {
        this.layer = layer;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        ChatInputLayer.setOverlayHidden(layer, s.length() > 0);
    }
}
