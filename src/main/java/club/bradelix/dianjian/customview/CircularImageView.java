/*
 * An ImageView that draws its bitmap through a BitmapShader clipped to a centered circle, with an
 * optional background fill and border ring. Constructor attributes decide whether the background
 * and border paints exist, and setBgColor and setBorder rebuild them later. onDraw casts the
 * drawable to BitmapDrawable, so other drawable types are not supported. It notices a bitmap
 * change by object identity, rebuilds the shader, then applies a center-crop matrix before drawing
 * background, image and border in that order.
 */
package club.bradelix.dianjian.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import club.bradelix.dianjian.R;

import app.net.ImageUtils;

public class CircularImageView extends AppCompatImageView {

    public Bitmap sourceBitmap;
    public BitmapShader imageShader;
    public Matrix shaderMatrix;

    public RectF imageBounds;
    public Paint imagePaint;
    public Paint bgPaint;

    /**
     * Null means the attribute was not given. The matching paint is only created when a value is
     * present.
     */
    public Integer borderColor = null;
    public Integer borderWidth = null;
    public Integer bgColor = null;

    public RectF borderBounds;
    public Paint borderPaint;

    public float density;

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = ImageUtils.getScreenDensity(context);
        if (attrs != null) {
            TypedArray a;
            a = getContext().obtainStyledAttributes(attrs, R.styleable.CircularImageView);
            if (a.hasValue(1)) {
                borderColor = a.getColor(1, 0xffffffff);
            }
            if (a.hasValue(2)) {
                borderWidth = a.getDimensionPixelSize(2, -1);
            }
            if (a.hasValue(0)) {
                bgColor = a.getColor(0, 0xffffffff);
            }
            a.recycle();
        }
        imageBounds = new RectF();
        shaderMatrix = new Matrix();
        imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (bgColor != null) {
            bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bgPaint.setStyle(Paint.Style.FILL);
            bgPaint.setColor(bgColor);
        }
        if (borderWidth != null) {
            borderBounds = new RectF();
            borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            borderPaint.setStrokeWidth(borderWidth);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setColor(borderColor);
        }
    }

    /**
     * Null drops the background paint so no fill is drawn, but the stored bgColor is kept.
     */
    public void setBgColor(Integer color) {
        if (color == null) {
            bgPaint = null;
        } else {
            bgColor = color;
            bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bgPaint.setStyle(Paint.Style.FILL);
            bgPaint.setColor(color);
        }
        invalidate();
    }

    /**
     * The width is given in dp and converted to pixels, e.g. 2 at density 3 gives 6. A result of 0
     * clears borderBounds, which is what disables the border in onDraw. The paint is kept for
     * reuse.
     */
    public final void setBorder(int borderWidth, int borderColor) {
        borderWidth = (int) (borderWidth * density);
        if (borderWidth == 0) {
            borderBounds = null;
        } else {
            if (borderBounds == null) {
                borderBounds = new RectF();
                borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                borderPaint.setStyle(Paint.Style.STROKE);
            }
            this.borderColor = borderColor;
            borderPaint.setColor(borderColor);
            this.borderWidth = borderWidth;
            borderPaint.setStrokeWidth(borderWidth);
        }
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // Set when the bitmap changed and the shader must be rebuilt before drawing.
        boolean isShaderSet = false;
        if (sourceBitmap == null) {
            if (getDrawable() != null) {
                Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
                if (bitmap != null) {
                    sourceBitmap = bitmap;
                    isShaderSet = true;
                }
            }
        } else {
            // 发现source drawable出现变动
            if (getDrawable() != null) {
                Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
                // The comparison is by reference, so only a different Bitmap object triggers a
                // rebuild.
                if (sourceBitmap != bitmap) {
                    sourceBitmap = bitmap;
                    isShaderSet = true;
                }
            } else {
                // With the drawable removed, the cached bitmap is cleared and only the background
                // and border are drawn.
                sourceBitmap = null;
            }
        }
        if (isShaderSet) {
            imageShader = new BitmapShader(sourceBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            imagePaint.setShader(imageShader);
        }
        // l, t, w and h describe the content area inside the padding.
        float l = getPaddingLeft(), t = getPaddingTop();
        float w = getWidth() - l - getPaddingRight(), h = getHeight() - t - getPaddingBottom();
        // 取较短边作为圆的直径并居中
        if (w >= h) {
            // Example: w 200 and h 100 move l right by 50 and make w 100, giving a centered
            // 100×100 square.
            l = l + (w - h) / 2f;
            w = h;
        } else {
            t = t + (h - w) / 2f;
        }
        imageBounds.set(l, t, l + w, w + t);
        // The background is drawn first so the image covers it.
        if (bgPaint != null) canvas.drawOval(imageBounds, bgPaint);
        if (sourceBitmap != null) {
            if (sourceBitmap != null) {
                float targetWidth = (float) imageBounds.width();
                float targetHeight = (float) imageBounds.height();
                float scaleX = targetWidth * 1f / sourceBitmap.getWidth();
                float scaleY = targetHeight * 1f / sourceBitmap.getHeight();
                // The larger scale fills the circle and crops the overflow (center-crop). For
                // example, a 400×200 bitmap in 100×100 bounds gives scales 0.25 and 0.5, so 0.5 is
                // used. The bitmap becomes 200×100 and is shifted left by 50 to center it.
                float scale = Math.max(scaleX, scaleY);
                float topY = imageBounds.top - (scale * sourceBitmap.getHeight() - imageBounds.height()) / 2f;
                float leftX = imageBounds.left - (scale * sourceBitmap.getWidth() - imageBounds.width()) / 2f;
                shaderMatrix.setScale(scale, scale);
                shaderMatrix.postTranslate(leftX, topY);
                imageShader.setLocalMatrix(shaderMatrix);
            }
            canvas.drawOval(imageBounds, imagePaint);
        }
        // The border is drawn last, on top. It is inset by half its width so the stroke stays
        // inside the image bounds.
        if (borderBounds != null) {
            borderBounds.set(imageBounds);
            float insetValue = (float) borderWidth / 2f;
            borderBounds.inset(insetValue, insetValue);
            canvas.drawOval(borderBounds, borderPaint);
        }
    }
}
