/*
 * Shows chat info for a user in ChatActivity. The info is built by ConfigStore.saveKfInProcess
 * from the stored type, the user id and the name field of the data.
 */
package app.callbacks;

import app.api.ConfigStore;
import club.bradelix.dianjian.activity.ChatActivity;

import org.json.JSONObject;

public final class UserDataRunnable implements Runnable
{
    public final ChatActivity activity;
    public final long userId;
    public final JSONObject data;
    public final int type;

    public UserDataRunnable(ChatActivity activity, long userId, JSONObject data, int type)
    {
        this.activity = activity;
        this.userId = userId;
        this.data = data;
        this.type = type;
    }

    @Override
    public final void run()
    {
        ChatActivity activity2 = activity;
        long userId = this.userId;
        JSONObject data = this.data;
        int type = this.type;
        int i2 = ChatActivity.defaultType;
        activity2.getClass();
        // optString returns an empty string when data has no name, so a missing name does not
        // throw.
        activity2.showChatInfo(ConfigStore.saveKfInProcess(type, userId, data.optString("name")));
    }
}
