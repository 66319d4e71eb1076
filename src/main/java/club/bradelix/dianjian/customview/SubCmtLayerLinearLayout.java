/*
 * A LinearLayout that lets a SwipeTouchHandler look at its touches before the children do. Down
 * always goes to the handler and then to the children. Moves reach the handler only once raw x has
 * changed since down, and a true result from the handler on a move or up consumes that event.
 * onFinishRunnable is passed as both runnable arguments of handleTouch, and without a handler
 * events dispatch normally.
 */
package club.bradelix.dianjian.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import app.ui.SwipeTouchHandler;

public class SubCmtLayerLinearLayout extends LinearLayout {
    public SwipeTouchHandler swipeBackController;
    public boolean horizontalMoved = false;
    public float downRawX;
    public Runnable onFinishRunnable;

    public SubCmtLayerLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        if (swipeBackController != null)
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    horizontalMoved = false;
                    downRawX = ev.getRawX();
                    swipeBackController.handleTouch(ev, onFinishRunnable, onFinishRunnable);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Any change in x, even a fraction of a pixel, counts; the flag then stays set
                    // for the rest of the gesture.
                    if (Float.compare(ev.getRawX(), downRawX) != 0) {
                        if (!horizontalMoved) horizontalMoved = true;
                    }
                    if (horizontalMoved) {
                        if (swipeBackController.handleTouch(ev, onFinishRunnable, onFinishRunnable)) {
                            return true;
                        }
                    } else return false;
                    break;
                case MotionEvent.ACTION_UP:
                    // A true result keeps the up event from the children.
                    if (swipeBackController.handleTouch(ev, onFinishRunnable, onFinishRunnable)) {
                        return true;
                    }
                    break;
            }
        return super.dispatchTouchEvent(ev);
    }

    public void setOnFinish(Runnable onFinish) {
        onFinishRunnable = onFinish;
    }

    public void setSwipeBackController(SwipeTouchHandler swipeBackController) {
        this.swipeBackController = swipeBackController;
    }
}
