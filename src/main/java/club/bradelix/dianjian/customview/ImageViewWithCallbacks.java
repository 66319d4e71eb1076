/*
 * Image view that runs a one-shot Runnable after its next draw: pendingDrawCallback fires once,
 * after the superclass has drawn, and is then cleared.
 */
package club.bradelix.dianjian.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 相应各种回调的增强图片视图
 */
public class ImageViewWithCallbacks extends AppCompatImageView {

    public Runnable pendingDrawCallback;

    public ImageViewWithCallbacks(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pendingDrawCallback != null) {
            Runnable tmp = pendingDrawCallback;
            // Cleared before running, so a callback that schedules another one keeps it for the
            // following draw.
            pendingDrawCallback = null;

            tmp.run();
        }
    }
}
