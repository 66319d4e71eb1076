/*
 * A FrameLayout that gives its first child an elastic horizontal edge. When a touch-driven nested
 * scroll pushes past either end of the child, the layout shifts itself by a third of the movement.
 * When a nested scroll stops off-centre, it hands ImageUtils.animateValue a run of scrollX back to
 * 0. It accepts every nested scroll and can pass each dispatched MotionEvent to a listener before
 * normal dispatch.
 */
package club.bradelix.dianjian.customview;

import app.model.Callback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.view.NestedScrollingParent2;
import androidx.core.view.ViewCompat;

import app.net.ImageUtils;

import app.callbacks.AnimatorUpdateDispatcher;

public class VPFrameLayoutWithElasticEdge extends FrameLayout implements NestedScrollingParent2 {
    public View content;
    public Callback<MotionEvent> onDispatchTouchEventListener;

    public VPFrameLayoutWithElasticEdge(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        // The listener sees every event, including those the children consume, and cannot change
        // how dispatch proceeds.
        if (onDispatchTouchEventListener != null)
            onDispatchTouchEventListener.accept(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();
        // The first child must exist at inflation, because onNestedPreScroll calls it.
        content = getChildAt(0);
    }

    @Override
    public final boolean onStartNestedScroll(View child, View target, int axes, int type) {
        // Every axis and type is accepted; vertical scrolls also arrive in onNestedPreScroll,
        // where only dx is used.
        return true;
    }

    @Override
    public final void onNestedScrollAccepted(View child, View target, int axes, int type) {

    }

    @Override
    public final void onStopNestedScroll(View target, int type) {
        // This runs for both touch and fling stops, but only when the layout is displaced.
        if (getScrollX() != 0) {
            AnimatorUpdateDispatcher animatorUpdateDispatcher = new AnimatorUpdateDispatcher(18, this);
            ImageUtils.animateValue(120, new int[]{getScrollX(), 0}, animatorUpdateDispatcher, null);
        }
    }

    @Override
    public final void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {

    }

    public static final int DEFAULT_VALUE = 0;

    //阻尼滑动
    @Override
    public final void onNestedPreScroll(View target, int dx, int dy, int[] consumed, int type) {
        // Flings are ignored, so the edge only stretches under the finger.
        if (type == ViewCompat.TYPE_NON_TOUCH) {
            return;
        }
        // When the child cannot scroll further, all of dx is taken but only a third is applied. dx
        // -30 moves scrollX by -10, and integer division turns moves of 1 or 2 pixels into no
        // shift.
        if (dx < DEFAULT_VALUE && !content.canScrollHorizontally(-1)) {
            consumed[0] = dx;
            scrollBy(dx / 3, 0);
        } else if (dx > DEFAULT_VALUE && !content.canScrollHorizontally(1)) {
            consumed[0] = dx;
            scrollBy(dx / 3, 0);
        } else if (getScrollX() != 0 && ((getScrollX() < DEFAULT_VALUE && dx > DEFAULT_VALUE) || (getScrollX() > DEFAULT_VALUE && dx < DEFAULT_VALUE))) {
            consumed[0] = dx;
            scrollBy(dx, 0);
        }
    }

    public void setOnDispatchTouchEventListener(Callback<MotionEvent> onDispatchTouchEventListener) {
        this.onDispatchTouchEventListener = onDispatchTouchEventListener;
    }
}
