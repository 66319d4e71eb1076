/*
 * Bundles the chat screen's follow-up actions into one Runnable: actionId picks a branch, and
 * chatHolder supplies the ChatActivity it works on. Cases 0, 3, 4, 6, 8 and 11 each clear one busy
 * flag on the activity and hide the loading view. Case 1 starts the customer-service close request
 * and wires cases 7 and 8 into it as callbacks, and case 7 in turn hands case 12 to the UI thread.
 * Cases 2 and 5 close the screen and remove the friend's stored data, case 9 opens a type picker,
 * and case 10 opens the topic detail screen.
 */
package app.callbacks;

import android.content.Intent;
import android.view.ViewGroup;

import app.api.ConfigStore;
import app.api.ResponseCallback;
import app.account.AccountManager;
import app.im.sync.JsonResultConverter;
import app.net.HttpRequest;
import club.bradelix.dianjian.activity.ChatActivity;
import club.bradelix.dianjian.activity.TopicChatDetailActivity;
import club.bradelix.dianjian.base.DYApplication;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import picker.ListPicker;
import pickeroptions.DatePickerBuilder;

public final class ChatActionTask
        implements Runnable {

    public final ChatActivity.ChatClickListener chatHolder;
    /**
     * Fixed at construction, so a given task instance performs the same branch every time it runs.
     */
    public final int actionId;


    @Override
    public final void run() {

        switch (actionId) {

            case 0: {
                ChatActivity.ChatClickListener holder = this.chatHolder;
                holder.chatActivity.hideLoading();
                holder.chatActivity.kfTypesLoading = false;
                break;
            }

            case 1: {
                ChatActivity.ChatClickListener holder = this.chatHolder;
                ChatActivity activity = holder.chatActivity;
                // Closes the open customer-service session unless a close request is already running
                if (activity.chatInfo != null && !activity.kfClosing) {
                    // The flag is set before the request goes out, so while it runs, a repeat of
                    // this case fails the check above until case 8 clears the flag.
                    holder.chatActivity.kfClosing = true;
                    holder.chatActivity.showLoading();
                    long tid = holder.chatActivity.chatInfo.optLong("tid");
                    String name = holder.chatActivity.chatInfo.optString("name");
                    // tid and name are read with optLong and optString, so a missing key gives a
                    // default value instead of throwing.
                    ChatSessionCallback onClosed = new ChatSessionCallback(holder, tid, name, 0);
                    ChatActionTask onSuccess = new ChatActionTask(holder, 7);
                    ChatActionTask onComplete = new ChatActionTask(holder, 8);
                    HttpRequest request = new HttpRequest("https://api.example/kf/close");
                    request.method = "POST";
                    request.addParam("tid", String.valueOf(tid));
                    // The converted JSON result goes to the ChatSessionCallback, the error
                    // callback wraps case 7 in a ResponseCallback, and onFinally is case 8, which
                    // clears kfClosing and the loading view.
                    request.jsonCallback = new JsonResultConverter(onClosed, 16);
                    request.errorCallback = new ResponseCallback(11, onSuccess);
                    request.onFinally = onComplete;
                    request.execute();
                }
                break;
            }

            case 2: {
                ChatActivity.ChatClickListener holder = this.chatHolder;
                // finish() only asks for the screen to close and the activity object stays
                // readable, so session.uid can still be read below.
                holder.chatActivity.finish();
                DYApplication.deleteFriendData(holder.chatActivity.session.uid);
                LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(DYApplication.appContext);
                Intent intent = new Intent("club.bradelix.dianjian.broadcast_local_im");
                // Event 18 with fid set to the friend's uid goes out on the local IM action; case
                // 5 does the same close and data removal without this broadcast.
                intent.putExtra("event", 18);
                intent.putExtra("fid", holder.chatActivity.session.uid);
                broadcaster.sendBroadcast(intent);
                break;
            }

            case 3: {
                ChatActivity.ChatClickListener holder = this.chatHolder;
                holder.chatActivity.deletingConversation = false;
                holder.chatActivity.hideLoading();
                break;
            }

            case 4: {
                ChatActivity.ChatClickListener holder = this.chatHolder;
                holder.chatActivity.endingResonance = false;
                holder.chatActivity.hideLoading();
                break;
            }

            case 5: {
                ChatActivity.ChatClickListener holder = this.chatHolder;
                holder.chatActivity.finish();
                DYApplication.deleteFriendData(holder.chatActivity.session.uid);
                break;
            }

            case 6: {
                ChatActivity.ChatClickListener holder = this.chatHolder;
                holder.chatActivity.blacklisting = false;
                holder.chatActivity.hideLoading();
                break;
            }

            case 7: {
                ChatActivity.ChatClickListener holder = this.chatHolder;
                // runOnUiThread runs case 12 at once if already on the UI thread and posts it
                // otherwise, so the config reset below does not wait for it.
                holder.chatActivity.runOnUiThread(
                        new ChatActionTask(holder, 12)
                );
                ConfigStore.setConfigValue("kf_in_process", "");
                break;
            }

            case 8: {
                ChatActivity.ChatClickListener holder = this.chatHolder;
                holder.chatActivity.kfClosing = false;
                holder.chatActivity.hideLoading();
                break;
            }

            case 9: {
                ChatActivity.ChatClickListener holder = this.chatHolder;
                ChatActivity activity = holder.chatActivity;
                ChatCallback listener = new ChatCallback(holder, 7);
                DatePickerBuilder options = new DatePickerBuilder(1);
                options.context = activity;
                options.optionListener = listener;
                // The picker attaches to the first child of the window's content frame, not to the
                // content frame itself.
                options.parentView = (ViewGroup) ((ViewGroup) holder.chatActivity.findViewById(android.R.id.content)).getChildAt(0);
                options.textColor = -16777216;
                options.confirmColor = -16777216;
                // Replaces any earlier picker. kfTypeNames is handed to it before show() is called.
                holder.chatActivity.kfTypePicker = new ListPicker<>(options);
                ChatActivity chatActivity = holder.chatActivity;
                chatActivity.kfTypePicker.setItems(chatActivity.kfTypeNames);
                holder.chatActivity.kfTypePicker.show();
                break;
            }

            case 10: {
                ChatActivity.ChatClickListener holder = this.chatHolder;
                Intent intent = new Intent(holder.chatActivity, TopicChatDetailActivity.class);
                String key = AccountManager.TOPIC_CHAT_KEY;
                // The chat helper is stored in AccountManager under TOPIC_CHAT_KEY rather than in
                // the intent, and this happens before startActivity.
                AccountManager.put(holder.chatActivity.chatHelper, key);
                holder.chatActivity.startActivity(intent);
                break;
            }

            case 11: {
                // Same pattern as cases 3, 4, 6 and 8, here for chatLoading.
                ChatActivity activity = this.chatHolder.chatActivity;
                activity.chatLoading = false;
                activity.hideLoading();
                break;
            }

            case 12: {
                ChatActivity activity = this.chatHolder.chatActivity;
                // Case 12 and the default branch both call showChatInfo with null, so an actionId
                // outside 0 to 11 has this same effect.
                activity.showChatInfo(null);
                break;
            }

            default: {
                ChatActivity activity = this.chatHolder.chatActivity;
                activity.showChatInfo(null);
                break;
            }

        }

    }


    public ChatActionTask(ChatActivity.ChatClickListener holder, int id) {
        this.actionId = id;
        this.chatHolder = holder;
    }
}
