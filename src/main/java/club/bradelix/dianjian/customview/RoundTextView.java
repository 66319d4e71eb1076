/*
 * Draws a capsule-shaped fill and an optional outline behind centered text. Attributes set the
 * fill color, outline color and outline width. onSizeChanged rebuilds both paths with
 * createRoundedPath, insetting the outline by half its width, and onDraw paints them before the
 * text. When the layout height is not a fixed size, onMeasure sizes the view from the font's
 * ascent and descent, making one character square and widening longer text. Empty text skips all
 * of this and uses the plain TextView behavior.
 */
package club.bradelix.dianjian.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import club.bradelix.dianjian.R;

// 背景为全圆角(胶囊形)的 TextView, 可带描边
public class RoundTextView extends AppCompatTextView {
    public Paint backgroundPaint, strokePaint;

    public ViewGroup.LayoutParams layoutParams;
    public Path backgroundPath, strokePath;
    /**
     * -1 means no outline; strokePaint is created only when a width was given.
     */
    public int strokeColor = -1, strokeWidth = -1;
    public int bgColor = 0;

    public RoundTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            // Indices 0, 1 and 2 of the styleable are read as fill color, outline color and
            // outline width in pixels.
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.RoundTextView);
            bgColor = typedArray.getColor(0, 0);
            strokeColor = typedArray.getColor(1, -1);
            strokeWidth = typedArray.getDimensionPixelSize(2, -1);
            typedArray.recycle();
        }
        backgroundPath = new Path();
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(bgColor);
        backgroundPaint.setStyle(Paint.Style.FILL);
        if (strokeWidth != -1) {
            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setStrokeWidth(strokeWidth);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(strokeColor);
        }
        // Syncs the view's paint with its text color and size, since onDraw draws the text with
        // this paint.
        getPaint().setColor(getCurrentTextColor());
        getPaint().setTextSize(getTextSize());
    }

    /**
     * Traces the top-left, around the left half-circle, along the bottom, around the right
     * half-circle and back along the top. For example, (0, 0, 100, 40) gives arcSize 40, starts at
     * (20, 0), the left arc ends at (20, 40), a line runs to (80, 40), the right arc goes to (80,
     * 0), and a line runs back to (20, 0).
     */
    public static Path createRoundedPath(float left, float top, float right, float bottom) {
        float height = bottom - top;
        float width = right - left;
        float arcSize = Math.min(width, height);
        RectF leftSemicircle = new RectF(left, top, left + arcSize, top + arcSize);
        RectF rightSemicircle = new RectF(right - arcSize, top, right, top + arcSize);
        Path resultPath = new Path();
        resultPath.moveTo(height / 2f, top);
        resultPath.arcTo(leftSemicircle, -90, -180, true);
        resultPath.lineTo(right - height / 2f, bottom);
        resultPath.arcTo(rightSemicircle, 90, -180, true);
        resultPath.lineTo(height / 2f, top);
        return resultPath;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        if (length() > 0) {
            canvas.drawPath(backgroundPath, backgroundPaint);
            if (strokePaint != null) canvas.drawPath(strokePath, strokePaint);
            // 文字居中绘制
            getPaint().setTextAlign(Paint.Align.CENTER);
            Paint.FontMetrics metrics = getPaint().getFontMetrics();
            // The baseline puts the middle of the font's top-to-bottom box at mid-height. For
            // example, a height of 40 with top -30 and bottom 8 gives 20 + 19 - 8 = 31.
            float textY = getHeight() / 2f + (metrics.bottom - metrics.top) / 2f - metrics.bottom;
            canvas.drawText(getText().toString(), (float) getWidth() / 2, textY, getPaint());
        } else {
            super.onDraw(canvas);
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only non-empty text gets a custom size; the layout params are cached on the first such
        // pass.
        if (length() > 0) {
            if (layoutParams == null) {
                layoutParams = getLayoutParams();
            }
            int measuredHeight = getMeasuredHeight();
            int measuredWidth = getMeasuredWidth();

            // Applies only when the layout height is not a positive fixed value, such as
            // wrap_content.
            if (layoutParams.height <= 0) {
                Paint.FontMetrics metrics = getPaint().getFontMetrics();
                float height = metrics.descent - metrics.ascent;
                int width = measuredWidth;
                if (getText().length() == 1) {
                    width = measuredHeight;
                }

                if (getText().length() > 1) {
                    // The extra width is a quarter of the text height, split half on each side.
                    // For example, a height of 40 makes the view 10 px wider, with 5 px of padding
                    // left and right.
                    int sidePadding = (int) (height / 4f);
                    int paddingValue = (int) Math.floor((float) sidePadding / 2f);
                    setPadding(paddingValue, 0, paddingValue, 0);
                    width += sidePadding;
                } else {
                    // A single character gets a width equal to the text height, so the capsule
                    // becomes a circle.
                    width = (int) height;
                }
                setMeasuredDimension(width, (int) height);
            }
        }
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (length() > 0) {
            float left = 0, top = 0;
            float right = getWidth();
            float bottom = getHeight();
            backgroundPath = createRoundedPath(left, top, right, bottom);

            if (strokePaint != null) {
                // The outline is drawn centered on its path, so insetting it by half the stroke
                // width keeps it inside the bounds; a width of 4 gives a 2 px inset.
                float offset = (float) strokeWidth / 2;
                left += offset;
                top += offset;
                right -= offset;
                bottom -= offset;
                strokePath = createRoundedPath(left, top, right, bottom);
            }
        }
    }

    /**
     * Only the paint changes; the paths stay as they were built.
     */
    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
        backgroundPaint.setColor(bgColor);
        invalidate();
    }
}
