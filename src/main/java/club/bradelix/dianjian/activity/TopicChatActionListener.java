package club.bradelix.dianjian.activity;

import app.listener.BaseClickListener;

/**
 * The menu button of a card in TopicChatListActivity. Its sheet opens or closes the monologue,
 * ends its chats, updates or removes its location, or deletes it; the sheet's callbacks reach the
 * card, its adapter and the screen through clickListener.
 */
public abstract class TopicChatActionListener extends BaseClickListener {
    public final TopicChatListActivity.ChatListAdapter.ChatViewHolder.ItemClickListener clickListener;

    public TopicChatActionListener(TopicChatListActivity.ChatListAdapter.ChatViewHolder.ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
