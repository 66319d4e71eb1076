package app.listener;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that drops a tap arriving within MIN_CLICK_INTERVAL ms of the last one it
 * passed on, so a double tap opens a screen or sends a request once. Subclasses handle the click
 * in onViewClick.
 */
public abstract class BaseClickListener implements View.OnClickListener {

    public static final long MIN_CLICK_INTERVAL = 500L;

    private long lastClickTime = -MIN_CLICK_INTERVAL;

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < MIN_CLICK_INTERVAL) {
            return;
        }
        lastClickTime = now;
        onViewClick(v);
    }

    public abstract void onViewClick(View v);
}
