/*
 * Callback on the square screen that either handles list touch events or stores the current page
 * index, chosen by action. Action 0 clears the view pager's childTouching flag on a down or up
 * event, and any other action writes the Integer it receives into currentIndex.
 */
package app.post;

import android.view.MotionEvent;

import app.home.SquareFragment;
import app.model.Callback;

public final class TouchActionConsumer implements Callback {
    // 0=触摸事件, 其他=更新当前页下标
    public final int action;
    public final SquareFragment owner;

    public TouchActionConsumer(SquareFragment owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void accept(Object data) {
        if (action == 0) {
            MotionEvent event = (MotionEvent) data;
            // Only down and up clear the flag; move and other events leave it as it is.
            if (event.getAction() == MotionEvent.ACTION_DOWN
                    || event.getAction() == MotionEvent.ACTION_UP) {
                owner.viewPager.childTouching = false;
            }
        } else {
            int defaultTab = SquareFragment.DEFAULT_TAB;
            // data must be an Integer, or the cast throws.
            owner.currentIndex = (Integer) data;
        }
    }
}
