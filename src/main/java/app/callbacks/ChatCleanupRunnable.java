package app.callbacks;

import app.model.TopicChat;

import club.bradelix.dianjian.activity.TopicChatListActivity;

public final class ChatCleanupRunnable implements Runnable {
    public final TopicChatListActivity.TopicChatItemListener listener;
    public final TopicChat chat;
    public final int position;
    public final int method;

    @Override
    public final void run() {
        // Method 0 only moves the work to the UI thread, where method 1 runs.
        switch (method) {
            case 0:
                listener.holder.viewHolder.adapter.activity.runOnUiThread(new ChatCleanupRunnable(position, 1, listener, chat));
                break;
            default:
                // This only fails fast when the listener is null.
                listener.getClass();
                chat.location = null;
                // The row is removed at the position captured when this runnable was created.
                listener.holder.viewHolder.adapter.removeAt(position);

        }

    }

    public ChatCleanupRunnable(int position, int method, TopicChatListActivity.TopicChatItemListener listener, TopicChat chat) {
        this.method = method;
        this.listener = listener;
        this.chat = chat;
        this.position = position;
    }
}
