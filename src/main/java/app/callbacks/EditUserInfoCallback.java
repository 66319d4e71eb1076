/*
 * Bridges two callbacks for the user-info editor. A file and scale pair is handed to a background
 * task (IndexedRunnable kind 6) through HttpRequest.runAsync, and a successful result stream goes
 * to the activity's voice playback.
 */
package app.callbacks;

import app.model.PairConsumer;
import app.net.HttpRequest;
import app.net.SuccessCallback;
import club.bradelix.dianjian.activity.EditUserInfoActivity;

import java.io.File;
import java.io.FileInputStream;

public final class EditUserInfoCallback implements PairConsumer, SuccessCallback {
    public final EditUserInfoActivity activity;

    public EditUserInfoCallback(EditUserInfoActivity activity2) {
        this.activity = activity2;
    }

    @Override
    public final void accept(Object obj, Object obj2) {
        EditUserInfoActivity editUserInfoActivity = this.activity;
        File file = (File) obj;
        Float scale = (Float) obj2;
        int i = EditUserInfoActivity.DEFAULT_FLAG;
        editUserInfoActivity.getClass();
        // The work runs off the calling thread, with the file and scale captured in the runnable.
        HttpRequest.runAsync(new IndexedRunnable(editUserInfoActivity, file, scale, 6));
    }

    @Override
    public final void onSuccess(Object obj) {
        EditUserInfoActivity.startVoicePlayback(this.activity, (FileInputStream) obj);
    }
}
