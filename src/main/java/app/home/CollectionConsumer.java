/*
 * Receives a list of loaded chat items for the topic chat fragment. It shows an empty-list notice
 * when the list is empty and the notice was requested. It then hands the list and the reload flag
 * to a UI-thread task.
 */
package app.home;

import java.util.LinkedList;

import app.callbacks.UiUpdateTask;
import app.net.SuccessCallback;

public final class CollectionConsumer implements SuccessCallback {
    public final TopicChatFragment host;
    public final boolean showEmptyHint;
    public final boolean forceReload;

    @Override
    public final void onSuccess(Object responseCollection) {
        // The result must be a LinkedList; any other type fails here with a ClassCastException.
        final LinkedList linkedList = (LinkedList) responseCollection;
        if (linkedList.isEmpty() && showEmptyHint) {
            TopicChatFragment topicChatFragment = host;
            topicChatFragment.activity.showNotice("没有了哦~", 1);
        }
        // An empty list is still passed on, so the UI task runs even when nothing came back.
        final TopicChatFragment parentFragment = host;
        parentFragment.activity.runOnUiThread(new UiUpdateTask(parentFragment, forceReload, linkedList, 3));
    }

    public CollectionConsumer(TopicChatFragment topicChatFragment, boolean showEmptyHint, boolean forceReload) {
        this.host = topicChatFragment;
        this.showEmptyHint = showEmptyHint;
        this.forceReload = forceReload;
    }
}
