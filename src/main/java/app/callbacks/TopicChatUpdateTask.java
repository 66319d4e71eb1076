/*
 * Applies a chosen place to the selected topic chat in two steps: action 0 re-posts itself as
 * action 1 on the activity's UI thread. Action 1 writes the place name into the activity's
 * selected location, attaches that location to the chat and swaps the chat into the list at the
 * selected position.
 */
package app.callbacks;

import club.bradelix.dianjian.activity.TopicChatListActivity;
import app.model.PoiInfo;
import app.model.TopicChat;

public final class TopicChatUpdateTask implements Runnable {
    public final int action;
    public final TopicChatListActivity activity;
    public final PoiInfo poi;
    public final TopicChat chat;

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                TopicChatListActivity activity0 = activity;
                PoiInfo poi0 = poi;
                TopicChat topicChat = chat;
                activity0.runOnUiThread(new TopicChatUpdateTask(activity0, poi0, topicChat, 1));
                break;
            }
            default: {
                TopicChatListActivity activity1 = activity;
                PoiInfo poi1 = poi;
                TopicChat topicChat2 = chat;
                activity1.selectedLocation.setPoi(poi1.getName());
                // The chat gets the same location object as the activity, not a copy, so later
                // changes to selectedLocation show through on it.
                topicChat2.location = activity1.selectedLocation;
                activity1.chatAdapter.replaceAt(activity1.selectedPosition, topicChat2);
                // Resetting to -1 after the replace keeps a later update from writing into the
                // same row.
                activity1.selectedPosition = -1;
                break;
            }
        }
    }

    public TopicChatUpdateTask(TopicChatListActivity activity, PoiInfo poi, TopicChat chat, int action) {
        this.action = action;
        this.activity = activity;
        this.poi = poi;
        this.chat = chat;
    }
}
