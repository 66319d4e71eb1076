/*
 * Callback that switches a ChatInputLayer icon between a keyboard image and the icon's own image,
 * based on the Boolean it receives. Mode 0 drives the attach icon. Any other mode drives the voice
 * icon and, on false, also resets the voice recorder.
 */
package app.ui;

import app.model.Callback;
import club.bradelix.dianjian.R;
import club.bradelix.dianjian.customview.ChatInputLayer;

public final class ChatInputConsumer implements Callback {
    public final ChatInputLayer layer;
    public final int mode;

    public ChatInputConsumer(ChatInputLayer chatInputLayer, int i) {
        mode = i;
        layer = chatInputLayer;
    }

    /**
     * The argument must be a Boolean: any other type fails the cast, and null fails when unboxed.
     */
    @Override
    public final void accept(Object t) {
        if(mode != 0) {
            ChatInputLayer inputLayer = layer;
            Boolean boolean1 = (Boolean)t;
            if(boolean1.booleanValue()) {
                inputLayer.voiceIcon.setImageDrawable(
                    inputLayer.getResources().getDrawable(R.drawable.input_method_keyboard));
                return;
            } else {
                inputLayer.voiceIcon.setImageDrawable(
                    inputLayer.getResources().getDrawable(R.drawable.input_method_voice));
                // When the voice icon goes back to its own image, the recorder is also reset with
                // true.
                inputLayer.voiceRecorder.reset(true);
                return;
            }
        }
        ChatInputLayer inputLayer = layer;
        Boolean boolean2 = (Boolean)t;
        if(boolean2.booleanValue()) {
            inputLayer.attachIcon.setImageDrawable(
                inputLayer.getResources().getDrawable(R.drawable.input_method_keyboard));
            return;
        } else {
            inputLayer.attachIcon.setImageDrawable(
                inputLayer.getResources().getDrawable(R.drawable.input_method_attach));
            return;
        }
    }
}
