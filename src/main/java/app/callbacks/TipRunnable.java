package app.callbacks;

import android.widget.Toast;

import club.bradelix.dianjian.activity.BaseActivity;

/**
 * Shows a message on the UI thread. Made with a duration (BaseActivity.showNotice), it goes to the
 * activity's floating message bubble for that many seconds; made without one (ImageUtils.showToast
 * from a worker thread), it is a short toast.
 */
public final class TipRunnable implements Runnable {
    public final BaseActivity activity;
    public final int seconds;
    public final String message;

    public TipRunnable(BaseActivity activity, int seconds, String message) {
        this.activity = activity;
        this.seconds = seconds;
        this.message = message;
    }

    public TipRunnable(BaseActivity activity, String message) {
        this(activity, -1, message);
    }

    @Override
    public final void run() {
        if (seconds == -1) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        } else {
            activity.layoutHelper.show(message, seconds);
        }
    }
}
