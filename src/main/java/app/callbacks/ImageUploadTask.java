/*
 * Uploads a list of image URIs to a chat. It first asks ApiClient for one upload token per URI,
 * then sends each URI as a file message through MessageFactory, each with its own ResultListener
 * and a CallbackDispatcher bound to the receiver. The original flag picks the token type, the
 * message target and the listener kind; compressed goes to the server as 1 or 0 and to each send.
 */
package app.callbacks;

import android.net.Uri;
import android.util.Pair;

import app.api.ApiClient;
import inputcontent.CallbackDispatcher;
import app.im.sync.MessageFactory;
import club.bradelix.dianjian.activity.ChatActivity;

import java.util.HashMap;
import java.util.List;

public final class ImageUploadTask implements Runnable {

    public final ChatActivity.MessageReceiver owner;
    public final boolean compressed;
    public final boolean original;
    public final List uris;

    @Override
    public final void run() {
        ChatActivity.MessageReceiver receiver = owner;
        boolean compressed = this.compressed;
        boolean original = this.original;
        List uris = this.uris;

        HashMap params = new HashMap(1);
        params.put("compressed", compressed ? "1" : "0");
        Pair[] results = ApiClient.fetchUploadTokens(original ? 18 : 7, uris.size(), params);
        // Tokens are matched to URIs by index, so results[i] must exist for every i below
        // uris.size(); a null or empty array shows the failure toast and sends nothing.
        if (results != null && results.length != 0) {
            for (int i = 0; i < uris.size(); ++i) {
                CallbackDispatcher dispatcher = new CallbackDispatcher(1, receiver);
                if (original) {
                    MessageFactory.sendFileMessage((byte) -92, 10000001L, (Uri) uris.get(i), receiver.activity.messageAdapter.getNextSort(), 0, results[i], compressed, new ResultListener(i, 0, dispatcher));
                } else {
                    MessageFactory.sendFileMessage((byte) -126, receiver.activity.session.uid, (Uri) uris.get(i), receiver.activity.messageAdapter.getNextSort(), receiver.activity.session.type, results[i], compressed, new ResultListener(i, 1, dispatcher));
                }
            }
            return;
        } else {
            receiver.activity.showToast("\u4e0a\u4f20\u5931\u8d25");
        }
    }

    public ImageUploadTask(ChatActivity.MessageReceiver receiver, boolean compressed, boolean original, List uris) {
        this.owner = receiver;
        this.compressed = compressed;
        this.original = original;
        this.uris = uris;
    }
}
