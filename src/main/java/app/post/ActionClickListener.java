/*
 * Routes a click to one of two actions, picked by the constructor that built the listener. Type 0
 * holds a CommentAdapter, a position and a Post, and sends the position and the post's seq to the
 * adapter's item-click callback. Type 1 holds an EmojiToolSpace, a string array and an index; it
 * records the chosen emoji as hot and passes it, in square brackets, to the tool's select
 * listener.
 */
package app.post;

import android.view.View;

import app.api.ConfigStore;
import app.model.Callback;
import app.model.PairConsumer;
import app.model.Post;

import club.bradelix.dianjian.customview.EmojiToolSpace;

public final class ActionClickListener implements View.OnClickListener {
    /** 0：评论项点击；1：表情点击。 */
    public final int type;
    /**
     * Holds a CommentAdapter when type is 0 and an EmojiToolSpace when type is 1; onClick casts it
     * back by type, and tgtTarget is a Post or a String[] to match.
     */
    public final Object tgtOwner;
    public final Object tgtTarget;
    public final int tgtId;

    public ActionClickListener(EmojiToolSpace tgtOwner, String[] tgtTarget, int tgtId) {
        this.type = 1;
        this.tgtOwner = tgtOwner;
        this.tgtTarget = tgtTarget;
        this.tgtId = tgtId;
    }

    public ActionClickListener(CommentAdapter tgtOwner, int tgtId, Post tgtTarget) {
        this.type = 0;
        this.tgtOwner = tgtOwner;
        this.tgtId = tgtId;
        this.tgtTarget = tgtTarget;
    }

    @Override
    public void onClick(View view) {
        switch (this.type) {
            case 0:
                CommentAdapter tgtOwner = (CommentAdapter) this.tgtOwner;
                int tgtId = this.tgtId;
                Post post = (Post) this.tgtTarget;
                PairConsumer<Integer, Integer> pairConsumer = tgtOwner.itemClickCallback;
                if (pairConsumer != null) {
                    pairConsumer.accept(tgtId, post.seq);
                    return;
                }
                return;
            default:
                EmojiToolSpace tgtOwner2 = (EmojiToolSpace) this.tgtOwner;
                String[] tgtTarget = (String[]) this.tgtTarget;
                int tgtId2 = this.tgtId;
                int i = EmojiToolSpace.ZERO;
                tgtOwner2.getClass();
                // The index must lie inside the array; otherwise this throws before the emoji is
                // recorded or delivered.
                String emoji = tgtTarget[tgtId2];
                ConfigStore.addHotEmoji(emoji);
                Callback<String> callback = tgtOwner2.emojiSelectListener;
                if (callback != null) {
                    // For example, the entry "smile" is delivered as "[smile]".
                    callback.accept("[" + emoji + "]");
                    return;
                }
                return;
        }
    }
}
