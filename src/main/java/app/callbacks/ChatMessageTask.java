/*
 * Runnable that adds one message to the chat adapter, reached through the click listener's
 * activity field; action 0 first hands a ChatActionTask with code 13 to runOnUiThread, and any
 * other action finishes the activity after adding.
 */
package app.callbacks;

import app.model.Message3;
import club.bradelix.dianjian.activity.ChatActivity;

/**
 * 聊天消息处理任务
 */
public final class ChatMessageTask implements Runnable {

    public final int action;

    public final ChatActivity.ChatClickListener activity;

    public final Message3 message;

    public ChatMessageTask(ChatActivity.ChatClickListener activity, Message3 message, int i) {
        this.action = i;
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                // When already on the UI thread, runOnUiThread runs the task at once, before the
                // message is added.
                activity.activity.runOnUiThread(new ChatActionTask(activity, 13));
                activity.activity.messageAdapter.addMessage(message);
                break;
            default:
                activity.activity.messageAdapter.addMessage(message);
                activity.activity.finish();
                break;
        }
    }

}
