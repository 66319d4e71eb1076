/*
 * Horizontal RecyclerView that lays its items out along a semicircle and snaps to whole items. The
 * constructor reads sizes from XML into the inner HalfCircleLayoutManager. onMeasure then makes
 * the view twice as wide as tall and gives it a dome-shaped background, so the circle's center
 * lands on the bottom middle. The layout manager turns scrollOffset, an arc length in pixels, into
 * an angle for each item. fling, onTouchEvent and the idle-state listener all round that offset to
 * the nearest multiple of anglePerItem to pick a snap target or the centered index.
 */
package club.bradelix.dianjian.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import club.bradelix.dianjian.R;

import app.model.Callback;
import app.net.ImageUtils;

public class HalfCircleRecyclerView extends RecyclerView {
    /**
     * Created in the constructor and shared with fling, onTouchEvent and the center listener,
     * which read its scrollOffset and anglePerItem directly.
     */
    public final HalfCircleLayoutManager layoutManager;

    /**
     * Obtained lazily on the first touch event, then recycled and set to null on ACTION_UP or
     * ACTION_CANCEL, so each gesture gets a fresh tracker.
     */
    public VelocityTracker velocityTracker;
    /**
     * X of the last ACTION_DOWN; on ACTION_UP its difference from the release X gives the drag
     * direction.
     */
    public float downX;
    public float physicalCoeff;
    /**
     * 背景色
     */
    public Integer backgroundColor = 0;
    /**
     * 是否已经设置过圆角背景
     */
    public boolean cornerRadiiApplied = false;

    public HalfCircleRecyclerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, 0);
        // scrollFriction is final and feeds the fling math, so it is assigned here before anything
        // else uses it.
        scrollFriction = ViewConfiguration.getScrollFriction();
        // Zeroed so the getPhysicalCoeff call below, which computes only while the field is 0,
        // always fills it in.
        physicalCoeff = 0;
        centerIndex = 0;
        // The default item size is 20 times ImageUtils.getScreenDensity; XML can override it and
        // the two defaults below.
        int itemSize = (int) (ImageUtils.getScreenDensity(context) * 20F);
        int extraPadding = 0;
        int maxVisibleItems = 6;
        physicalCoeff = getPhysicalCoeff();
        if (attributeSet != null) {
            // Indices 2, 1, 3 and 0 of the styleable supply item size, extra padding, max visible
            // items and background color; a null attribute set keeps the defaults.
            TypedArray typedArray = getContext().obtainStyledAttributes(attributeSet, R.styleable.HalfCircleRecyclerView2);
            itemSize = typedArray.getDimensionPixelSize(2, itemSize);
            extraPadding = typedArray.getDimensionPixelSize(1, extraPadding);
            maxVisibleItems = typedArray.getInt(3, maxVisibleItems);
            backgroundColor = typedArray.getColor(0, 0);
            typedArray.recycle();
        }

        // Configured before setLayoutManager so the first layout pass already sees the XML values.
        layoutManager = new HalfCircleLayoutManager();
        layoutManager.itemSize = itemSize;
        layoutManager.extraPadding = extraPadding;
        layoutManager.maxVisibleItems = maxVisibleItems;

        setLayoutManager(layoutManager);
    }

    /**
     * Delegates to the layout manager, which animates with smoothScrollBy instead of jumping.
     */
    @Override
    public final void scrollToPosition(int state) {
        layoutManager.scrollToPosition(state);
    }

    /**
     * Replaces RecyclerView's fling: it predicts how far the arc would travel, rounds the landing
     * spot to the nearest item and smooth-scrolls there, returning true so no default fling runs
     * as well. Zero horizontal velocity is declined with false; vertical velocity is ignored.
     */
    @Override
    public final boolean fling(int velocityX, int velocityY) {
        if (velocityX == 0) {
            return false;
        }

        // Only 60% of the velocity feeds the prediction, e.g. 2000 px/s becomes 1200.
        int targetX = (int) (velocityX * 0.6);
        final HalfCircleLayoutManager layoutManager = this.layoutManager;
        double predicatedOffset;
        float decelMagnitude;

        decelMagnitude = getResources().getDisplayMetrics().density * 160.0f * 386.0878f * 0.84f;
        // The distance grows with the scaled velocity raised to FLING_DECAY_EXPONENT /
        // (FLING_DECAY_EXPONENT − 1), about 2.358 / 1.358 ≈ 1.74, computed through exp and log;
        // the result is a magnitude, so its sign is applied below.
        predicatedOffset = physicalCoeff * scrollFriction * Math.exp(FLING_DECAY_EXPONENT /
                (FLING_DECAY_EXPONENT - 1.0) * Math.log(Math.abs(targetX) * 0.35f / (scrollFriction * decelMagnitude)));

        double currentOffset;
        // Positive velocity moves the offset toward higher positions, negative toward lower.
        if (targetX > 0) {
            currentOffset = predicatedOffset + layoutManager.scrollOffset;
        } else {
            currentOffset = layoutManager.scrollOffset - predicatedOffset;
        }
        // Rounds to the nearest item: floor, then step up when the remainder exceeds half an item.
        // With anglePerItem 100, 260 gives 2 with remainder 60, so card 3; 250 stays at 2; −30
        // floors to −1 with remainder 70, so card 0.
        int targetCard = (int) Math.floor(currentOffset / layoutManager.anglePerItem);
        double remain = currentOffset - targetCard * layoutManager.anglePerItem;
        if (Double.compare(remain, layoutManager.anglePerItem / 2D) > 0) {
            targetCard += 1;
        }
        // Scrolls by the gap between the target item's offset and the current one;
        // scrollHorizontallyBy clamps any overshoot to 0..maxScrollOffset.
        smoothScrollBy((int) (targetCard * layoutManager.anglePerItem - layoutManager.scrollOffset), 0);
        return true;
    }

    /**
     * Computes the coefficient from display density only while the field is still 0, and returns
     * the stored value after that.
     */
    private float getPhysicalCoeff() {
        if (physicalCoeff == 0) {
            physicalCoeff = getResources().getDisplayMetrics().density * 160.0f * 386.0878f * 0.84f;
        }
        return physicalCoeff;
    }

    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        // The flag guards both the size change and the background, so the extra measure that
        // setLayoutParams triggers does not grow the height again. The arithmetic uses the
        // layout-param height directly, so it expects an exact pixel height.
        if (!cornerRadiiApplied) {
            cornerRadiiApplied = true;
            final ViewGroup.LayoutParams layoutParams = getLayoutParams();
            layoutParams.height += layoutManager.extraPadding;
            // Width becomes twice the height, which puts the layout manager's circle center
            // (centerX, centerX) on the bottom edge; e.g. height 300 gives width 600 and center
            // (300, 300).
            layoutParams.width = layoutParams.height * 2;
            setLayoutParams(layoutParams);

            Context context = getContext();
            GradientDrawable drawable = new GradientDrawable();
            float density = context.getResources().getDisplayMetrics().density;
            /**
             * 设置边框的四个角
             */
            drawable.setCornerRadii(new float[]{layoutParams.height, layoutParams.height,
                    layoutParams.height, layoutParams.height, 0, 0, 0, 0});
            // Only the two top corners get a radius equal to the height, so the background forms a
            // half disc.
            drawable.setColor(backgroundColor);
            setBackground(drawable);
        }
    }

    /**
     * Last rounded item index reported through setOnCenterIndexChanged; because it starts at 0,
     * settling on item 0 first fires no callback.
     */
    public int centerIndex;

    /**
     * 监听中心位置的变化
     *
     * @param callback 回调方法
     */
    public void setOnCenterIndexChanged(final Callback<Integer> callback) {
        // Each call registers one more scroll listener; none is removed.
        this.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // State 0 is RecyclerView.SCROLL_STATE_IDLE, so the index is computed only after
                // scrolling has stopped, using the same nearest-item rounding as fling.
                if (newState == 0) {
                    HalfCircleLayoutManager layoutManager = HalfCircleRecyclerView.this.layoutManager;
                    double remain = layoutManager.scrollOffset;
                    int c = (int) Math.floor(remain / layoutManager.anglePerItem);
                    remain -= c * layoutManager.anglePerItem;
                    if (Double.compare(remain, layoutManager.anglePerItem / 2D) > 0) {
                        c += 1;
                    }
                    // Fires only on a change, so repeated idle events at the same item stay
                    // silent.
                    if (HalfCircleRecyclerView.this.centerIndex != c) {
                        HalfCircleRecyclerView.this.centerIndex = c;
                        callback.accept(c);
                    }
                }
            }
        });
    }

    @Override
    public final boolean onTouchEvent(MotionEvent e) {
        // Super runs first so RecyclerView still handles dragging and, for fast releases, calls
        // fling itself; the code below adds tracking and the slow-release snap.
        boolean result = super.onTouchEvent(e);
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        //添加到速度计算中
        velocityTracker.addMovement(e);
        int action = e.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Stops any fling animation already under way so the new touch takes over at the
                // current offset.
                stopScroll();
                downX = e.getX();
                break;
            case MotionEvent.ACTION_UP:
                float xOffset = e.getX() - downX;
                // Velocity in pixels per second; the tracker is released right after it is read.
                velocityTracker.computeCurrentVelocity(1000);
                float xvelocity = Math.abs(velocityTracker.getXVelocity());
                if (velocityTracker != null) {
                    velocityTracker.clear();
                    velocityTracker.recycle();
                    velocityTracker = null;
                }

                int minVelocity = ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity();
                // A drag that moved but ended slower than the system's minimum fling speed would
                // stop between items, so it gets a minimum-speed fling opposite to the finger's
                // direction (finger right, xOffset > 0, gives negative velocity and a smaller
                // offset) and snaps. A tap with no movement is left alone.
                if (Float.compare(xOffset, 0) != 0 && xvelocity < minVelocity) {
                    fling(minVelocity * (xOffset > 0 ? -1 : 1), 0);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture only releases the tracker, without snapping.
                if (velocityTracker != null) {
                    velocityTracker.clear();
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * 半圆布局
     */
    public class HalfCircleLayoutManager extends RecyclerView.LayoutManager {

        /**
         * Upper bound on how many items are spread over a quarter turn; the geometry in
         * onLayoutChildren may lower it.
         */
        public int maxVisibleItems;
        public int itemSize;
        /**
         * Current scroll position as an arc length in pixels, kept within 0..maxScrollOffset by
         * scrollHorizontallyBy; item i sits at the top when it equals i * anglePerItem.
         */
        public double scrollOffset;
        /**
         * Arc length in pixels between neighbouring items (the angle step times the radius), not
         * an angle.
         */
        public double anglePerItem;
        /**
         * Half the view width, used as both the x and the y of the circle's center.
         */
        public int centerX;
        public float radius;
        public double maxScrollOffset;
        /**
         * minItemAngle and maxItemAngle are arc lengths from the top; items at or beyond them are
         * not laid out.
         */
        public double minItemAngle;
        public double maxItemAngle;

        public float halfItemSize;
        public int extraPadding = 0;

        @Override
        public final RecyclerView.LayoutParams generateDefaultLayoutParams() {
            return new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        @Override
        public final void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            int itemCount = getItemCount();
            // With no items there is nothing to place, but detachAndScrapAttachedViews(recycler) still runs.
            if (itemCount == 0) {
                detachAndScrapAttachedViews(recycler);
                return;
            }
            // Placement resumes from fv, the position of the first child, or from 0 when no child is
            // attached.
            int fv = 0;
            if (getChildCount() > 0) {
                View firstView = this.getChildAt(0);
                fv = getPosition(firstView);
            }
            detachAndScrapAttachedViews(recycler);

            // Geometry is recomputed from the current width on every layout pass, so size changes
            // are picked up here.
            halfItemSize = itemSize / 2F;
            centerX = getWidth() / 2;
            // The radius leaves half an item plus extraPadding inside the edge; e.g. width 1000,
            // itemSize 100 and extraPadding 0 give centerX 500 and radius 450, so the top item
            // spans y 0 to 100.
            radius = centerX - halfItemSize - extraPadding;
            // Half the angle one item covers; asin(50 / 450) ≈ 0.111 rad in that example.
            double maxVisibleAngle = Math.asin(halfItemSize / radius);
            // How many items fit side by side in a quarter turn, plus one: 1.571 / 0.222 ≈ 7.06,
            // floored to 7, gives 8.
            int maxShow = 1 + ((int) ((Math.PI / 2D) / (maxVisibleAngle * 2D)));

            // With maxVisibleItems 6 and at least 6 items this gives 6.
            int maxShowItemCount = Math.min(Math.min(maxVisibleItems, maxShow), itemCount);
            // Spreads those items over a quarter turn: π/2 / 5 ≈ 0.314 rad each. A single item
            // gets step 0, so anglePerItem and maxScrollOffset are both 0.
            double angleStep = maxShowItemCount > 1 ? Math.PI / 2 / (maxShowItemCount - 1) : 0;

            anglePerItem = angleStep * ((double) radius);
            // A quarter-circle arc plus half an item's arc: 706.9 + 50.1 ≈ 757 px for radius 450,
            // so items show until just past the horizontal.
            maxItemAngle = Math.PI * ((double) radius) / 2D + Math.asin(halfItemSize / radius) * ((double) radius);
            minItemAngle = -maxItemAngle;
            // The last item reaches the top when scrollOffset equals this value.
            maxScrollOffset = anglePerItem * (itemCount - 1);

            for (int i = fv; i < itemCount; ++i) {
                // Arc position relative to the top; it rises with i, which is why reaching
                // maxItemAngle ends the loop while falling below minItemAngle only skips an item.
                double itemAngle = i * anglePerItem - scrollOffset;
                //超出最小角度了
                if (Double.compare(itemAngle, minItemAngle) <= 0) {
                    continue;
                }

                //超出最大角度了
                if (Double.compare(itemAngle, maxItemAngle) >= 0) {
                    break;
                }

                View scrap = recycler.getViewForPosition(i);
                addView(scrap);

                // Dividing by the radius turns the arc length back into radians; e.g. 141.4 / 450
                // ≈ 0.314.
                layoutItemOnCircle(scrap, itemAngle / radius);
            }
        }


        /**
         * The arc scrolls sideways (scrollHorizontallyBy); RecyclerView scrolls a layout only when
         * this says so.
         */
        @Override
        public final boolean canScrollHorizontally() {
            return true;
        }

        /**
         * Parameter dy is the horizontal pixel delta. The return value is the distance actually
         * applied, which RecyclerView compares with its request to detect an end; with one item or
         * none nothing scrolls.
         */
        @Override
        public final int scrollHorizontallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
            int itemCount = getItemCount();
            if (itemCount <= 1) {
                return 0;
            }
            double tmpScrollOffset = this.scrollOffset + dy;
            int realScrollDistance = dy;
            // Clamps so scrollOffset stays within 0..maxScrollOffset: offset 100, max 700 and dy
            // 650 apply only 600, and any fraction is truncated by the int cast.
            if (tmpScrollOffset > maxScrollOffset) {
                realScrollDistance = (int) (maxScrollOffset - scrollOffset);
            } else if (tmpScrollOffset < 0) {
                realScrollDistance = (int) -scrollOffset;
            }

            this.scrollOffset += realScrollDistance;
            int fv = 0;
            int cc = getChildCount();

            // On a forward scroll, children at or below minItemAngle go to removeAndRecycleView and the rest are
            // placed again. New items then follow fv, which ends as the last child's position.
            if (realScrollDistance > 0) {
                for (int i = 0; i < cc; ++i) {
                    View child = this.getChildAt(i);
                    fv = getPosition(child);
                    double itemAngle = fv * anglePerItem - scrollOffset;
                    //超出最小角度了
                    if (Double.compare(itemAngle, minItemAngle) <= 0) {
                        removeAndRecycleView(child, recycler);
                        // Removal shifts the next child into index i, so the index and the count
                        // step back to visit it.
                        --i;
                        --cc;
                        continue;
                    }

                    layoutItemOnCircle(child, itemAngle / radius);
                }

                // Relies on children being in position order, so fv is the highest attached
                // position and new items are appended after it.
                for (int i = fv + 1; i < itemCount; ++i) {
                    double itemAngle = i * anglePerItem - scrollOffset;
                    if (Double.compare(itemAngle, maxItemAngle) >= 0) {
                        break;
                    }
                    View scrap = recycler.getViewForPosition(i);
                    addView(scrap);

                    layoutItemOnCircle(scrap, itemAngle / radius);
                }
            } else {
                // On a backward scroll, children are walked from the end and those at or beyond
                // maxItemAngle go to removeAndRecycleView. fv ends as the first child's position, and items before it are
                // added next.
                for (int i = cc - 1; i >= 0; --i) {
                    View child = this.getChildAt(i);
                    fv = getPosition(child);
                    double itemAngle = fv * anglePerItem - scrollOffset;

                    if (Double.compare(itemAngle, maxItemAngle) >= 0) {
                        removeAndRecycleView(child, recycler);
                        continue;
                    }

                    layoutItemOnCircle(child, itemAngle / radius);
                }

                // Walks down from the item before the lowest attached one; items at or below
                // minItemAngle are skipped.
                for (int i = fv - 1; i >= 0; --i) {
                    double itemAngle = i * anglePerItem - scrollOffset;
                    //超出最小角度了
                    if (Double.compare(itemAngle, minItemAngle) <= 0) {
                        continue;
                    }
                    View scrap = recycler.getViewForPosition(i);
                    // Inserted at index 0 to keep children in position order, which both branches
                    // depend on to find fv.
                    addView(scrap, 0);

                    layoutItemOnCircle(scrap, itemAngle / radius);
                }
            }
            return realScrollDistance;
        }

        /**
         * Places a child as an itemSize square centered on the circle at the given angle in
         * radians, where 0 is the top and positive angles move clockwise toward the right. It then
         * rotates the child by the same angle so it tilts with the arc.
         */
        public final void layoutItemOnCircle(View view, double angle) {
            int left, right, top, bottom;

            // Upper half: the item center is at x = centerX + r·sin a and y = centerX − r·cos a.
            // With centerX 500, r 450 and half 50, angle 0 gives left 450, top 0; angle π/2 gives
            // left 900, top 450.
            if (Double.compare(angle, Math.PI / 2) <= 0 && Double.compare(angle, -Math.PI / 2) >= 0) {
                left = (int) (centerX + radius * Math.sin(angle) - halfItemSize);
                top = (int) (centerX - (radius * Math.cos(angle) + halfItemSize));
            } else {
                // Past a quarter turn on either side the item continues below the center line; the
                // shifted sin and cos give the same points as the upper-half formulas, since sin a
                // = cos(a − π/2).
                if (Double.compare(angle, Math.PI / 2) > 0) {
                    //超出第一象限
                    double tmpAngle = angle - Math.PI / 2;

                    left = (int) (centerX + radius * Math.cos(tmpAngle) - halfItemSize);
                    top = (int) (centerX + radius * Math.sin(tmpAngle) - halfItemSize);
                } else {
                    //超出第二象限
                    double tmpAngle = -(angle + Math.PI / 2);
                    left = (int) (centerX - (radius * Math.cos(tmpAngle) + halfItemSize));
                    top = (int) (centerX + radius * Math.sin(tmpAngle) - halfItemSize);
                }
            }
            Pair<Integer, Integer> pair = new Pair<>(left, top);


            left = (int) pair.first;
            top = (int) pair.second;
            // The box is always itemSize square; the child's measured size does not affect
            // placement.
            right = left + itemSize;
            bottom = top + itemSize;

            this.measureChildWithMargins(view, 0, 0);
            // Item decoration insets shrink the square from each side rather than moving it.
            Rect destRect = new Rect(); calculateItemDecorationsForChild(view, destRect);
            view.layout(left + destRect.left, top + destRect.top, right - destRect.right,
                    bottom - destRect.bottom);
            // Radians to degrees, e.g. π/2 becomes 90.
            view.setRotation((float) (angle * 180D / Math.PI));
        }

        @Override
        public final void scrollToPosition(int targetCard) {
            // Arc distance from the current offset to the top position of item targetCard,
            // truncated to int and animated through the outer view.
            int dy = (int) (targetCard * anglePerItem - scrollOffset);
            HalfCircleRecyclerView.this.smoothScrollBy(dy, 0);
        }
    }

    /**
     * Read from ViewConfiguration in the constructor; a larger friction shortens the predicted
     * fling distance, because the prediction scales with friction to about the −0.74 power.
     */
    public final float scrollFriction;
    /**
     * Evaluates to about 2.358; fling uses it through the ratio e / (e − 1).
     */
    public static final float FLING_DECAY_EXPONENT = (float) (Math.log(0.78) / Math.log(0.9));

}
