/*
 * Shows a drawable through an image matrix that the user can pinch-zoom, drag, fling and
 * double-tap to zoom, optionally inside a fixed crop window drawn over a dimmed surround. onDraw
 * builds the starting matrix whenever refreshDrawable is set and records that scale as minScale.
 * Every later gesture edits the shared matrix, calls clampTranslation to keep the image within the
 * view or crop window, then applies it with setImageMatrix, which also runs the optional transform
 * callback. onTouch sends each event first to the tap detector, then to the scale detector, and
 * then handles drags and flings itself. Flings and double-tap zooms run as runnables that re-post
 * themselves to the view each frame.
 */
package club.bradelix.dianjian.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.RegionIterator;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.ImageView;
import android.widget.Scroller;

import androidx.appcompat.widget.AppCompatImageView;

import club.bradelix.dianjian.R;

import app.net.ImageUtils;

/**
 * 可以缩放的ImageView
 */
public class ZoomImageView extends AppCompatImageView implements ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener {

    // 图片的变化矩阵
    public Matrix matrix = new Matrix();
    /**
     * Scratch array reused by getScale so that reading the scale allocates nothing; getBitMapScale
     * reads the same entry into a fresh array instead.
     */
    public final float[] matrixValues = new float[9];
    // 记录上次手指滑动的坐标(多点移动的图片中心位置)
    public float lastFocusX = 0f;
    public float lastFocusY = 0f;
    // 记录上次手指数量
    public int lastPointerCount = 0;
    // 用于缩放手势
    public final ScaleGestureDetector scaleDetector;
    // 用于其他手势
    public final GestureDetector gestureDetector;
    // 是否正在惯性滚动
    public boolean isFlinging = false;
    // 追踪手指速度
    public VelocityTracker velocityTracker;
    // 惯性滚动runnable
    public FlingRunnable flingRunnable;
    // 是否正在进行动画（双击时）
    public boolean isAnimating = false;
    // 下一次双击是否放大
    public boolean zoomInNext = true;
    // 本次触摸是否仍可把横向滑动交给父控件处理
    public boolean allowInterceptTouch = true;

    // 最小缩放比例
    public float minScale;
    /**
     * When true, the next onDraw discards the current matrix and rebuilds the fitted, centred
     * start position. The flag is cleared right after, so zoom and pan survive later redraws until
     * setRefreshDrawable(true) is called.
     */
    public boolean refreshDrawable = true;

    // 裁剪窗口
    public Rect cropRect;
    /**
     * Crop window edges in view pixels, given as absolute left/top/right/bottom positions rather
     * than insets, since the window width is taken as cropRight - cropLeft.
     */
    public int cropLeft = -1, cropTop, cropRight, cropBottom;
    /**
     * shadePaint fills the area outside the crop window with black at alpha 90 of 255; borderPaint
     * strokes the window edge in white.
     */
    public final Paint shadePaint, borderPaint;
    /**
     * View area minus the crop window, computed together with cropRect and walked rectangle by
     * rectangle in onDraw.
     */
    public Region outsideRegion;

    // 图片相对于裁剪区域是否中心裁剪
    public boolean centerCropInCropWindow;
    /**
     * True only when at least one crop edge is above zero. It chooses between crop-window bounds
     * and whole-view bounds in fitting, clamping, flinging and crop reporting.
     */
    public boolean hasCropArea;

    /**
     * Reused by the region iterator so that drawing the shade creates no new rectangle per band.
     */
    public final Rect regionRect = new Rect();
    /**
     * Runs after every setImageMatrix, so it sees the initial layout from onDraw as well as each
     * zoom, drag, fling and animation step.
     */
    public Runnable transformCallback;

    /**
     * Forces the MATRIX scale type so the image is placed only by the matrix, and makes this view
     * its own touch listener. Crop edges read from XML are truncated to whole pixels, and negative
     * values become 0.
     */
    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setScaleType(ImageView.ScaleType.MATRIX);
        setOnTouchListener(this);
        scaleDetector = new ScaleGestureDetector(context, this);
        gestureDetector = new GestureDetector(context, new GestureListener());
        if (attrs != null) {
            TypedArray attr = getContext().obtainStyledAttributes(attrs, R.styleable.ZoomImageView2);
            cropLeft = (int) attr.getDimension(R.styleable.ZoomImageView2_cropLeft, 0);
            cropTop = (int) attr.getDimension(R.styleable.ZoomImageView2_cropTop, 0);
            cropRight = (int) attr.getDimension(R.styleable.ZoomImageView2_cropRight, 0);
            cropBottom = (int) attr.getDimension(R.styleable.ZoomImageView2_cropBottom, 0);
            centerCropInCropWindow = attr.getBoolean(R.styleable.ZoomImageView2_centerCropInCropWindow, false);
            attr.recycle();
            if (cropLeft < 0) cropLeft = 0;
            if (cropTop < 0) cropTop = 0;
            if (cropRight < 0) cropRight = 0;
            if (cropBottom < 0) cropBottom = 0;
            hasCropArea = cropLeft > 0 || cropTop > 0 || cropRight > 0 || cropBottom > 0;
        }
        // The border stroke is the screen density truncated to whole pixels; for example, density
        // 2.75 gives a 2 px line.
        float scale = ImageUtils.getScreenDensity(context);
        shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadePaint.setStyle(Paint.Style.FILL);
        shadePaint.setColor(Color.argb(90, 0, 0, 0));
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth((int) scale);
        borderPaint.setColor(Color.WHITE);
    }

    /**
     * Reads the horizontal scale entry. Every postScale in this class uses equal x and y factors,
     * so this value stands for the image zoom.
     */
    public float getBitMapScale() {
        float[] floats = new float[9];
        matrix.getValues(floats);
        return floats[0];
    }

    public Matrix getBitmapMatrix() {
        return matrix;
    }

    /**
     * Returns the largest factor no greater than 1 that fits a w×h image inside the desired box,
     * so small images are never enlarged. Example: box 1080×1920 and image 2160×1000; only the
     * width overflows, giving 1080/2160 = 0.5.
     */
    public static float computeFitScale(int desiredWidth, int desiredHeight, int w, int h) {
        if (w <= desiredWidth && h <= desiredHeight) return 1f; // don't scale up image
        if (w > desiredWidth && h > desiredHeight) return Math.min(1f * desiredWidth / w, 1f * desiredHeight / h);
        else if (w > desiredWidth) return 1f * desiredWidth / w;
        else if (h > desiredHeight) return 1f * desiredHeight / h;
        else return 1f;
    }

    /**
     * @param centerCrop 若为true，则先按控件大小适配图片，若在裁剪窗口中未占满则继续放大
     *                   若为false，则直接按裁剪窗口缩放图片，使图片占满裁剪窗口
     */
    public void setCenterCropInCropWindow(boolean centerCrop) {
        // Only affects the next matrix rebuild in onDraw, so an image already on screen keeps its
        // layout until refreshDrawable is set again.
        this.centerCropInCropWindow = centerCrop;
    }

    public void setRefreshDrawable(boolean refresh) {
        refreshDrawable = refresh;
    }

    public void setOnTransform(Runnable runnable) {
        this.transformCallback = runnable;
    }

    @Override
    public void setImageMatrix(Matrix matrix) {
        super.setImageMatrix(matrix);
        if (transformCallback != null) {
            transformCallback.run();
        }
    }

    /**
     * 设置裁剪窗口的边界，负值按0处理；全部为0时不启用裁剪窗口
     */
    public final void setCropArea(int cropLeft, int cropTop, int cropRight, int cropBottom) {
        // Negative edges are raised to 0. When all four end up 0, the crop window is switched off
        // and the previous edges stay stored but are ignored while hasCropArea is false.
        if (cropLeft < 0) cropLeft = 0;
        if (cropTop < 0) cropTop = 0;
        if (cropRight < 0) cropRight = 0;
        if (cropBottom < 0) cropBottom = 0;
        hasCropArea = cropLeft > 0 || cropTop > 0 || cropRight > 0 || cropBottom > 0;
        if (hasCropArea) {
            this.cropLeft = cropLeft;
            this.cropTop = cropTop;
            this.cropRight = cropRight;
            this.cropBottom = cropBottom;
            // Dropping cropRect makes the next onDraw rebuild it and the outside region from the
            // new edges. The image matrix itself is not recomputed unless refreshDrawable is set.
            cropRect = null;
        }
        invalidate();
    }

    /**
     * 获取裁剪区域相对于图片左上角的位置
     *
     * @return 裁剪区域相对于图片左上角的位置
     */
    public RectF getCropAreaRelativeToBitmap() {
        // Values are in view pixels, measured from the image's current top-left corner and not
        // divided by the zoom. Example: cropLeft 240 with the image's left edge at 90 gives left
        // 150.
        RectF mRectF = getMatrixRectF();
        RectF rectF = new RectF();
        if (hasCropArea) {
            // 相对于图片坐标系的位置
            rectF.left = (int) (cropLeft - mRectF.left);
            rectF.top = (int) (cropTop - mRectF.top);
            // cropRect is created in onDraw, so this branch needs a draw to have happened after
            // the crop window was set.
            rectF.right = rectF.left + cropRect.width();
            rectF.bottom = rectF.top + cropRect.height();
        } else {
            // 整个控件区域相对于图片坐标系的位置
            rectF.left = (int) -mRectF.left;
            rectF.top = (int) -mRectF.top;
            rectF.right = rectF.left + getWidth();
            rectF.bottom = rectF.top + getHeight();
        }
        return rectF;
    }

    /**
     * Maps the drawable's intrinsic bounds through the matrix to find where the image sits on
     * screen. With no drawable it returns an empty rect at 0,0.
     */
    public RectF getMatrixRectF() {
        Drawable d = getDrawable();
        RectF r = new RectF();
        if (d != null) {
            // 图片的位置由图片矩阵决定，故获取图片边框的坐标变化
            r.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            matrix.mapRect(r);
        }
        return r;
    }

    public float getScale() {
        matrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // A rebuild happens only on request; otherwise the matrix left by earlier gestures is
        // kept. With no drawable it returns before drawing anything, crop overlay included, and
        // the flag stays set.
        if (refreshDrawable) {
            matrix.reset();
            Drawable d = getDrawable();
            if (d == null) return;
            final int dWidth = d.getIntrinsicWidth();
            final int dHeight = d.getIntrinsicHeight();
            float scale = 1;
            if (hasCropArea) {
                int cropWidth = cropRight - cropLeft;
                int cropHeight = cropBottom - cropTop;
                // Cover mode: the larger of the two ratios makes both sides at least fill the
                // window. Example: 600×600 window and 1200×800 image give max(0.5, 0.75) = 0.75,
                // so the image becomes 900×600.
                if (!centerCropInCropWindow) { // 保留图片已填满裁剪窗口
                    scale = Math.max(1f * cropWidth / dWidth, 1f * cropHeight / dHeight);
                } else { // 图片尽量填满裁剪窗口
                    // First fit the image to the view without enlarging it, then enlarge just
                    // enough that neither side falls short of the window. Example: view 1080×1920,
                    // image 400×300 (fit 1) and window 600×600; both sides are short, so max(1.5,
                    // 2) = 2 and the image becomes 800×600.
                    float scaleFit = computeFitScale(getWidth(), getHeight(), dWidth, dHeight);
                    float fitScaledWidth = dWidth * scaleFit;
                    float fitScaledHeight = dHeight * scaleFit;
                    float resultScale = 1;
                    if (fitScaledWidth < cropWidth && fitScaledHeight < cropHeight) {
                        // scaleFit还需放大至能占满裁剪窗口为止
                        resultScale = Math.max(1f * cropWidth / fitScaledWidth, 1f * cropHeight / fitScaledHeight);
                    } else if (fitScaledWidth < cropWidth) {
                        resultScale = 1f * cropWidth / fitScaledWidth;
                    } else if (fitScaledHeight < cropHeight) {
                        resultScale = 1f * cropHeight / fitScaledHeight;
                    }
                    scale = scaleFit * resultScale;
                }
            } else { // 不需版定裁剪框，故居中显示图片
                scale = computeFitScale(getWidth(), getHeight(), dWidth, dHeight);
            }
            matrix.postScale(scale, scale);
            // 确定平移使中心重合
            float translateX, translateY;
            if (hasCropArea) {
                // Centres the scaled image on the crop window's centre. Example: a window from 240
                // to 840 and an image 900 wide give 540 - 450 = 90.
                translateX = cropLeft + (cropRight - cropLeft) / 2f - (dWidth * scale) / 2f;
                translateY = cropTop + (cropBottom - cropTop) / 2f - (dHeight * scale) / 2f;
            } else {
                translateX = (getWidth() - dWidth * scale) / 2f;
                translateY = (getHeight() - dHeight * scale) / 2f;
            }
            matrix.postTranslate(translateX, translateY);

            // 设置图片矩阵
            setImageMatrix(matrix);
            // This starting scale becomes the zoom-out floor, and pinch and double-tap both cap
            // zoom-in at 20 times it.
            minScale = scale;
            refreshDrawable = false;
        }
        super.onDraw(canvas);

        if (hasCropArea) {
            // The crop rectangle and outside region are built on the first draw and reused until
            // setCropArea clears cropRect. They use the view size at the moment they are built.
            if (cropRect == null) {
                // 裁剪区域（固定的）
                cropRect = new Rect(cropLeft, cropTop, cropRight, cropBottom);
                // 在裁剪区域之外的区域
                Region fullRegion = new Region(new Rect(0, 0, getWidth(), getHeight()));
                Region cropRegion = new Region(cropRect);
                outsideRegion = new Region();
                outsideRegion.op(fullRegion, cropRegion, Region.Op.DIFFERENCE);// 补集
            }

            // 绘制灰色半透明区域
            RegionIterator iter = new RegionIterator(outsideRegion);
            // The region difference can yield several bands, such as above, below, left and right
            // of the window, and each one is filled in turn.
            while (iter.next(regionRect)) {
                canvas.drawRect(regionRect, shadePaint);
            }
            // 绘制白色边框
            canvas.drawRect(cropRect, borderPaint);

        }
    }

    // 限制平移范围
    public final void clampTranslation() {
        // Computes one corrective shift and applies it to the matrix without pushing it, so
        // callers must call setImageMatrix afterwards. On each axis, an image larger than the
        // bounds is snapped so no gap shows at an edge, and a smaller one is centred.
        RectF mRectF = getMatrixRectF();
        float maxTranslateX = 0;
        float maxTranslateY = 0;
        if (!hasCropArea) {
            int width = getWidth();
            int height = getHeight();
            // Example without a crop window: with a view 1080 wide, an image 1500 wide whose left
            // edge is at 50 is shifted by -50. An image 800 wide whose left edge is at 100 is
            // shifted by 540 - 500 = 40 to centre it.
            if (mRectF.width() >= width) { // the rect is at least as wide as the view
                if (mRectF.left > 0) {
                    maxTranslateX = -mRectF.left;
                } else if (mRectF.right < width) {
                    maxTranslateX = width - mRectF.right;
                }
            } else { // center the rect
                maxTranslateX = (width / 2f) - (mRectF.left + mRectF.width() / 2f);
            }

            if (mRectF.height() > height) {
                if (mRectF.top > 0) {
                    maxTranslateY = -mRectF.top;
                } else if (mRectF.bottom < height) {
                    maxTranslateY = height - mRectF.bottom;
                }
            } else { // center the rect
                maxTranslateY = (height / 2f) - (mRectF.top + mRectF.height() / 2f);
            }
        } else { // 有裁剪区域
            // Same rules with the crop window as the bounds, so an image large enough covers the
            // window and a smaller one is centred in it.
            int width = cropRight - cropLeft;
            int height = cropBottom - cropTop;
            //限制平移不能离开裁剪区域
            if (mRectF.width() >= width) {
                if (mRectF.left > cropLeft) {
                    maxTranslateX = cropLeft - mRectF.left;
                } else if (mRectF.right < cropRight) {
                    maxTranslateX = cropRight - mRectF.right;
                }
            } else { // center the rect
                maxTranslateX = cropLeft + width / 2f - (mRectF.left + mRectF.width() / 2f);
            }
            if (mRectF.height() > height) {
                if (mRectF.top > cropTop) {
                    maxTranslateY = cropTop - mRectF.top;
                } else if (mRectF.bottom < cropBottom) {
                    maxTranslateY = cropBottom - mRectF.bottom;
                }
            } else { // center the rect
                maxTranslateY = cropTop + height / 2f - (mRectF.top + mRectF.height() / 2f);
            }
        }
        // apply the translation to the matrix.
        matrix.postTranslate(maxTranslateX, maxTranslateY);
    }

    @Override
    public final boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning true lets the detector keep sending onScale for this gesture.
        return true;
    }

    @Override
    public final boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        // 没有图片时不缩放
        Drawable d = getDrawable();
        if (d == null) {
            return true;
        }

        // 当前缩放比例
        float scale = getScale();
        // 变化因子
        float scaleFactor = scaleGestureDetector.getScaleFactor();
        // 允许最大缩放倍率
        float mMaxScale = minScale * 20;


        // Acts only when the pinch moves toward a limit not yet reached; the factor is then
        // trimmed so the result lands exactly on the limit. Example: minScale 0.5 (cap 10),
        // current scale 9 and factor 1.2 give 10.8, which exceeds 10, so the factor becomes 10/9.
        if ((scaleFactor > 1 && scale < mMaxScale) || (scaleFactor < 1 && scale > minScale)) {
            if (scaleFactor * scale > mMaxScale) {
                scaleFactor = mMaxScale / scale;
            } else if (scaleFactor * scale < minScale) {
                scaleFactor = minScale / scale;
            }
            // 以手势焦点为中心按变化因子缩放图片
            matrix.postScale(
                    scaleFactor,
                    scaleFactor,
                    scaleGestureDetector.getFocusX(),
                    scaleGestureDetector.getFocusY());

            // 校正缩放后图片位置
            clampTranslation();
            // 重新设置图片矩阵
            setImageMatrix(matrix);
        }

        // Returning true even when nothing changed makes the detector measure the next factor from
        // this event, so the zoom does not jump once it moves off a limit.
        return true;
    }

    @Override
    public final void onScaleEnd(ScaleGestureDetector detector) {

    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // An event consumed by the tap detector, such as a double tap, skips scaling and dragging
        // for that event.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        // 缩放检测
        scaleDetector.onTouchEvent(event);

        // 移动检测
        // 当前手指数量
        int pointerCount = event.getPointerCount();
        // 获取多指触碰中心
        float x = 0f;
        float y = 0f;
        // Panning follows the average of all pointers, so a two-finger gesture both zooms and
        // moves by its midpoint.
        for (int i = 0; i < pointerCount; i++) {
            x += event.getX(i);
            y += event.getY(i);
        }
        x /= pointerCount;
        y /= pointerCount;

        // 手指数量变化时重新记录中心位置
        if (pointerCount != lastPointerCount) {
            this.lastFocusX = x;
            this.lastFocusY = y;
        }
        lastPointerCount = pointerCount;

        // 追踪滑动手指的滑动速度，提供给fling手势
        // 触摸事件开始时创建速度对象
        if (velocityTracker == null) {
            // Created on the first event of a touch, and recycled on up, on cancel, or when a
            // swipe is handed to the parent.
            velocityTracker = VelocityTracker.obtain();
        }
        // 传递移动事件传递给速度对象
        velocityTracker.addMovement(event);

        // 如果再次触摸停止fling手势
        if (flingRunnable != null) {
            // 马上停止fling手势
            flingRunnable.scroller.forceFinished(true);
        }

        // getAction() keeps the pointer index, so secondary finger down and up events match no
        // case here; the pointer-count check above covers them.
        switch (event.getAction()) {
            // 当按下的时候
            case MotionEvent.ACTION_DOWN: {
                allowInterceptTouch = true;
                // 记录点击坐标位置
                this.lastFocusX = x;
                this.lastFocusY = y;
                RectF mRectF = getMatrixRectF();
                // Only an image wider than the view claims the touch stream from the parent at
                // once; an image exactly as wide leaves that choice to the first move.
                if (mRectF.width() > getWidth()) {
                    // 请求父控件不要拦截事件
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
            }
            break;
            // 当松开的时候
            case MotionEvent.ACTION_UP: {
                // 1000 provides pixels per second 计算当前的速度（pixels each 1 sec）
                velocityTracker.computeCurrentVelocity(1000);
                // 获取X,Y方向上的移动速度
                float vX = velocityTracker.getXVelocity(), vY = velocityTracker.getYVelocity();
                // 判断手指移动的速度是否大于规定的最小速度，如果是则fling
                if (Math.abs(vX) > 1000 || Math.abs(vY) > 1000) {
                    flingRunnable = new FlingRunnable(getContext(), vX, vY);
                    RectF mRectF = getMatrixRectF();
                    int left = 0, right = 0, top = 0, bottom = 0;
                    if (!hasCropArea) {
                        left = 0;
                        right = getWidth();
                        top = 0;
                        bottom = getHeight();
                    } else {
                        left = cropLeft;
                        top = cropTop;
                        right = cropRight;
                        bottom = cropBottom;
                    }
                    int startX = 0;
                    int endX = 0;
                    int startY = 0;
                    int endY = 0;
                    // 判断手指移动方向是否在X轴方向
                    if (vX > 0 && mRectF.left < left) {
                        endX = Math.round(left - mRectF.left);
                        isFlinging = true;
                    } else if (vX < 0 && mRectF.right > right) {
                        startX = Math.round(right - mRectF.right);
                        isFlinging = true;
                    }

                    // 判断手指移动方向是否在Y轴方向
                    if (vY > 0 && mRectF.top < top) {
                        endY = Math.round(top - mRectF.top);
                        isFlinging = true;
                    } else if (vY < 0 && mRectF.bottom > bottom) {
                        startY = Math.round(bottom - mRectF.bottom);
                        isFlinging = true;
                    }

                    // 如果以fling的方式移动
                    if (isFlinging) {
                        // 框架提供了scroller工具类，因此可用它来记录X,Y轴当前的坐标
                        flingRunnable.scroller.fling(
                                0, 0,    //开始X/Y坐标值
                                Math.round(vX), Math.round(vY),
                                startX, endX, startY, endY
                        );
                        post(flingRunnable); // 提交执行
                    }
                }
                // Resetting the count makes the next touch re-anchor its focus point.
                lastPointerCount = 0;
                if (this.velocityTracker != null) {
                    // 释放手势对象
                    this.velocityTracker.clear();
                    this.velocityTracker.recycle();
                    this.velocityTracker = null;
                }
            }
            break;

            case MotionEvent.ACTION_MOVE: {
                float mTranslateX = x - lastFocusX;
                float mTranslateY = y - lastFocusY;
                // 更新坐标位置
                lastFocusX = x;
                lastFocusY = y;

                RectF mRectF = getMatrixRectF();

                //图片宽度与控件相同时，横向滑动交给父控件处理
                if (allowInterceptTouch && Math.abs(mTranslateX) > Math.abs(mTranslateY)
                        && mRectF.width() == getWidth()) {
                    lastPointerCount = 0;
                    if (this.velocityTracker != null) {
                        // 释放手势对象
                        this.velocityTracker.clear();
                        this.velocityTracker.recycle();
                        this.velocityTracker = null;
                    }
                    return true;
                } else {
                    // Once the view keeps a move, it keeps the rest of this touch;
                    // allowInterceptTouch returns to true only on the next ACTION_DOWN.
                    allowInterceptTouch = false;
                    if (mRectF.width() > getWidth()) {
                        // 请求父控件不要拦截事件
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                // Moves by the change in focus point, then clamps so the image cannot be dragged
                // past the bounds.
                matrix.postTranslate(mTranslateX, mTranslateY);

                clampTranslation(); // 检测边界
                // 重新设置矩阵使生效
                setImageMatrix(matrix);
            }
            break;

            // 当取消事件产生时:当父控件（例如ViewPager）截获事件时
            case MotionEvent.ACTION_CANCEL: {
                // Cancel arrives when the parent intercepts; only the tracker is released here,
                // and no fling is started.
                if (this.velocityTracker != null) {
                    // 释放手势对象
                    this.velocityTracker.clear();
                    this.velocityTracker.recycle();
                    this.velocityTracker = null;
                }
                break;
            }
        }
        // Every remaining event is consumed so the view keeps receiving the rest of the touch
        // stream.
        return true;
    }

    /**
     * 惯性滚动手势
     */
    public final class FlingRunnable implements Runnable {

        /**
         * Holds the fling position as an offset from 0; run applies only the change since the
         * previous frame.
         */
        public final Scroller scroller;
        // 记录当前已移动的位置
        public int lastScrollX = 0, lastScrollY = 0;

        public FlingRunnable(Context context, float velocityX, float velocityY) {
            scroller = new Scroller(context);
        }

        @Override
        public void run() {
            // Stops once the scroller has finished on its own or was force-finished by a new
            // touch.
            if (scroller.isFinished()) return;

            // 如果还在滚动
            if (isFlinging) {
                // 返回true表示可以滚动，返回false表示已经滚动停止
                if (scroller.computeScrollOffset()) {
                    // 获取当前坐标
                    int newX = scroller.getCurrX();
                    int newY = scroller.getCurrY();
                    // 算出与上次的偏移量(移动的坐标)
                    float tranX = newX - lastScrollX;
                    float tranY = newY - lastScrollY;
                    // 将偏移量更新到matrix中
                    matrix.postTranslate(tranX, tranY);
                    // 修正位置
                    clampTranslation();
                    // 重新赋值矩阵
                    setImageMatrix(matrix);
                    // 记录当前坐标
                    lastScrollX = newX;
                    lastScrollY = newY;
                    // 继续执行fling runnable
                    post(this);
                }
            }
        }
    }

    /**
     * 双击缩放动画手势
     */
    public final class DoubleTapZoomRunnable implements Runnable {

        // 缩放的中心点
        public final float focusX, focusY;
        // 缩放比例
        public final float targetScale;

        /**
         * Each animation frame multiplies the zoom by 1.07 when zooming in or 0.93 when zooming
         * out, around the tapped point.
         */
        public DoubleTapZoomRunnable(boolean zoomIn, float focusX, float focusY) {
            this.focusX = focusX;
            this.focusY = focusY;
            if (zoomIn)
                this.targetScale = 1.07f;
            else
                this.targetScale = 0.93f;
        }

        @Override
        public void run() {
            // 允许最大缩放倍率
            float mMaxScale = minScale * 20;

            // The last step is trimmed so it lands exactly on the limit. Example: with minScale
            // 0.5 (cap 10), zooming in from 0.5 at 7% per frame stays below 10 for 44 frames, and
            // the 45th frame is trimmed to land on 10.
            float currentScale = getScale();
            float nextScale = currentScale * targetScale;
            float deltaScale = targetScale;
            if (nextScale > mMaxScale) {
                deltaScale = mMaxScale / currentScale;
            } else if (nextScale < minScale) {
                deltaScale = minScale / currentScale;
            }
            matrix.postScale(deltaScale, deltaScale, focusX, focusY);
            clampTranslation();
            setImageMatrix(matrix);

            // Finished 结束  Iteratively 迭代
            if (zoomInNext && nextScale < mMaxScale) {
                post(this);
            } else if (!zoomInNext && nextScale > minScale) {
                post(this);
            } else { // Finished the animation
                isAnimating = false;
                zoomInNext = !zoomInNext;
            }
        }
    }

    /**
     * 其他手势监听
     */
    public final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        // 双击放大、缩小
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Double taps during an animation are ignored, so only one zoom runnable runs at a
            // time.
            if (isAnimating) return true;
            isAnimating = true;
            post(new DoubleTapZoomRunnable(zoomInNext, e.getX(), e.getY()));
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Single taps are passed on as clicks only after the detector has ruled out a double
            // tap.
            performClick();
            return super.onSingleTapConfirmed(e);
        }
    }

}
