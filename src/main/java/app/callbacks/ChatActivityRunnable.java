/*
 * Runs one of several ChatActivity UI steps, chosen by the action code fixed at construction, so a
 * single Runnable class can be posted for different updates. Each call to run performs exactly one
 * branch and returns.
 */
package app.callbacks;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.net.ImageUtils;
import app.net.PermissionHelper;
import club.bradelix.dianjian.activity.ChatActivity;
import club.bradelix.dianjian.base.DYApplication;

public final class ChatActivityRunnable implements Runnable {
    public final int action;
    public final ChatActivity activity;

    public ChatActivityRunnable(ChatActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
            // Asks for read access to external storage, with request code 1.
            case 0: PermissionHelper.requestPermissions2(activity, 1, Manifest.permission.READ_EXTERNAL_STORAGE); return;
            case 1: activity.kfPanel.setVisibility(View.VISIBLE); return;
            // Redraws the avatar and nickname from the session's user, then sends a local
            // broadcast carrying the session uid under "cid" so that local receivers registered
            // for that action can refresh the same user.
            case 2:
                ImageUtils.loadAvatar(activity.session.user.getAvatar(), activity, activity.avatarView);
                activity.nicknameView.setText(activity.session.user.getNickname());
                LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(DYApplication.appContext);
                Intent intent = new Intent("club.bradelix.dianjian.broadcast_local_user_info_updated");
                intent.putExtra("cid", activity.session.uid);
                broadcaster.sendBroadcast(intent);
                return;

            case 3: activity.showChatInfo(null); return;
            case 4: activity.updateStatus(activity.session.type); return;
            // Any code other than 0 to 3, including 4, refreshes the status from the session type.
            default: activity.updateStatus(activity.session.type); return;
        }
    }
}
