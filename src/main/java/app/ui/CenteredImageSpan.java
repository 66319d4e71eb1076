/*
 * Draws an image inside text, padded by offset on both sides and placed around the middle of the
 * line rather than on the baseline. getSize reserves the image width plus twice the padding. It
 * also copies the paint's own font metrics into the result, so the line keeps the text's height.
 * draw translates the canvas to the computed spot and draws the image there. Both methods reach
 * the drawable through a weak reference and call getDrawable again once that reference has been
 * cleared.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import java.lang.ref.WeakReference;

public final class CenteredImageSpan extends ImageSpan {
    /**
     * Horizontal gap placed before the image, and counted again after it in the reported width.
     */
    public final float offset;
    public WeakReference<Drawable> drawableRef;

    public CenteredImageSpan(BitmapDrawable drawable, float padding) {
        super(drawable, 1);
        offset = padding;
    }

    @Override
    public final void draw(Canvas canvas, CharSequence charsequence, int start, int end,
                           float x, int top, int baseline, int bottom,
                           Paint paint) {
        Drawable drawableToDraw = null;
        if (drawableRef != null)
            drawableToDraw = drawableRef.get();
        if (drawableToDraw == null) {
            drawableToDraw = getDrawable();
            drawableRef = new WeakReference<>(drawableToDraw);
        }
        // save/restore keeps this translation from carrying over to later drawing on the shared
        // canvas.
        canvas.save();
        Paint.FontMetricsInt fontmetricsint = paint.getFontMetricsInt();
        // baseline + bottom - (bottom-top)/2 is the centre of the line box; subtracting half of
        // descent-ascent puts the image top there. E.g. with top -40, bottom 10, ascent -35,
        // descent 9 and baseline 100, the result is 100 - 15 - 22 = 63, so an image 44px tall is
        // centred.
        float verticalCenter =
                (baseline - ((float)(fontmetricsint.bottom - fontmetricsint.top) / 2.0F - (float)fontmetricsint.bottom)) -
                ((float)(fontmetricsint.descent - fontmetricsint.ascent) / 2.0F);
        canvas.translate(x + offset, verticalCenter);
        drawableToDraw.draw(canvas);
        canvas.restore();
    }

    @Override
    public final int getSize(Paint paint, CharSequence text, int start, int end,
                       Paint.FontMetricsInt fontmetricsint) {
        Drawable drawableToDraw = null;
        if (drawableRef != null)
            drawableToDraw = drawableRef.get();
        if (drawableToDraw == null) {
            drawableToDraw = getDrawable();
            drawableRef = new WeakReference<>(drawableToDraw);
        }
        // The width comes from the drawable's bounds, which must be set beforehand; an unset Rect
        // has right = 0, so only the padding would count.
        Rect drawableRect = drawableToDraw.getBounds();
        if(fontmetricsint != null) {
            Paint.FontMetricsInt basicMetric = paint.getFontMetricsInt();
            fontmetricsint.ascent = basicMetric.ascent;
            fontmetricsint.descent = basicMetric.descent;
            fontmetricsint.top = basicMetric.top;
            fontmetricsint.bottom = basicMetric.bottom;
        }
        // E.g. bounds.right 48 and offset 6 report a width of 60.
        return (int)((float)drawableRect.right + offset * 2.0F);
    }
}
