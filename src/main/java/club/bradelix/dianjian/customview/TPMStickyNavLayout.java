/*
 * A StickyNavLayout that intercepts vertical drags starting in the top band of height
 * viewPagerHeight minus the current scrollY, so those moves go to this layout's onTouchEvent
 * instead of its children. dispatchTouchEvent records local coordinates and per-move deltas before
 * the parent's dispatch runs, and onInterceptTouchEvent reads them. Once a drag is intercepted,
 * the flag holds until up or cancel.
 */
package club.bradelix.dianjian.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class TPMStickyNavLayout extends StickyNavLayout {
    public boolean touchInPager = false;
    public int viewPagerHeight;
    public float lastX, lastY, deltaX, deltaY2;
    public boolean horizontalIntercepted = false;

    public TPMStickyNavLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                deltaX = ev.getX() - lastX;
                deltaY2 = ev.getY() - lastY;
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                horizontalIntercepted = false;
                touchInPager = false;
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // getY is relative to this view, so the band's bottom shows at viewPagerHeight
                // minus scrollY. With 600 and scrollY 200, a down at y 400 or above counts.
                touchInPager = (lastY <= viewPagerHeight - getScrollY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (horizontalIntercepted)
                    return true;
                // Only moves more vertical than horizontal are taken, and later moves in the
                // gesture are intercepted without rechecking.
                if (touchInPager && Math.abs(deltaY2) > Math.abs(deltaX)) {
                    horizontalIntercepted = true;
                    return true;
                }
        }
        return super.onInterceptTouchEvent(ev);
    }

    public void setViewPagerHeight(int height) {
        viewPagerHeight = height;
    }
}
