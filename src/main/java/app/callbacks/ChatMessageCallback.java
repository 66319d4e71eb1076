/*
 * Handles two server results for an open ChatActivity, with kind choosing the branch. Kind 0 takes
 * a User and stores it when the session has no user or the avatar or nickname differ; it then
 * posts ChatActivityRunnable 2 and saves the user. Any other kind takes a JSONObject describing
 * the conversation. A null result sets the session type to 3 and runs task 4. Otherwise a changed
 * conversation is persisted through UrlUtils and sent as a local broadcast, and task 5 is then run
 * on the UI thread.
 */
package app.callbacks;

import android.content.Intent;

import app.model.User;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import club.bradelix.dianjian.activity.ChatActivity;
import club.bradelix.dianjian.base.DYApplication;
import club.bradelix.dianjian.customview.ChatInputLayer;
import club.bradelix.dianjian.customview.PullRefreshView;
import crash.report.UrlUtils;

import java.util.Objects;

import org.json.JSONObject;
import app.net.SuccessCallback;

public final class ChatMessageCallback implements SuccessCallback, ChatInputLayer.PopUpListener, PullRefreshView.DispatchTouchEventListener, ChatInputLayer.SendButtonClickListener {
    public final int kind;
    public final ChatActivity activity;

    public ChatMessageCallback(ChatActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object result) {
        switch (kind) {
            default:
                ChatActivity activity = this.activity;
                JSONObject jsonObject = (JSONObject) result;

                if (jsonObject == null) {
                    activity.session.type = 3;
                    activity.runOnUiThread(new ChatActivityRunnable(activity, 4));
                    return;
                }

                try {
                    int type = jsonObject.getInt("type");

                    // flag marks the conversation as changed. A type different from the session's
                    // counts. For type 2 it also counts when no extra is stored, when the stored
                    // cid differs from the result's tc, or when the stored state has lapsed.
                    boolean flag = false;

                    // In the lapse test && binds before ||, so it reads as (not closed and status
                    // not 1) or deadline reached. For example, a stored deadline of 1000 checked
                    // at time 1000 counts as changed.
                    if (activity.session.type != type) {
                        flag = true;
                    } else if (type == 2) {
                        // A contact-exchange conversation is kept while its stored state is still current
                        if (activity.session.extra == null || activity.session.extra.getLong("cid") != jsonObject.getLong("tc")) {
                            flag = true;
                        } else if (!activity.session.extra.optBoolean("close", false) && jsonObject.getInt("status") != 1
                                || System.currentTimeMillis() >= activity.session.extra.getLong("deadline")) {
                            flag = true;
                        }
                    }

                    if (flag) {
                        // Only type 2 builds an extra. For any other type the session's extra is
                        // left as it was, and an empty string is persisted and broadcast.
                        JSONObject extra = null;
                        if (type == 2) {
                            extra = new JSONObject();
                            extra.put("status", jsonObject.getInt("status"));
                            extra.put("deadline", jsonObject.getLong("deadline"));
                            extra.put("startTime", jsonObject.getLong("startTime"));
                            extra.put("cid", jsonObject.getLong("tc"));

                            activity.session.extra = extra;
                        }

                        String extraString = extra == null ? "" : extra.toString();

                        UrlUtils.updateConversation(type, activity.session.uid, extraString);

                        // Event 17 on this local action carries the peer uid, the conversation
                        // type and the extra string to its receivers.
                        LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(DYApplication.appContext);
                        Intent localIntent = new Intent("club.bradelix.dianjian.broadcast_local_im");
                        localIntent.putExtra("event", 17);
                        localIntent.putExtra("fid", activity.session.uid);
                        localIntent.putExtra("conExtra", extraString);
                        localIntent.putExtra("conType", type);
                        localBroadcaster.sendBroadcast(localIntent);
                    }

                    activity.runOnUiThread(new ChatActivityRunnable(activity, 5));
                } catch (Exception e) {
                    // Any failed JSON lookup, such as a missing status or deadline, is rethrown
                    // unchecked, so task 5 does not run.
                    throw new RuntimeException(e);
                }
                return;
            case 0:
                activity = this.activity;
                User user = (User) result;

                User session = activity.session.user;
                // With no stored user the new one is always taken. Otherwise only a change in
                // avatar or nickname, compared null-safely with Objects.equals, triggers the
                // update and save.
                boolean flag = session == null;

                if (session != null) {
                    flag = !Objects.equals(user.getAvatar(), session.getAvatar()) || !Objects.equals(user.getNickname(), session.getNickname());
                }

                if (flag) {
                    activity.session.user = user;
                    activity.runOnUiThread(new ChatActivityRunnable(activity, 2));

                    UrlUtils.saveUser(user);
                }
                return;
        }
    }
}
