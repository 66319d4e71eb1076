package club.bradelix.dianjian.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * 可以禁止拦截的ViewPager
 */
public class InterceptableViewPager extends ViewPager {

    public boolean childTouching;

    public InterceptableViewPager(Context context, AttributeSet set) {
        super(context, set);
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        // While childTouching is true, touches always go to the children and the pager's own
        // interception is never consulted.
        return !childTouching && super.onInterceptTouchEvent(event);
    }
}
