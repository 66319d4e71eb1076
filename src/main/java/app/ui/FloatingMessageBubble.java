package app.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A short message floating above the bottom of an activity's window. Each show replaces the text
 * and restarts the timer; the bubble takes itself down when the time is up.
 */
public final class FloatingMessageBubble {
    public final Activity activity;
    public TextView bubble;
    public final Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            ViewGroup parent = (ViewGroup) bubble.getParent();
            if (parent != null) {
                parent.removeView(bubble);
            }
        }
    };

    public FloatingMessageBubble(Activity activity) {
        this.activity = activity;
    }

    /**
     * Shows message for the given number of seconds; must run on the UI thread.
     */
    public final void show(String message, int seconds) {
        float density = activity.getResources().getDisplayMetrics().density;
        if (bubble == null) {
            bubble = new TextView(activity);
            bubble.setTextColor(Color.WHITE);
            bubble.setGravity(Gravity.CENTER);
            int padding = (int) (12 * density);
            bubble.setPadding(padding * 2, padding, padding * 2, padding);
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(20 * density);
            background.setColor(0xCC000000);
            bubble.setBackground(background);
        }
        bubble.setText(message);
        bubble.removeCallbacks(hideTask);
        if (bubble.getParent() == null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            params.bottomMargin = (int) (120 * density);
            ((ViewGroup) activity.getWindow().getDecorView()).addView(bubble, params);
        }
        bubble.postDelayed(hideTask, seconds * 1000L);
    }
}
