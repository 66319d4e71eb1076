package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.net.AppUtils;

/**
 * Loading shade: a spinner with an optional line of text in a dark rounded box, centred over the
 * window. Touches on the shadow do not dismiss it; hide takes it down.
 */
public final class LoadingOverlay extends ShadowOverlayLayout {
    public final LinearLayout box;
    public final TextView textView;

    public LoadingOverlay(Context context, String text) {
        super(context);
        setShadowColor(0x33000000);
        setDisappearOnTouchShadow(false);
        float density = context.getResources().getDisplayMetrics().density;
        box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        int padding = (int) (20 * density);
        box.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(8 * density);
        background.setColor(0xCC000000);
        box.setBackground(background);
        box.addView(new ProgressBar(context));
        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        // A null or empty text leaves only the spinner.
        if (AppUtils.isEmpty(text)) {
            textView.setVisibility(GONE);
        } else {
            textView.setText(text);
            textView.setPadding(0, (int) (10 * density), 0, 0);
        }
        box.addView(textView);
        addView(box, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        contentView = box;
    }
}
