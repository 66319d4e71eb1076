/*
 * Text watcher that switches the emoji panel's delete icon between the burst and normal images as
 * the input goes from empty to non-empty and back.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.customview.EmojiToolSpace;

/**
 * 当刚开始输入时改变样式
 */
public final class EmojiTextWatcher implements TextWatcher {

    public final InputPanelManager manger;

    public EmojiTextWatcher(InputPanelManager manger) {
        this.manger = manger;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        EmojiToolSpace emojiToolSpace = manger.emojiSpace;
        boolean newENSpan = s.length() > 0;
        // The expanded flag records which image is shown, so the drawable changes only on a
        // transition: typing 'a' into an empty field swaps to burst, further keys change nothing,
        // and deleting back to empty restores normal.
        if (newENSpan && !emojiToolSpace.expanded) {
            emojiToolSpace.expanded = true;
            emojiToolSpace.delIcon.setImageDrawable(
                    emojiToolSpace.getResources().getDrawable(R.mipmap.facial_tool_del_burst));
        } else if (!newENSpan) {
            if (emojiToolSpace.expanded) {
                emojiToolSpace.expanded = false;
                emojiToolSpace.delIcon.setImageDrawable(
                        emojiToolSpace.getResources().getDrawable(R.mipmap.facial_tool_del_normal));
            }
        }
    }
}
