/*
 * Runnable holding one of two deferred actions, picked by which constructor built it; the fields
 * arg, extra, position, code and target carry different types for each action and are cast back in
 * run. Action 0 opens the comment input for a clicked notice item, wiring two PostResultConsumer
 * instances and an InputHeightTask. Action 1 updates a chat image holder's state only if the
 * holder still shows the same message.
 */
package app.callbacks;

import android.view.View;

import app.model.Message3;
import app.post.ChatAdapter;
import club.bradelix.dianjian.activity.PostNoticeListActivity;

import org.json.JSONObject;

/**
 * 延迟执行任务
 */
public final class DeferredCallTask implements Runnable {
    /**
     * Set only by the constructors: 0 for the notice-list form, 1 for the chat-image form; run
     * treats any value other than 0 as the chat-image form.
     */
    public final int action;
    public final Object arg;
    public final Object extra;
    public final int position;
    public final int code;
    public final Object target;

    public DeferredCallTask(PostNoticeListActivity.NoticeAdapter.BaseNoticeViewHolder.NoticeItemClickListener listener,
                            String text, int position, JSONObject json, int code) {
        this.action = 0;
        this.target = listener;
        this.arg = text;
        this.position = position;
        this.extra = json;
        this.code = code;
    }

    public DeferredCallTask(ChatAdapter chatAdapter, Message3 message, ChatAdapter.ImageHolder imageHolder,
                            int position, int code) {
        this.action = 1;
        this.target = chatAdapter;
        this.arg = message;
        this.extra = imageHolder;
        this.position = position;
        this.code = code;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                PostNoticeListActivity.NoticeAdapter.BaseNoticeViewHolder.NoticeItemClickListener listener =
                        (PostNoticeListActivity.NoticeAdapter.BaseNoticeViewHolder.NoticeItemClickListener) this.target;
                String text = (String) this.arg;
                JSONObject json = (JSONObject) this.extra;
                // The item's parent view is captured here and shared by the second consumer and
                // the height task.
                View parent = (View) listener.holder.itemView.getParent();
                // position goes to the first consumer and code to the second consumer and the
                // height task.
                listener.holder.adapter.activity.showCommentInput("\u8bc4\u8bba", text,
                        new PostResultConsumer(this.position, 2, listener, json),
                        new PostResultConsumer(this.code, 3, listener, parent),
                        new InputHeightTask(listener, this.code, parent, 0));
                break;
            }
            default: {
                ChatAdapter chatAdapter = (ChatAdapter) this.target;
                Message3 message = (Message3) this.arg;
                ChatAdapter.ImageHolder imageHolder = (ChatAdapter.ImageHolder) this.extra;
                int i = this.position;
                int i2 = this.code;
                // The holder's container tag carries a message id; state -2 is applied only when
                // it matches this task's message, so a holder now bound to another message is left
                // alone.
                Long tag = (Long) imageHolder.imageContainer.getTag();
                if (message.id == tag) {
                    chatAdapter.updateImageState(imageHolder, -2, i, i2);
                }
                break;
            }
        }

    }
}
