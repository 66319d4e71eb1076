/*
 * Runnable for notice list items whose kind selects the action. Kind 0 clears the action frame's
 * background, and kind 1 tints it. Any other kind empties the activity's comment input layer and
 * switches its soft keyboard panel to 0.
 */
package app.callbacks;

import android.graphics.Color;

import club.bradelix.dianjian.activity.PostNoticeListActivity;
import club.bradelix.dianjian.customview.CommentInputLayer;

/** Notice item UI updates: action frame highlight and comment input reset -- */
public final class CommentInputTask implements Runnable {

    public final int kind;
    public final PostNoticeListActivity.NoticeAdapter.BaseNoticeViewHolder.NoticeItemClickListener owner;

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                owner.holder.actionFrame.setBackgroundColor(0);
                break;
            case 1:
                // Black at alpha 30 of 255 is about 12% opacity, which gives a light shade; kind 0
                // removes it by setting color 0, which is fully transparent.
                owner.holder.actionFrame.setBackgroundColor(Color.argb(30, 0, 0, 0));
                break;
            default:
                CommentInputLayer inputLayer = owner.holder.adapter.activity.commentInput.commentInput;
                inputLayer.clearInput();
                inputLayer.getSoftKeyboardController().switchPanel(0);
                break;
        }
    }

    public CommentInputTask(PostNoticeListActivity.NoticeAdapter.BaseNoticeViewHolder.NoticeItemClickListener owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

}
