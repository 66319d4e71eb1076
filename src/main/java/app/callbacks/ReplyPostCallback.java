/*
 * Runs the reply flow for a notice item after an asynchronous step reports back. The stored
 * content, position, JSON and reply target are handed to a DeferredCallTask. That task is posted
 * to the adapter's RecyclerView, so it runs later on the UI thread.
 */
package app.callbacks;

import app.model.Callback;

import club.bradelix.dianjian.activity.PostNoticeListActivity;

import lombok.RequiredArgsConstructor;

import org.json.JSONObject;

public final class ReplyPostCallback implements Callback {
    public final PostNoticeListActivity.NoticeAdapter.BaseNoticeViewHolder.NoticeItemClickListener holder;
    public final String content;
    public final int position;
    public final JSONObject json;
    public final int replyTo;

    public ReplyPostCallback(PostNoticeListActivity.NoticeAdapter.BaseNoticeViewHolder.NoticeItemClickListener holder, String content, int position, JSONObject json, int replyTo) {
        this.holder = holder;
        this.content = content;
        this.position = position;
        this.json = json;
        this.replyTo = replyTo;
    }

    @Override
    public final void accept(Object value) {
        // The cast requires a Boolean or null, or it throws. The value itself does not change what
        // is posted.
        Boolean admired = (Boolean) value;

        holder.viewHolder.adapter.recyclerView.post(new DeferredCallTask(holder, content, position, json, replyTo));
    }
}
