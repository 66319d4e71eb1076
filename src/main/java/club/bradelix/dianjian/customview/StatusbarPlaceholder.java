/*
 * Measures to the full given width and to the status bar height. The height is read from the
 * activity window when the context is an Activity, and otherwise from the system status_bar_height
 * dimension, falling back to 0 when that resource is missing or the lookup throws.
 */
package club.bradelix.dianjian.customview;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import app.net.ImageUtils;

public class StatusbarPlaceholder extends View {

    public Context context;

    public StatusbarPlaceholder(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int resourceId;
        int result = 0;
        if (context instanceof Activity) {
            result = ImageUtils.getStatusBarHeight(((Activity) context).getWindow());
        } else {
            BitmapDrawable d = ImageUtils.placeholderDrawable;
            Resources resources = context.getResources();
            try {
                resourceId = resources.getIdentifier(
                        "status_bar_height", "dimen",
                        "android");
                // getIdentifier returns 0 when no such resource exists, so the height then stays
                // 0.
                if (resourceId > 0) {
                    result = resources.getDimensionPixelSize(resourceId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The height spec is ignored entirely.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), result);
    }
}
