package app.post;

import android.util.Pair;

import org.json.JSONObject;

import app.model.Post;
import app.net.FailureCallback;
import app.net.HttpRequest;
import app.net.SuccessCallback;
import app.ui.ActionSheetDialog;

/**
 * Callbacks for one comment row, made with the row's listener, its comment and a number. As the
 * like request's success handler the number is the like count from before the tap, and the server's
 * result (+1 or -1 in the pair's second value) settles the liked flag and the count. As its failure
 * handler the number is the row position, and the tap's change is undone. As the "删除" sheet item
 * it asks for confirmation and then deletes the comment, dropping the row once the server agrees.
 */
public final class CommentItemCallback implements SuccessCallback, FailureCallback, ActionSheetDialog.OnSheetItemClickListener, Runnable {
    public final CommentAdapter.CommentHolder.ActionClickListener listener;
    public final Post comment;
    public final int number;

    public CommentItemCallback(CommentAdapter.CommentHolder.ActionClickListener listener, Post comment, int number) {
        this.listener = listener;
        this.comment = comment;
        this.number = number;
    }

    @Override
    public final void onSuccess(Object result) {
        int liked = (Integer) ((Pair) result).second;
        comment.shareCount = liked == 1 ? 1 : 0;
        // Floored at zero: 0 + (-1) gives 0.
        comment.likeCount = Math.max(number + liked, 0);
        listener.adapter.activity.runOnUiThread(this);
    }

    @Override
    public final void onFailure(Exception e) {
        if (comment.shareCount == 1) {
            comment.shareCount = 0;
            comment.likeCount = comment.likeCount - 1;
        } else {
            comment.shareCount = 1;
            comment.likeCount = comment.likeCount + 1;
        }
        listener.adapter.activity.runOnUiThread(this);
    }

    /**
     * Redraws the comment's row, if it is still in the list.
     */
    @Override
    public final void run() {
        CommentAdapter adapter = listener.adapter;
        int index = adapter.indexOf(comment);
        if (index >= 0) {
            adapter.notifyItemChanged(index);
        }
    }

    @Override
    public final void onItemClick(int which) {
        final CommentAdapter adapter = listener.adapter;
        adapter.activity.showLoadingDialog("确定删除？", new Runnable() {
            @Override
            public void run() {
                adapter.activity.showLoading();
                HttpRequest request = new HttpRequest("https://api.service.example/comment/del");
                request.method = "POST";
                request.addParam("pid", String.valueOf(adapter.contentId));
                request.addParam("cid", String.valueOf(comment.id));
                request.jsonCallback = new SuccessCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        adapter.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.removeItem(comment);
                            }
                        });
                    }
                };
                request.onFinally = new ClickTask(listener, 1);
                request.start();
            }
        }, true);
    }
}
