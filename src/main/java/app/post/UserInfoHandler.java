/*
 * Handles the getInfo response for one conversation row. It compares the returned user with the
 * one shown and saves the user if different. It then syncs the conversation type and, for type 2,
 * the countdown extra into the model and database. If anything changed, it posts a RefreshTask so
 * the row re-binds. Any JSON or storage error is rethrown as a RuntimeException.
 */
package app.post;

import java.util.Objects;

import org.json.JSONObject;

import app.api.ApiClient;
import app.model.Conversation;
import app.model.User;
import app.net.SuccessCallback;
import crash.report.UrlUtils;

public final class UserInfoHandler implements SuccessCallback {
    public final ConversationAdapter adapter;
    public final User oldUser;
    public final Conversation conversation;
    public final int position;

    public UserInfoHandler(ConversationAdapter adapter, User oldUser, Conversation conversation, int position) {
        this.adapter = adapter;
        this.oldUser = oldUser;
        this.conversation = conversation;
        this.position = position;
    }

    @Override
    public final void onSuccess(Object result) {
        JSONObject response = (JSONObject) result;
        try {
            User user = ApiClient.parseUser(response.getJSONObject("user"));
            boolean changed;
            // A missing old user, or a different avatar or nickname, counts as a change.
            // Objects.equals treats two nulls as equal.
            if (oldUser == null || !Objects.equals(user.getAvatar(), oldUser.getAvatar())
                    || !Objects.equals(user.getNickname(), oldUser.getNickname())) {
                conversation.user = user;
                UrlUtils.saveUser(user);
                changed = true;
            } else {
                changed = false;
            }
            JSONObject con = response.optJSONObject("con");
            if (con != null) {
                int type = con.getInt("type");
                boolean conversationChanged;
                if (type != conversation.type) {
                    conversation.type = type;
                    changed = true;
                    conversationChanged = true;
                } else {
                    conversationChanged = false;
                }
                String extra;
                if (type == 2) {
                    JSONObject newExtra = new JSONObject();
                    long cid = con.getLong("tc");
                    int status = con.getInt("status");
                    JSONObject oldExtra = conversation.extra;
                    // The extra is rebuilt only when the countdown cid or status differs. A change
                    // to deadline or startTime alone does not rebuild it.
                    if (oldExtra == null || oldExtra.getLong("cid") != cid || conversation.extra.getInt("status") != status) {
                        newExtra.put("cid", cid);
                        newExtra.put("status", status);
                        newExtra.put("deadline", con.getLong("deadline"));
                        newExtra.put("startTime", con.getLong("startTime"));
                        conversation.extra = newExtra;
                        // The stored string is passed to updateConversation; extra stays null when
                        // it did not change or the type is not 2.
                        extra = newExtra.toString();
                        changed = true;
                        conversationChanged = true;
                    } else {
                        extra = null;
                    }
                } else {
                    extra = null;
                }
                // The database row is written only on a type or extra change; a user-only change
                // saves the user and refreshes the row.
                if (conversationChanged) {
                    UrlUtils.updateConversation(type, conversation.uid, extra);
                }
            }
            if (changed) {
                // Uses the position captured at bind time to refresh that row.
                adapter.activity.runOnUiThread(new RefreshTask(adapter, position, 0));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
