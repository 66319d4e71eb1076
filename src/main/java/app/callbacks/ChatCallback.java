/*
 * Handles the chat screen's action sheet, the server replies it triggers, and the picker that
 * opens a request form. onItemClick branches on kind: some kinds open the peer's profile, and
 * others start a POST to close the conversation, end a resonance chat or fetch chat data. Those
 * requests each first set a busy flag on the activity and show loading. onSuccess fills two
 * parallel lists of type ids and names on the activity, and onOptionSelected later reads the same
 * index from both. Follow-up work runs through ChatActionTask, ProgressCallback and
 * SwitchCallback, each given the host listener.
 */
package app.callbacks;

import android.util.Pair;

import club.bradelix.dianjian.activity.ChatActivity;

import app.api.ApiClient;
import app.api.NavigationHelper;
import app.api.ResponseCallback;
import app.callback.OptionCallback;
import app.im.sync.JsonResultConverter;
import app.net.HttpRequest;
import app.net.SuccessCallback;
import app.ui.ActionSheetDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChatCallback implements ActionSheetDialog.OnSheetItemClickListener, SuccessCallback, OptionCallback {
    // selects which sheet action this callback performs
    public final int kind;
    /**
     * All activity state such as flags, the session, helpers and lists is reached through this
     * listener's activity.
     */
    public final ChatActivity.ChatClickListener host;

    @Override
    public void onItemClick(int position) {
        switch (kind) {
            case 0: {
                ChatActivity.ChatClickListener listener = host;
                // Setting the flag before the request makes a second tap during a pending close
                // return early. Nothing in this class clears the flag.
                if (listener.activity.deletingConversation) {
                    return;
                }
                listener.activity.deletingConversation = true;
                listener.activity.showLoading();
                long uid = listener.activity.session.uid;
                ChatActionTask onSuccess = new ChatActionTask(listener, 2);
                ChatActionTask onError = new ChatActionTask(listener, 3);
                HttpRequest request = new HttpRequest("https://api.dianjian.bradelix.club/msg/tmpCon/close");
                request.method = "POST";
                request.addParam("uid", String.valueOf(uid));
                // Task 2 is wrapped as the JSON callback, and task 3 is set as onFinally, so task
                // 3 runs after the request ends.
                request.jsonCallback = new ResponseCallback(10, onSuccess);
                request.exceptionCallback = null;
                request.onFinally = onError;
                request.start();
                return;
            }
            case 1: {
                ChatActivity.ChatClickListener listener2 = host;
                if (listener2.activity.blacklisting) {
                    return;
                }
                listener2.activity.blacklisting = true;
                listener2.activity.showLoading();
                long targetUid = listener2.activity.session.uid;
                // The 1 is passed through to updateBlacklist. Task 5 and task 6 are handed over as
                // its two callbacks.
                ApiClient.updateBlacklist(
                        targetUid,
                        1,
                        new ChatActionTask(listener2, 5),
                        new ChatActionTask(listener2, 6)
                );
                return;
            }
            case 2:
                // Kinds 2 and 4 do the same thing: they open the peer's user page, with no
                // sequence numbers.
                NavigationHelper.loadUser(host.activity.session.uid, null, null, null);
                return;
            case 3: {
                ChatActivity.ChatClickListener listener3 = host;
                if (listener3.activity.endingResonance) {
                    return;
                }
                listener3.activity.endingResonance = true;
                listener3.activity.showLoading();
                // cid stays 0 when the session has no extra or the extra has no "cid" key.
                long cid = 0L;
                JSONObject extra = listener3.activity.session.extra;
                if (extra != null && extra.has("cid")) {
                    try {
                        // has() guards a missing key, but a "cid" that is not numeric still throws
                        // here, and is rethrown unchecked.
                        cid = extra.getLong("cid");
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
                long uid2 = listener3.activity.session.uid;
                // The cid is captured in the success callback so the reply can be matched to the
                // chat that was closed.
                ProgressCallback onSuccess2 = new ProgressCallback(0, listener3, cid);
                ChatActionTask onError2 = new ChatActionTask(listener3, 4);
                HttpRequest request2 = new HttpRequest("https://api.dianjian.bradelix.club/topic/chat/con/close");
                request2.method = "POST";
                request2.addParam("fid", String.valueOf(uid2));
                request2.addParam("cid", String.valueOf(cid));
                request2.jsonCallback = new JsonResultConverter(onSuccess2, 13);
                request2.exceptionCallback = null;
                request2.onFinally = onError2;
                request2.start();
                return;
            }
            case 4:
                NavigationHelper.loadUser(host.activity.session.uid, null, null, null);
                return;
            default:
                ChatActivity.ChatClickListener listener4 = host;
                listener4.getClass();
                ChatActionTask onSuccess3 = new ChatActionTask(listener4, 10);
                // When a chat helper already exists, task 10 runs at once and no request or
                // loading state is involved.
                if (listener4.activity.chatHelper != null) {
                    onSuccess3.run();
                    return;
                } else if (listener4.activity.chatLoading) {
                    return;
                } else {
                    listener4.activity.chatLoading = true;
                    listener4.activity.showLoading();
                    long uid3 = listener4.activity.session.uid;
                    // cid is 0 when the extra or its "cid" key is absent, as in the close branch.
                    long cid3 = listener4.activity.session.extra != null ? listener4.activity.session.extra.optLong("cid") : 0L;
                    // On success, SwitchCallback receives task 10 to run after the fetched data is
                    // handled.
                    SwitchCallback onSuccess4 = new SwitchCallback(listener4, onSuccess3, 1);
                    ChatActionTask onError3 = new ChatActionTask(listener4, 11);
                    HttpRequest request3 = new HttpRequest("https://api.dianjian.bradelix.club/topic/chat/get");
                    request3.method = "POST";
                    request3.addParam("fid", String.valueOf(uid3));
                    request3.addParam("cid", String.valueOf(cid3));
                    request3.jsonCallback = new JsonResultConverter(onSuccess4, 18);
                    request3.onFinally = onError3;
                    request3.start();
                    return;
                }
        }
    }

    @Override
    public void onSuccess(Object result) {
        ArrayList arrayList = (ArrayList) result;
        ChatActivity.ChatClickListener listener = host;
        // Both lists are sized to the reply and replaced, not appended to, so a repeat reply
        // discards the old entries.
        listener.activity.kfTypeNames = new ArrayList(arrayList.size());
        listener.activity.kfTypeIds = new ArrayList(arrayList.size());
        for (int i = 0; i < arrayList.size(); i++) {
            // Each Pair supplies its id to kfTypeIds and its name to kfTypeNames at the same index
            // i.
            host.activity.kfTypeIds.add((Long) ((Pair) arrayList.get(i)).first);
            host.activity.kfTypeNames.add((String) ((Pair) arrayList.get(i)).second);
        }
        // The picker built from these lists is shown by task 9 on the UI thread.
        host.activity.runOnUiThread(new ChatActionTask(host, 9));
    }

    public ChatCallback(ChatActivity.ChatClickListener onClickListener, int kind) {
        this.kind = kind;
        this.host = onClickListener;
    }

    @Override
    public void onOptionSelected(int position) {
        ChatActivity.ChatClickListener listener = host;
        listener.getClass();
        HashMap hashMap = new HashMap();
        // The position must index both lists filled by onSuccess. The name and id sent in the map
        // come from the same entry.
        hashMap.put("name", listener.activity.kfTypeNames.get(position));
        hashMap.put("type", listener.activity.kfTypeIds.get(position));
        NavigationHelper.openRequest(4, hashMap);
    }
}
