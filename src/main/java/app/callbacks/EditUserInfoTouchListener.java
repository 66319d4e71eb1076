package app.callbacks;

import android.view.MotionEvent;
import android.view.View;

import app.net.HttpRequest;
import club.bradelix.dianjian.activity.EditUserInfoActivity;

/**
 * Watches the photo grid for the end of a drag. A photo that ended up in another slot is saved as
 * an album move: slot dragToIndex takes the photo from slot dragFromIndex, and photosBackup is put
 * back if the update fails.
 */
public final class EditUserInfoTouchListener implements View.OnTouchListener {
    public final EditUserInfoActivity activity;

    public EditUserInfoTouchListener(EditUserInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && activity.dragFromIndex != -1) {
            int from = activity.dragFromIndex;
            int to = activity.dragToIndex;
            activity.dragFromIndex = -1;
            activity.dragToIndex = -1;
            if (from != to) {
                // The slot being changed is the one the photo landed in; the digit names the slot it
                // came from.
                HttpRequest.runAsync(new TaskRunnable(to, activity, String.valueOf(from), activity.photosBackup));
            }
        }
        // The grid still handles the touch itself.
        return false;
    }
}
