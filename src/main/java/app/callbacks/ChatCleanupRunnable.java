/*
 * Runs in one of two modes picked by method. Mode 0 posts a copy of itself in mode 1, with the
 * same position, listener and chat, onto the activity's UI thread. Mode 1 clears the chat's
 * location and redraws that row.
 */
package app.callbacks;

import app.model.TopicChat;

import club.bradelix.dianjian.activity.TopicChatListActivity;

public final class ChatCleanupRunnable implements Runnable {
    public final club.bradelix.dianjian.activity.TopicChatActionListener listener;
    public final TopicChat chat;
    public final int position;
    public final int method;

    @Override
    public final void run() {
        switch (method) {
            case 0:
                // The copy is built with mode 1, so on the UI thread it takes the default branch
                // instead of posting again.
                listener.clickListener.holder.adapter.activity.runOnUiThread(new ChatCleanupRunnable(position, 1, listener, chat));
                break;
            default:
                listener.getClass();
                chat.location = null;
                // The row at the position captured when this runnable was created is redrawn.
                listener.clickListener.holder.adapter.notifyItemChanged(position);

        }

    }

    public ChatCleanupRunnable(int position, int method, club.bradelix.dianjian.activity.TopicChatActionListener listener, TopicChat chat) {
        this.method = method;
        this.listener = listener;
        this.chat = chat;
        this.position = position;
    }
}
