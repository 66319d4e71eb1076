/*
 * Draws a row of round dots that follows a ViewPager2's page and animates between pages.
 * bindViewPager moves a single page callback onto the given pager and builds one dot view per
 * page. It also sizes this layout to fit the dots and stores the dot sizes and per-channel colours
 * in fields. The inner callback reads those fields and the dot list. While a page is dragged it
 * shrinks and fades the current dot and grows and darkens the next one; once a page is selected it
 * snaps every dot to its final size and colour and passes the index to the caller's listener.
 */
package club.bradelix.dianjian.customview;

import app.callbacks.ActionConsumer;
import app.model.Callback;
import app.net.ImageUtils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;

public class ViewpagerCarouselIndicator extends RelativeLayout {
    /**
     * Selected minus unselected for each channel, in alpha, red, green, blue order, so scrolling
     * needs only one multiply per channel.
     */
    public final int[] argbDelta = new int[4];
    public final int[] selectedArgb = new int[4];
    public final int[] unselectedArgb = new int[4];
    /**
     * Dot views indexed by page. This is null until the first bind, and both callbacks check for
     * that.
     */
    public ArrayList dots;
    public int dotSize;
    public IndicatorPageCallback pageListener;
    public int smallDotSize;
    public ViewPager2 viewPager;

    public ViewpagerCarouselIndicator(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    /**
     * May be called again with another pager or page count. The callback on the previous pager is
     * detached first, so a pager never drives dots it no longer owns, and the old dots are removed
     * before new ones are built. This view must already have layout params, because their height
     * and width are overwritten below.
     */
    public final void bindViewPager(ViewPager2 pager, int dotCount, int initialIndex, ActionConsumer onPageChanged) {
        if (viewPager != null) {
            IndicatorPageCallback callback = pageListener;
            viewPager.unregisterOnPageChangeCallback(callback);
        }
        pageListener = new IndicatorPageCallback(onPageChanged);
        pager.registerOnPageChangeCallback(pageListener);
        viewPager = pager;
        if (dots != null) {
            dots.clear();
            removeAllViews();
        }
        dots = new ArrayList(dotCount);
        float scale = ImageUtils.getScreenDensity(getContext());
        // Sizes are truncated to whole pixels; at a density of 2, dotSize is 11 and smallDotSize
        // is 8.
        dotSize = (int) (scale * 5.5);
        smallDotSize = (int) (scale * 4.0f);
        ViewGroup.LayoutParams selfParams = getLayoutParams();
        selfParams.height = dotSize;
        // Each dot takes a slot of smallDotSize plus dotSize, and the last one needs only dotSize;
        // at density 2 with three dots the width is 19 * 2 + 11 = 49 pixels.
        selfParams.width = (smallDotSize + dotSize) * (dotCount - 1) + dotSize;
        int selectedColor = Color.parseColor("#FF525252");
        int unselectedColor = Color.parseColor("#FFA6A6A6");
        // The colours are split into channels once here so the scroll callback does not have to
        // decode them on every frame.
        selectedArgb[0] = Color.alpha(selectedColor);
        selectedArgb[1] = Color.red(selectedColor);
        selectedArgb[2] = Color.green(selectedColor);
        selectedArgb[3] = Color.blue(selectedColor);
        unselectedArgb[0] = Color.alpha(unselectedColor);
        unselectedArgb[1] = Color.red(unselectedColor);
        unselectedArgb[2] = Color.green(unselectedColor);
        unselectedArgb[3] = Color.blue(unselectedColor);
        argbDelta[0] = selectedArgb[0] - unselectedArgb[0];
        argbDelta[1] = selectedArgb[1] - unselectedArgb[1];
        argbDelta[2] = selectedArgb[2] - unselectedArgb[2];
        argbDelta[3] = selectedArgb[3] - unselectedArgb[3];
        for (int i = 0; i < dotCount; i++) {
            View dot = new View(getContext());
            dots.add(dot);
            RelativeLayout.LayoutParams dotParams;
            // Only the dot at initialIndex starts large and dark; an index outside 0 to dotCount -
            // 1 leaves every dot small.
            if (i == initialIndex) {
                dotParams = new RelativeLayout.LayoutParams(dotSize, dotSize);
                Context ctx = getContext();
                GradientDrawable drawable = new GradientDrawable();
                float density = ctx.getResources().getDisplayMetrics().density;
                drawable.setCornerRadius((dotSize / 2f) * density);
                drawable.setColor(selectedColor);
                dot.setBackground(drawable);
            } else {
                dotParams = new RelativeLayout.LayoutParams(smallDotSize, smallDotSize);
                Context ctx = getContext();
                GradientDrawable drawable = new GradientDrawable();
                float density = ctx.getResources().getDisplayMetrics().density;
                drawable.setCornerRadius((smallDotSize / 2f) * density);
                drawable.setColor(unselectedColor);
                dot.setBackground(drawable);
            }
            // Left edges step by the slot width, so at density 2 the dots start at 0, 19 and 38
            // pixels. Centring each dot vertically keeps small and large dots on one midline as
            // their heights change.
            dotParams.leftMargin = (smallDotSize + dotSize) * i;
            dotParams.addRule(RelativeLayout.CENTER_VERTICAL);
            if (i < dotCount - 1) {
                dotParams.rightMargin = dotSize;
            }
            dot.setLayoutParams(dotParams);
            addView(dot);
        }
    }

    public final class IndicatorPageCallback extends ViewPager2.OnPageChangeCallback {
        public Callback<Integer> listener;

        public IndicatorPageCallback(ActionConsumer listener) {
            super();
            this.listener = listener;
        }

        // Shrinks the current dot and grows the next one while blending their colours.
        @Override
        public final void onPageScrolled(int currentPosition, float progress, int i2) {
            // The last page has no next dot, so nothing animates there; sizes still settle through
            // onPageSelected.
            if (dots != null && currentPosition < dots.size() - 1) {
                View currentDot = (View) dots.get(currentPosition);
                View nextDot = (View) dots.get(currentPosition + 1);
                // At density 2 with progress 0.5 the delta is (int) 1.5 = 1, so the current dot
                // becomes 10 pixels and the next one 9.
                int sizeDelta = (int) ((dotSize - smallDotSize) * progress);
                ViewGroup.LayoutParams currentParams = currentDot.getLayoutParams();
                currentParams.width = dotSize - sizeDelta;
                currentParams.height = dotSize - sizeDelta;
                currentDot.setLayoutParams(currentParams);
                ViewGroup.LayoutParams nextParams = nextDot.getLayoutParams();
                nextParams.width = smallDotSize + sizeDelta;
                nextParams.height = smallDotSize + sizeDelta;
                nextDot.setLayoutParams(nextParams);
                // Both colours move along the same delta in opposite directions. With red 0x52
                // (82) selected and 0xA6 (166) unselected, the red delta is -84, so at progress
                // 0.5 the current dot gets 82 + 42 = 124 and the next gets 166 - 42 = 124.
                int currentColor = Color.argb(selectedArgb[0] - (int) (argbDelta[0] * progress),
                        selectedArgb[1] - (int) (argbDelta[1] * progress),
                        selectedArgb[2] - (int) (argbDelta[2] * progress),
                        selectedArgb[3] - (int) (argbDelta[3] * progress));
                int nextColor = Color.argb(unselectedArgb[0] + (int) (argbDelta[0] * progress),
                        unselectedArgb[1] + (int) (argbDelta[1] * progress),
                        unselectedArgb[2] + (int) (argbDelta[2] * progress),
                        unselectedArgb[3] + (int) (argbDelta[3] * progress));
                Context ctx = getContext();
                // A new drawable is built on every frame because its corner radius follows the
                // width that just changed.
                GradientDrawable currentDrawable = new GradientDrawable();
                float density = ctx.getResources().getDisplayMetrics().density;
                currentDrawable.setCornerRadius((currentParams.width / 2f) * density);
                currentDrawable.setColor(currentColor);
                currentDot.setBackground(currentDrawable);
                Context ctx2 = getContext();
                GradientDrawable nextDrawable = new GradientDrawable();
                float density2 = ctx2.getResources().getDisplayMetrics().density;
                nextDrawable.setCornerRadius((nextParams.width / 2f) * density2);
                nextDrawable.setColor(nextColor);
                nextDot.setBackground(nextDrawable);
            }
        }

        @Override
        public final void onPageSelected(int position) {
            // The caller's listener is told of the page before the dots are reset.
            if (this.listener != null) {
                this.listener.accept(position);
            }
            // Resets every dot so that only the selected one is large and dark, including after a
            // jump that skips the scroll animation.
            if (dots != null) {
                for (int i = 0; i < dots.size(); i++) {
                    View dot = (View) dots.get(i);
                    int size = i == position ? dotSize : smallDotSize;
                    ViewGroup.LayoutParams params = dot.getLayoutParams();
                    params.width = size;
                    params.height = size;
                    dot.setLayoutParams(params);
                    int[] argb = i == position ? selectedArgb : unselectedArgb;
                    GradientDrawable drawable = new GradientDrawable();
                    float density = getContext().getResources().getDisplayMetrics().density;
                    drawable.setCornerRadius((size / 2f) * density);
                    drawable.setColor(Color.argb(argb[0], argb[1], argb[2], argb[3]));
                    dot.setBackground(drawable);
                }
            }
        }
    }
}
