/*
 * Draws a ShapeDrawable filled with a bitmap on top of the normal image view content, scaled like
 * centerCrop, with an optional outline stroke. setShapeBitmap installs a clamped bitmap shader on
 * the shape's paint and clears the cached bounds. The next onDraw rebuilds the bounds from the
 * current view size, along with the shader's scale-and-translate matrix.
 */
package club.bradelix.dianjian.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

public class ShapeDrawableImageView extends AppCompatImageView {

    public Bitmap bitmap;
    public ShapeDrawable shape;
    public Rect bounds;
    public BitmapShader shader;
    public Matrix matrix;
    public Paint strokePaint;

    public ShapeDrawableImageView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public final void setShapeBitmap(ShapeDrawable shape, Bitmap bitmap, Integer strokeWidth, Integer strokeColor) {
        final Paint paint = shape.getPaint();
        this.shader = new BitmapShader(this.bitmap = bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        this.shape = shape;
        // An outline is kept only when both width and colour are given; otherwise any earlier
        // stroke paint is dropped.
        if (strokeWidth != null && strokeColor != null) {
            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setColor(strokeColor);
            strokePaint.setStrokeWidth(strokeWidth);
            strokePaint.setStyle(Paint.Style.STROKE);
        } else if (strokePaint != null) {
            strokePaint = null;
        }
        // Forces the next draw to recompute the bounds and the matrix for the new bitmap.
        bounds = null;
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (shape != null) {
            // Bounds are computed once per setShapeBitmap call, so a later size change keeps the
            // old bounds.
            if (bounds == null) {
                this.matrix = new Matrix();
                bounds = new Rect(0, 0, getWidth(), getHeight());
                shape.setBounds(bounds);
                // centerCrop
                if (bitmap != null) {
                    // The larger of the two ratios makes the bitmap cover the whole view, and the
                    // offsets centre the overflow. For example, a 400x400 bitmap in a 200x100 view
                    // gives scale 0.5 and offsets 0 and -50.
                    final float scale = Math.max(bounds.width() * 1f / bitmap.getWidth(),
                            bounds.height() * 1f / bitmap.getHeight());
                    final float offsetLeft = bounds.left - (bitmap.getWidth() * scale - bounds.width()) / 2;
                    final float offsetTop = bounds.top - (bitmap.getHeight() * scale - bounds.height()) / 2;
                    matrix.setScale(scale, scale);
                    matrix.postTranslate(offsetLeft, offsetTop);
                    shader.setLocalMatrix(matrix);
                }
            }
            shape.draw(canvas);
            // The stroke reuses the shape that setBounds resized and is drawn over the fill.
            if (strokePaint != null) shape.getShape().draw(canvas, strokePaint);
        }
    }

}
