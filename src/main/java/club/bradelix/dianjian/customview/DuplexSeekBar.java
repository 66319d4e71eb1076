/*
 * Draws a horizontal range slider with one or two circular bitmap thumbs over a track and turns
 * drags into integer values between min and max. The constructor reads the range, initial values
 * and styling; layout converts the initial values to pixel positions once; onTouchEvent picks and
 * drags a thumb and reports the mapped value to OnRangeChangeListener; onDraw paints the track,
 * the segment between the thumbs, then the thumbs. Thumb centres stay within leftBound..rightBound
 * with the left one never past the right one. In single-thumb mode the left thumb is pinned at
 * leftBound and is neither drawn nor touchable.
 */
package club.bradelix.dianjian.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import club.bradelix.dianjian.R;

import app.net.ImageUtils;

public class DuplexSeekBar extends View {

    /**
     * Bit flags: ACTION_DOWN ORs them together to detect an overlap, and the chosen single flag
     * becomes activeThumb.
     */
    private static final int KEEP_LEFT = 1;
    private static final int KEEP_RIGHT = 2;

    public Paint leftTrackPaint;

    public Paint rightTrackPaint;

    public Paint thumbPaint;

    public BitmapShader thumbShader;
    public Matrix thumbMatrix;
    public float thumbOffsetY;
    public float thumbScale;
    public int thumbRadius;

    public int trackHeight;

    /**
     * Inclusive value range; the constructor rejects min >= max.
     */
    public int min,max;

    /**
     * Initial values in min..max units, converted to pixels in layout.
     */
    public int initialLeftX, initialRightX;
    public boolean singleThumb;

    /**
     * 取值1：左滑块处于操作状态；2：右滑块处于操作状态
     */
    public int activeThumb;

    /**
     * A viewWidth of 0 marks that positions have not been computed yet.
     */
    public int viewWidth, viewHeight;
    public int defaultWidth,defaultHeight;

    /**
     * Pixel x of each thumb's centre.
     */
    public int leftThumbX,rightThumbX;
    /**
     * Inset by padding plus thumbRadius so the whole circle fits at either end.
     */
    public int leftBound,rightBound;

    public OnRangeChangeListener changeListener;

    public DuplexSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = ImageUtils.getScreenDensity(getContext());

        TypedArray a = getContext().obtainStyledAttributes(attrs,R.styleable.DuplexSeekBar);

        singleThumb = a.getBoolean(R.styleable.DuplexSeekBar_singleThumb,false);
        min = a.getInt(R.styleable.DuplexSeekBar_min,1);
        max = a.getInt(R.styleable.DuplexSeekBar_max,100);
        if(min >= max){
            throw new RuntimeException("min >= max");
        }
        // In single-thumb mode initialLeftX is never read and keeps its default 0.
        initialRightX = a.getInt(R.styleable.DuplexSeekBar_initialRightX,max);
        if(!singleThumb){
            initialLeftX = a.getInt(R.styleable.DuplexSeekBar_initialLeftX,min);
            if(initialLeftX >= initialRightX){
                throw new RuntimeException("initialLeftX >= initialRightX");
            }
        }
        int thumbSrc = a.getResourceId(R.styleable.DuplexSeekBar_thumb_src,R.drawable.avatar01);
        thumbRadius = a.getDimensionPixelSize(R.styleable.DuplexSeekBar_thumb_radius,(int)(7*density));
        trackHeight = a.getDimensionPixelSize(R.styleable.DuplexSeekBar_track_height,(int)(2*density));
        int leftTrackColor = a.getColor(R.styleable.DuplexSeekBar_left_track_color, Color.parseColor("#C1C1C1"));
        int rightTrackColor = a.getColor(R.styleable.DuplexSeekBar_right_track_color,Color.BLACK);
        a.recycle();

        defaultWidth = (int) (200 * density);
        // Tall enough for the thumb diameter or the track, whichever is larger; e.g. a 14px radius
        // and 4px track give 28.
        defaultHeight = thumbRadius * 2;
        defaultHeight = Math.max(defaultHeight,trackHeight);
        just: {
            leftTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            leftTrackPaint.setColor(leftTrackColor);

            rightTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            rightTrackPaint.setColor(rightTrackColor);

            thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            Bitmap thumbBitmap = BitmapFactory.decodeResource(getResources(), thumbSrc);
            thumbShader = new BitmapShader(thumbBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            thumbMatrix = new Matrix();
            // Scales the bitmap so its width equals the diameter, e.g. a 112px-wide bitmap for a
            // 28px circle gives 0.25.
            thumbScale = thumbRadius * 2.0f / thumbBitmap.getWidth();
            // Centres the scaled bitmap on the circle vertically, e.g. a 140px-high bitmap scaled
            // to 35 over a 28px circle gives -3.5.
            thumbOffsetY = -(thumbBitmap.getHeight() * thumbScale - thumbRadius * 2) / 2.0f;
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //draw the track layer
        float leftTrackThickness = viewHeight/2.0f - trackHeight / 2.0f;
        float rightTrackThickness = viewHeight/2.0f + trackHeight/2.0f;
        canvas.drawRect(leftBound, leftTrackThickness, rightBound, rightTrackThickness, leftTrackPaint);
        // Overpaints the part between the thumbs; in single-thumb mode that runs from leftBound to
        // the right thumb.
        canvas.drawRect(leftThumbX,leftTrackThickness,rightThumbX,rightTrackThickness,rightTrackPaint);

        //draw thumbs
        if(activeThumb > KEEP_LEFT){
            //the right thumb on top
            drawLeftThumb(canvas);
            drawRightThumb(canvas);
        }else{
            //the left thumb on top
            drawRightThumb(canvas);
            drawLeftThumb(canvas);
        }
    }

    public final void drawLeftThumb(Canvas canvas) {
        if (!singleThumb){
            thumbMatrix.reset();
            thumbMatrix.setScale(thumbScale,thumbScale);
            // The shader works in canvas coordinates, so the matrix moves the scaled bitmap to the
            // circle's bounding box each draw; without the reset and translate both thumbs would
            // show the same bitmap region.
            thumbMatrix.postTranslate(leftThumbX - thumbRadius,thumbOffsetY + viewHeight / 2.0f - thumbRadius);
            thumbShader.setLocalMatrix(thumbMatrix);
            thumbPaint.setShader(thumbShader);
            canvas.drawCircle(leftThumbX,viewHeight / 2.0f,thumbRadius,thumbPaint);
        }
    }

    public final void drawRightThumb(Canvas canvas){
        thumbMatrix.reset();
        thumbMatrix.setScale(thumbScale,thumbScale);
        thumbMatrix.postTranslate(rightThumbX - thumbRadius, thumbOffsetY + viewHeight / 2.0f - thumbRadius);//控制滑块y轴的位置
        thumbShader.setLocalMatrix(thumbMatrix);
        thumbPaint.setShader(thumbShader);
        canvas.drawCircle(rightThumbX,viewHeight / 2.0f,thumbRadius,thumbPaint);
    }

    @Override
    public final void layout(int l, int t, int r, int b){
        super.layout(l, t, r, b);
        // Positions are computed only on the first layout; later size changes or setter calls do
        // not move the thumbs.
        if(viewWidth == 0){
            viewWidth = getWidth();
            viewHeight = getHeight();
            int paddingLeft = getPaddingLeft();
            int paddingRight = getPaddingRight();
            leftBound = paddingLeft + thumbRadius;
            rightBound = viewWidth - paddingRight - thumbRadius;
            // 开始点的位置
            if(!singleThumb){
                if(initialLeftX == min){
                    leftThumbX = leftBound;
                }else{
                    // Maps a value to pixels with integer division, e.g. leftBound 20, rightBound
                    // 419, min 1, max 100, value 26 gives 20 + 400*25/100 = 120.
                    leftThumbX = leftBound + ((rightBound - leftBound + 1)*(initialLeftX - min))/(max - min+1);
                }
            }else{
                leftThumbX = leftBound;
            }
            // 结束点的位置
            if(initialRightX == max){
                rightThumbX = rightBound;
            }else{
                rightThumbX = leftBound + ((rightBound - leftBound + 1)*(initialRightX - min))/(max - min+1);
            }
        }
    }

    public interface OnRangeChangeListener{
        /**
         * 底部范围的改变
         * @param thumb 底部左滑块还是右滑块,取值为KEEP_LEFT、KEEP_RIGHT其中之一
         * @param value 范围最大值 >= value >= min
         */
        void onRangeChanged(int thumb,int value);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Defaults apply only to AT_MOST dimensions; EXACTLY and UNSPECIFIED keep the size super
        // measured.
        if(widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST){
            setMeasuredDimension(defaultWidth,defaultHeight);
        }else if(widthMode == MeasureSpec.AT_MOST){
            setMeasuredDimension(defaultWidth,heightSize);
        }else if(heightMode == MeasureSpec.AT_MOST){
            setMeasuredDimension(widthSize,defaultHeight);
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                float x = event.getX();
                float y = event.getY();
                // Outside the thumbs' vertical band the press is refused, so this view gets no
                // further events for that gesture.
                if(y < viewHeight/2.0f - thumbRadius || y > viewHeight/2.0f + thumbRadius){
                    return false;
                }
                int touchedThumb = 0;
                // Each thumb is hit inside a square of ±thumbRadius around its centre.
                if(!singleThumb && x>= leftThumbX - thumbRadius && x <= leftThumbX + thumbRadius){
                    touchedThumb |= KEEP_LEFT;
                }
                if(x >= rightThumbX - thumbRadius && x<= rightThumbX + thumbRadius){
                    touchedThumb |= KEEP_RIGHT;
                }
                // If no thumb was active before, the overlap picks the right thumb unless it
                // sits at rightBound, in which case the left thumb is picked.
                if(touchedThumb == (KEEP_LEFT | KEEP_RIGHT)) { //两个滑块都选中时沿用上次操作的滑块
                    touchedThumb = activeThumb > 0 ? activeThumb : (rightThumbX < rightBound ? KEEP_RIGHT : KEEP_LEFT);
                }
                if(touchedThumb > 0){
                    activeThumb = touchedThumb;
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if(activeThumb > 0){
                    x = event.getX();
                    if(activeThumb == KEEP_LEFT){
                        // The left thumb is held between leftBound and the right thumb, and the
                        // right one below between the left thumb and rightBound, so they can meet
                        // but not cross.
                        int tempLeft = (int) x;
                        tempLeft = tempLeft<leftBound?leftBound:tempLeft;
                        tempLeft = tempLeft>rightThumbX?rightThumbX:tempLeft;
                        if(tempLeft != leftThumbX){
                            leftThumbX = tempLeft;
                            postInvalidate();
                            if(null != changeListener){
                                // Inverse of the layout mapping, e.g. with bounds 20 and 419 and
                                // range 1..100, x 120 reports 26 and x 419 reports 399*100/400+1 =
                                // 100.
                                changeListener.onRangeChanged(KEEP_LEFT,(leftThumbX - leftBound)*(max - min + 1)/(rightBound - leftBound + 1)+min);
                            }
                        }
                    }else{
                        int tempRight = (int)x;
                        tempRight = tempRight<leftThumbX?leftThumbX:tempRight;
                        tempRight = tempRight>rightBound?rightBound:tempRight;
                        if(tempRight != rightThumbX){
                            rightThumbX = tempRight;
                            postInvalidate();

                            if(null != changeListener){
                                changeListener.onRangeChanged(KEEP_RIGHT,(rightThumbX - leftBound)*(max - min + 1)/(rightBound - leftBound + 1)+min);
                            }
                        }
                    }
                    return true;
                }
            // A move with no active thumb falls through to here, as do up and cancel.
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * The range and initial setters only store values and skip the constructor's checks; they
     * affect positions only if called before the first layout.
     */
    public void setMax(int max) {
        this.max = max;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public void setInitialLeftX(int initialLeftX) {
        this.initialLeftX = initialLeftX;
    }

    public void setInitialRightX(int initialRightX) {
        this.initialRightX = initialRightX;
    }

    public void setOnChangeListener(OnRangeChangeListener listener) {
        this.changeListener = listener;
    }
}
