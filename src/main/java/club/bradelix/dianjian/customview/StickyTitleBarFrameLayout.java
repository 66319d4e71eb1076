/*
 * A FrameLayout whose own onTouchEvent reports every touch as handled, so touches its children
 * leave unhandled stop here instead of going to views behind it.
 */
package club.bradelix.dianjian.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class StickyTitleBarFrameLayout extends FrameLayout {

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    public StickyTitleBarFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
