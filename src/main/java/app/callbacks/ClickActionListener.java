/*
 * Handles clicks for several unrelated screens in one listener, where kind decides how the untyped
 * first and second values are read. Kind 0 removes a selected topic, kind 1 opens a card's web
 * page, kind 2 sends the chat input as a text message, and any other kind runs a popup item's
 * action and then closes the popup. The casts in onClick depend on kind, so constructing a
 * listener with a mismatched pair throws ClassCastException on click.
 */
package app.callbacks;

import android.util.Pair;
import android.view.View;
import android.widget.PopupWindow;

import app.api.NavigationHelper;
import app.model.Message3;
import app.model.Topic;
import app.net.AppUtils;
import app.post.ChatAdapter;
import app.ui.ActionPopupWindow;
import club.bradelix.dianjian.activity.BaseActivity;
import club.bradelix.dianjian.activity.ChatActivity;
import club.bradelix.dianjian.activity.SelectTopicActivity;
import club.bradelix.dianjian.customview.ChatInputLayer;
import crash.report.UrlUtils;
import app.im.sync.MessageQueue;
import app.im.packet.HandshakePacket;
import app.im.packet.MessageContent;
import app.im.packet.TextContent;

import java.util.Date;

import org.json.JSONObject;

public final class ClickActionListener implements View.OnClickListener {
    /**
     * The actual types of first and second are fixed by kind; see the matching casts in onClick.
     */
    public final Object first;
    public final Object second;
    public final int kind;

    public ClickActionListener(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                SelectTopicActivity activity = (SelectTopicActivity) first;
                String topicName = (String) second;
                // Drops the name from the selection, redraws that topic's row and removes its
                // chip, so the list and the chips agree.
                activity.selectedTopics.remove(topicName);

                // A Topic holding only the name is built purely as the lookup key for
                // adapter.indexOf.
                Topic topic = new Topic();
                topic.name = topicName;
                SelectTopicActivity.TopicAdapter adapter = activity.topicAdapter;
                adapter.notifyItemChanged(adapter.indexOf(topic));

                activity.removeTopicChip(topicName);
                return;
            }

            case 1: {
                ChatAdapter.CardHolder holder = (ChatAdapter.CardHolder) first;
                JSONObject data = (JSONObject) second;
                long id = data.optLong("activity", 0L);
                // Ids below 100000 open with type "h5" and larger ones with "activity"; for
                // example 42 gives "h5" and 250000 gives "activity". A missing "activity" key
                // yields 0 and therefore "h5".
                NavigationHelper.openWebView(holder.outer.activity, id < 100000L ? "h5" : "activity", String.valueOf(id), data.optString("path"));
                return;
            }

            case 2: {
                ChatInputLayer layer = (ChatInputLayer) first;
                BaseActivity baseActivity = (BaseActivity) second;
                String message = layer.editText.getText().toString();

                // Nothing is sent for blank text: whitespace-only input such as "   " shows a
                // notice that blank messages cannot be sent, while empty input does nothing at
                // all.
                if (!AppUtils.isBlank(message)) {
                    // The chat screen is reached through the layer's send listener, which must be
                    // a ChatMessageCallback.
                    ChatActivity chat = ((ChatMessageCallback) layer.sendListener).activity;
                    long cid = chat.session.uid;
                    Message3 msg;

                    // Conversation 10000001 takes a separate path: a HandshakePacket instead of a
                    // TextContent, type -93, null mid and conType 0, and the message is saved
                    // before it is queued.
                    if (cid == 10000001L) {
                        long sort = chat.messageAdapter.getNextSort();
                        final MessageContent kfMessageContent = new HandshakePacket(message, 1);
                        msg = new Message3();
                        msg.mid = null;
                        msg.fid = 10000001L;
                        msg.direction = 2;
                        msg.type = -93;
                        msg.content = message;
                        msg.time = new Date();
                        // Copying the packet's header seq into clientSeq gives the stored message
                        // and the queued packet the same sequence number, on both paths.
                        msg.clientSeq = kfMessageContent.header.seq;
                        // Both paths store the outgoing message with status -1 and direction 2
                        // before it is handed to the queue.
                        msg.status = -1;
                        msg.sort = sort;
                        msg.conType = 0;
                        long id = UrlUtils.saveMessage(msg);
                        msg.id = id;
                        UrlUtils.updateConversation(null, msg.fid, id, 0L);
                        MessageQueue.enqueue(kfMessageContent, false, msg);
                    } else {
                        // The sort value comes from the adapter before the message is added, so
                        // the new row is placed after the existing ones.
                        long sort = chat.messageAdapter.getNextSort();
                        int conType = chat.messageAdapter.conversationType;
                        final MessageContent messageContent = new TextContent(cid, message, true);
                        msg = new Message3();
                        msg.fid = cid;
                        msg.direction = 2;
                        msg.time = new Date();
                        msg.content = message;
                        msg.type = -127;
                        msg.status = -1;
                        msg.echoDelayNotified = false;
                        msg.clientSeq = messageContent.header.seq;
                        msg.sort = sort;
                        msg.conType = conType;
                        MessageQueue.enqueue(messageContent, false, msg);
                        // On this path the message is queued first and saved afterwards; the
                        // returned row id is written to msg.id inside the updateConversation call.
                        UrlUtils.updateConversation(null, cid, msg.id = UrlUtils.saveMessage(msg), 0L);
                    }

                    // After either branch the message is appended, the list is scrolled to its
                    // last item and the input is cleared.
                    chat.messageAdapter.addMessage(msg);
                    chat.messageList.scrollToPosition(chat.messageAdapter.getItemCount() - 1);
                    layer.editText.setText("");
                } else if (message.length() > 0) {
                    baseActivity.showMessage("不能发送空白消息");
                }
                return;
            }

            // The item's Runnable runs before the popup is dismissed.
            default: {
                PopupWindow popup = (ActionPopupWindow) first;
                Pair<?, Runnable> item = (Pair<?, Runnable>) second;
                item.second.run();
                popup.dismiss();
            }
        }
    }
}
