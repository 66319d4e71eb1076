/*
 * A FrameLayout that offers touches to a SwipeTouchHandler before its children, passing the finish
 * callback for both of the handler's callback arguments. A move is forwarded only after the raw X
 * has changed since the press. When the handler reports an event as handled, the children do not
 * receive it.
 */
package club.bradelix.dianjian.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import app.ui.SwipeTouchHandler;

public class CmtLayerFrameLayout extends FrameLayout {

    public SwipeTouchHandler swipeBackController;

    public float downX;

    public boolean moved = false;

    public Runnable finishCallback;

    public CmtLayerFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        // With no controller set, every event goes through normal dispatch.
        if (swipeBackController != null) {
            switch (event.getAction()) {
                // A press resets the move latch, records the raw X and lets the press reach the
                // children as well.
                case MotionEvent.ACTION_DOWN:
                    moved = false;
                    downX = event.getRawX();
                    swipeBackController.handleTouch(event, finishCallback, finishCallback);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The latch turns on at the first move whose raw X differs from the press by
                    // any amount. Until then, moves return false and reach neither the handler nor
                    // the children.
                    if (Float.compare(event.getRawX(), downX) != 0 && !moved) moved = true;
                    if (!moved) return false;
                    // A true result consumes the move. Otherwise the move falls through to the
                    // children.
                    if (swipeBackController.handleTouch(event, finishCallback, finishCallback)) {
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Release events are offered to the handler the same way. Other actions, such
                    // as cancel, go straight to the children.
                    if (swipeBackController.handleTouch(event, finishCallback, finishCallback)) {
                        return true;
                    }
                    break;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    public void setOnFinish(Runnable finishCallback) {
        this.finishCallback = finishCallback;
    }

    public void setSwipeBackController(SwipeTouchHandler swipeBackController) {
        this.swipeBackController = swipeBackController;
    }
}
