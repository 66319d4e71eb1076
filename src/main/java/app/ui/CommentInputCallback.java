package app.ui;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.customview.CommentInputLayer;

import app.model.Callback;

/**
 * Kind 0 is the emoji panel's callback and takes a Boolean: true shows the keyboard icon on the
 * emoji button, false the emoji icon. Kind 1 is a show listener and takes the Integer id of the
 * panel being switched to; id 0 (all collapsed) takes the focus off the input.
 */
public final class CommentInputCallback implements Callback {
    public final CommentInputLayer layer;
    public final int kind;

    public CommentInputCallback(CommentInputLayer layer, int kind) {
        this.layer = layer;
        this.kind = kind;
    }

    @Override
    public final void accept(Object value) {
        switch (kind) {
            case 0:
                if ((Boolean) value) {
                    layer.emojiButton.setImageDrawable(layer.getResources().getDrawable(R.drawable.input_method_keyboard));
                } else {
                    layer.emojiButton.setImageDrawable(layer.getResources().getDrawable(R.drawable.ic_tool_emoji));
                }
                break;
            default:
                if ((Integer) value == 0) {
                    layer.inputEt.clearFocus();
                }
                break;
        }
    }
}
