/*
 * Callback for the profile page whose kind decides how the input is cast and used. Its kinds store
 * a view and attach a pager scroll controller, start the header animation when the input is true,
 * scroll to the header before running a given Runnable, update the voice progress, or start
 * playback from a FileInputStream.
 */
package app.callbacks;

import android.view.View;

import app.model.Callback;
import club.bradelix.dianjian.activity.ThirdPersonMineActivity;

import java.io.FileInputStream;

/** Profile page callbacks, chosen by kind -------------------------------- */
public final class ThirdPersonMineListener implements Callback {

    public final int kind;
    public final ThirdPersonMineActivity activity;

    @Override
    public final void accept(Object input) {
        switch (kind) {
            case 0:
                activity.gifContainer = (View) input;
                // The inner PagerScrollCallback is created on this same activity instance, whose
                // gifContainer was just set.
                activity.stickyNavLayout.setPullUpLoadingMoreController(activity.new PagerScrollCallback());
                break;
            case 1:
                Boolean ready = (Boolean) input;
                if (ready) {
                    activity.runOnUiThread(new ThirdPersonMineUiTask(activity, 2));
                }
                break;
            case 2:
                ThirdPersonMineActivity.scrollToHeaderThen(activity, (Runnable) input);
                break;
            case 3:
                ThirdPersonMineActivity.scrollToHeaderThen(activity, (Runnable) input);
                break;
            case 4:
                Float progress = (Float) input;
                activity.voiceProgress.setProgress(progress);
                break;
            default:
                ThirdPersonMineActivity.startVoicePlayback(activity, (FileInputStream) input);
                break;
        }
    }

    public ThirdPersonMineListener(ThirdPersonMineActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }
}
