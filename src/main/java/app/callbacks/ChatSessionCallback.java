package app.callbacks;

import android.util.Pair;

import app.api.ConfigStore;
import app.im.sync.MessageFactory;
import app.model.Message3;
import app.net.SuccessCallback;
import club.bradelix.dianjian.activity.ChatActivity;

/**
 * Kind 0 receives the (status, sort) pair of a closed customer-service session: it stores the
 * closing message and hands it to kind 1, which shows it on the chat screen.
 */
public final class ChatSessionCallback implements SuccessCallback, Runnable {
    public final ChatActivity.ChatClickListener holder;
    public final long tid;
    public final String name;
    public final int kind;
    public Message3 message;

    public ChatSessionCallback(ChatActivity.ChatClickListener holder, long tid, String name, int kind) {
        this.holder = holder;
        this.tid = tid;
        this.name = name;
        this.kind = kind;
    }

    @Override
    public final void onSuccess(Object result) {
        Pair<Integer, Integer> pair = (Pair<Integer, Integer>) result;
        // The session is over, so nothing is in process any more.
        ConfigStore.setConfigValue("kf_in_process", "");
        ChatSessionCallback show = new ChatSessionCallback(holder, tid, name, 1);
        show.message = MessageFactory.createTeamMessage(pair.first, pair.second, name, tid);
        holder.activity.runOnUiThread(show);
    }

    @Override
    public final void run() {
        ChatActivity activity = holder.activity;
        activity.showChatInfo(null);
        activity.messageAdapter.addMessage(message);
        activity.messageList.scrollToPosition(activity.messageAdapter.getItemCount() - 1);
    }
}
