/*
 * Turns a tap in a notice's action sheet into a pending reply: the notice type and its JSON decide
 * whether the reply targets a comment or the post, and the resulting ReplyPostCallback is stored
 * on the activity.
 */
package app.callbacks;

import app.ui.ActionSheetDialog;
import club.bradelix.dianjian.activity.PostNoticeListActivity;

import org.json.JSONObject;

public final class CommentTypeCallback implements ActionSheetDialog.OnSheetItemClickListener {
    public final PostNoticeListActivity.NoticeAdapter.BaseNoticeViewHolder.NoticeItemClickListener holder;
    public final JSONObject json;
    public final int requestId;
    public final int type;


    @Override
    public final void onItemClick(int position) {
        String hint;
        int commentType;
        // Type 2 always replies to a comment, type 4 does so only when the JSON has a cmt key, and
        // every other type comments on the post; comment type 1 goes with the reply hint and 2
        // with the post hint.
        if (this.type == 2) {
            commentType = 1;
            hint = "回复评论";
        } else if (this.type == 4) {
            if (this.json.has("cmt")) {
                commentType = 1;
                hint = "回复评论";
            } else {
                commentType = 2;
                hint = "评论动态";
            }
        } else {
            commentType = 2;
            hint = "评论动态";
        }
        // The callback is only stored here, replacing any earlier one; the tapped position is not
        // used.
        this.holder.viewHolder.adapter.activity.pendingFocusCallback
                = new ReplyPostCallback(this.holder, hint, commentType, this.json, this.requestId);
    }


    public CommentTypeCallback(int type, int requestId,
                               PostNoticeListActivity.NoticeAdapter.BaseNoticeViewHolder.NoticeItemClickListener holder,
                               JSONObject json) {
        this.holder = holder;
        this.type = type;
        this.json = json;
        this.requestId = requestId;
    }
}
