/*
 * Serves PostVoiceActivity as a Callback whose action decides what accept receives. Action 0 takes
 * the JSON result of a finished post, stores it under KEY_POST, announces it with a local
 * broadcast and closes the posting screens. Any other action takes a Float and shows it as
 * recording progress.
 */
package app.callbacks;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.account.AccountManager;
import app.model.Callback;
import club.bradelix.dianjian.activity.PostVoiceActivity;
import club.bradelix.dianjian.base.DYApplication;

import org.json.JSONObject;

public final class PostVoiceCallback implements Callback {
    public final int action;
    public final PostVoiceActivity.ClickHandler host;

    public PostVoiceCallback(PostVoiceActivity.ClickHandler host, int action) {
        this.action = action;
        this.host = host;
    }

    @Override
    public final void accept(Object object) {
        switch (action) {
            case 0:
                JSONObject jsonObject = (JSONObject) object;
                AccountManager.put(jsonObject, AccountManager.KEY_POST);
                LocalBroadcastManager.getInstance(host.outer).sendBroadcast(new Intent("club.bradelix.dianjian.broadcast_local_post_square_post"));
                // Called only after the post has been stored and the broadcast sent.
                DYApplication.finishNonHomeActivities();
                return;

            default:
                // The argument must be a Float here; a different type throws ClassCastException.
                Float progress = (Float) object;
                host.outer.voiceProgress.setProgress(progress);
                return;
        }
    }
}
