/*
 * Consumes values for the user-info editing screen according to mode. Mode 0 turns playback
 * progress into a remaining-time label, and any other mode starts voice playback from a file
 * stream.
 */
package app.callbacks;

import club.bradelix.dianjian.activity.EditUserInfoActivity;

import java.io.FileInputStream;

import app.model.Callback;
import app.net.AppUtils;

public final class EditUserInfoConsumer implements Callback {
    public final EditUserInfoActivity activity;
    public final int mode;

    public EditUserInfoConsumer(EditUserInfoActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void accept(Object obj) {
        switch (mode) {
            case 0:
                Float step = ((float) obj);
                final float duration = activity.userInfo.getVoiceDuration();
                // Remaining whole units are rounded up, e.g. duration 10 and step 0.25 give
                // ceil(7.5) = 8; the label is rewritten only when this count changes.
                int spare = (int) Math.ceil(duration * (1 - step));
                if (spare != activity.spareIndex) {
                    activity.spareIndex = spare;
                    activity.voiceDurationText.setText(AppUtils.formatDuration(spare * 1000000));
                }
                break;
            default:
                // In this mode obj must be a FileInputStream, otherwise the cast throws.
                EditUserInfoActivity.startVoicePlayback(activity, ((FileInputStream) obj));
                break;
        }
    }
}
