/*
 * A ring progress indicator: a full-circle track plus an arc that starts at 12 o'clock and sweeps
 * clockwise in proportion to progress. The stroke width and colors are read from attributes once
 * into two paints. setColors and setProgress change state and then invalidate to repaint.
 */
package club.bradelix.dianjian.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import club.bradelix.dianjian.R;

import app.net.ImageUtils;

public class CircleProgressView extends View {

    public int strokeWidth;
    public Integer trackColor;
    public Integer progressColor;

    /**
     * Progress is a fraction of a full turn, scaled by 360 in onDraw, so 0.25 draws a 90-degree
     * arc.
     */
    public float progress = 0f;

    public final Paint progressPaint;
    public final Paint trackPaint;

    public RectF progressBounds;

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        float density = ImageUtils.getScreenDensity(context);
        if (attrs != null) {
            TypedArray a;
            a = getContext().obtainStyledAttributes(attrs, R.styleable.CircleProgressView);
            // The stroke width defaults to one density unit in pixels, e.g. 3 px at density 3.
            strokeWidth = a.getDimensionPixelSize(2, (int) density);
            trackColor = a.getColor(0, Color.parseColor("#33e8e8e8"));
            progressColor = a.getColor(1, Color.WHITE);
            a.recycle();
        }
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setColor(trackColor);
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setColor(progressColor);
    }

    /**
     * A null argument leaves that paint's color unchanged. Only the paints change, not the color
     * fields.
     */
    public final void setColors(Integer trackColor, Integer progressColor) {
        if (trackColor != null) {
            trackPaint.setColor(trackColor);
        }
        if (progressColor != null) {
            progressPaint.setColor(progressColor);
        }
        invalidate();
    }

    public final void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Bounds are computed on the first draw and cached for all later draws.
        if (progressBounds == null) {
            progressBounds = new RectF(0f, 0f, getWidth(), getHeight());
            // The rect is inset by half the stroke so a stroke centered on the path stays inside
            // the view. For example, a width of 100 with stroke 6 gives 3 to 97.
            progressBounds.inset(strokeWidth / 2f, strokeWidth / 2f);
        }
        // An angle of -90 degrees is the top of the circle, so both arcs start there.
        canvas.drawArc(progressBounds, -90, 360, false, trackPaint);
        canvas.drawArc(progressBounds, -90, progress * 360, false, progressPaint);
    }

    public float getProgress() {
        return progress;
    }
}
