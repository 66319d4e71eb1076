/*
 * A vertical LinearLayout that scrolls itself between 0 and headerHeight to collapse or reveal a
 * header, and layers pull-down-to-refresh and pull-up-to-load-more gestures over a RecyclerView
 * child. dispatchTouchEvent sees every event first. It tracks raw deltas, asks resolveTouchAction
 * whether the list sits at its top or bottom edge, and drives the two 0–3 pull state machines,
 * reporting progress and release to the controller interfaces. Events that reach onTouchEvent move
 * the layout by the deltaY stored during dispatch, and a fast release starts a FlingAnimation on
 * scrollY. Touch scrolls from the list are consumed in onNestedPreScroll while the list is at its
 * top, until the header hits either limit. nestedRcy is looked up in onFinishInflate, and a
 * pull-down controller must be set while supportPullDownToRefresh is true, because
 * resolveTouchAction calls it.
 */
package club.bradelix.dianjian.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import androidx.core.view.NestedScrollingParent2;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.FlingAnimation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class StickyNavLayout extends LinearLayout implements NestedScrollingParent2 {
    /**
     * headerHeight is the largest scrollY this layout scrolls to, and with the default 0 the
     * layout stays at 0. The fling bounds are read from ViewConfiguration in onFinishInflate, in
     * pixels per second.
     */
    public int headerHeight, minFlingVelocity, maxFlingVelocity;
    /**
     * lastRawX and lastRawY are screen coordinates of the previous event. deltaY is the raw
     * vertical movement of the latest move, which onTouchEvent clamps and applies. Both pull
     * distances restart at 0 on each down event.
     */
    public float lastRawX, lastRawY, deltaY, pullDownDistance, pullUpDistance;
    /**
     * Created on the first fast release and reused afterwards; cancelled by a new down, a cancel,
     * or the start of any nested scroll.
     */
    public FlingAnimation flingAnimation;
    /**
     * Found by tag in onFinishInflate or replaced through setNestedRcy; resolveTouchAction casts
     * its layout manager, so it must use a LinearLayoutManager.
     */
    public RecyclerView nestedRcy;
    public PullDownRefreshingController pullDownController;
    public PullUpLoadingMoreController pullUpController;
    public boolean supportPullDownToRefresh = true;
    public boolean supportPullUpToLoadMore = true;
    /**
     * Within a drag a state moves between 1 and 2 according to isPulledEnough. Release in 1
     * returns to 0, release in 2 enters 3, and inside this class only ACTION_CANCEL brings state 3
     * back to 0.
     */
    public volatile int pullDownState = 0, pullUpState = 0;//0：默认状态；1：刷新开始； 2：可松开刷新； 3：刷新中
    /**
     * Marks which pull the current gesture drives. It is cleared by a release in state 1 or by
     * ACTION_CANCEL, and stays true after a release into state 3.
     */
    public volatile boolean pullDownActive = false, pullUpActive = false;
    /**
     * Obtained lazily in onTouchEvent and recycled at ACTION_UP.
     */
    public VelocityTracker velocityTracker;

    public StickyNavLayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * @param dy 负数：向上滑动
     */
    public final int resolveTouchAction(float x, float y, float dx, float dy) {
        // Returns 1 when a pull-down may start, 2 when a pull-up may start and 0 otherwise.
        // Pull-down is tested first and uses the controller's canPullDown; pull-up ignores
        // direction, which the caller checks.
        RecyclerView.Adapter<?> adapter;
        //PullDownToRefresh动态检测
        adapter = nestedRcy.getAdapter();
        // With no adapter there is nothing to pull, so 0 is returned.
        if (adapter == null) return 0;
        int itemCount = adapter.getItemCount();
        boolean reverseLayout = ((LinearLayoutManager) nestedRcy.getLayoutManager()).getReverseLayout();
        // up and down are the adapter positions at the visual top and bottom. With 10 items they
        // are 0 and 9; in a reversed layout they are 9 and 0.
        int up = 0, down = itemCount - 1;
        if (reverseLayout) {
            up = itemCount - 1;
            down = 0;
        }
        // Both are null when the list shows no rows.
        View child0 = nestedRcy.getChildAt(0);
        View lastChild = nestedRcy.getChildAt(nestedRcy.getChildCount() - 1);
        // && binds tighter than ||, so a pull-down passes when the list is empty or when the first
        // child's top is not above the list top and the top item is the first visible one.
        if (supportPullDownToRefresh && pullDownController.canPullDown(y, dx, dy) && (child0 == null || child0.getTop() >= 0 && ((LinearLayoutManager) nestedRcy.getLayoutManager()).findFirstVisibleItemPosition() == up)) {
            return 1;
        }
        //PullUpToLoadMore动态检测
        if (supportPullUpToLoadMore && child0 != null && child0.getTop() < 0 && lastChild != null && lastChild.getBottom() <= nestedRcy.getHeight() && ((LinearLayoutManager) nestedRcy.getLayoutManager()).findLastVisibleItemPosition() == down) {
            return 2;
        } else {
            return 0;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only lastRawY is refreshed on each move, so deltaX in a move is the total
                // horizontal travel since this down event, while deltaY is per event.
                lastRawY = ev.getRawY();
                lastRawX = ev.getRawX();
                pullUpDistance = 0;
                pullDownDistance = 0;
                //停止Fling
                if (nestedRcy.getScrollState() != RecyclerView.SCROLL_STATE_IDLE)
                    nestedRcy.stopScroll();
                break;
            case MotionEvent.ACTION_MOVE:
                deltaY = ev.getRawY() - lastRawY;
                float deltaX = ev.getRawX() - lastRawX;
                lastRawY = ev.getRawY();
                // A pull-down starts only on a downward move that exceeds the horizontal travel
                // since down, with no pull-down pending, and only then is resolveTouchAction
                // evaluated. Example: deltaY 12 and deltaX 5 qualify if the list is at its top.
                if (!pullDownActive && deltaY > 0 && deltaY > Math.abs(deltaX) && pullDownState == 0 && resolveTouchAction(ev.getRawX(), ev.getRawY(), deltaX, deltaY) == 1) {
                    pullDownActive = true;
                } else if (!pullUpActive && deltaY < 0 && -deltaY > Math.abs(deltaX) && pullUpState == 0 && resolveTouchAction(ev.getRawX(), ev.getRawY(), deltaX, deltaY) == 2) {
                    pullUpActive = true;
                }
                if (pullDownActive) {
                    // Signed deltas are summed, so dragging back shrinks the distance: moves of
                    // +30, +20 and -10 give 40.
                    pullDownDistance += deltaY;
                    // During a refresh the moves still add to the distance but are dispatched to
                    // the children as usual.
                    if (pullDownState == 3) return super.dispatchTouchEvent(ev);
                    if (pullDownController.isPulledEnough(pullDownDistance)) {// 可以释放开始刷新
                        if (pullDownState != 2) {
                            pullDownState = 2;
                        }
                    } else {
                        if (pullDownState != 1) {
                            pullDownState = 1;
                        }
                    }
                    // Returning true consumes the move, so neither the children nor onTouchEvent
                    // see moves while a pull is being dragged.
                    return true;
                } else if (pullUpActive) {
                    // Upward moves are negative, so the pull-up controller receives a negative
                    // total: -15 and -25 give -40.
                    pullUpDistance += deltaY;
                    if (pullUpState == 3) return super.dispatchTouchEvent(ev);
                    if (pullUpController.isPulledEnough(pullUpDistance)) {// 可以释放开始刷新
                        if (pullUpState != 2) {
                            pullUpState = 2;
                        }
                    } else {
                        if (pullUpState != 1) {
                            pullUpState = 1;
                        }
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (pullDownActive) {
                    if (pullDownState == 3) break;
                    if (pullDownState == 1) {
                        // A release before the threshold cancels the pull and ends it. A release
                        // past the threshold enters state 3 and starts the refresh, with the pull
                        // left active.
                        pullDownController.cancelRefresh();
                        pullDownState = 0;
                        pullDownActive = false;
                    } else if (pullDownState == 2) {
                        pullDownState = 3;
                        pullDownController.onRefresh();
                    }
                } else if (pullUpActive) {
                    if (pullUpState == 3) break;
                    if (pullUpState == 1) {
                        pullUpController.cancelLoadMore();
                        pullUpState = 0;
                        pullUpActive = false;
                    } else if (pullUpState == 2) {
                        pullUpState = 3;
                        pullUpController.onLoadMore();
                    }
                } else
                    break;
                // The up event is swallowed whenever a pull was active, except during state 3, when
                // it reaches the children like the moves before it.
                return true;
            // Resets both machines, including one in state 3, with no controller call.
            case MotionEvent.ACTION_CANCEL:
                pullDownState = 0;
                pullDownActive = false;
                pullUpState = 0;
                pullUpActive = false;
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        // velocityTracker is recycled only at ACTION_UP, so after a cancelled gesture the next
        // gesture keeps adding to the same tracker.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                //停止Fling
                if (flingAnimation != null) if (flingAnimation.isRunning()) flingAnimation.cancel();
                if (!nestedRcy.isNestedScrollingEnabled()) {
                    nestedRcy.setNestedScrollingEnabled(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // deltaY is clamped so scrollY stays within 0..headerHeight. With scrollY 20 and
                // deltaY 50, 20-50 < 0, so deltaY becomes 20 and scrollY ends at 0. With
                // headerHeight 300, scrollY 280 and deltaY -50, deltaY becomes -20 and scrollY
                // ends at 300.
                int scrollY = getScrollY();
                if (deltaY > 0 && scrollY - deltaY < 0) {
                    deltaY = scrollY;
                } else if (deltaY < 0 && scrollY - deltaY > headerHeight) {
                    deltaY = scrollY - headerHeight;
                }
                // The finger and scrollY move in opposite directions, hence the negation; the int
                // cast drops the fraction of each move.
                scrollBy(0, -(int) deltaY);
                break;
            case MotionEvent.ACTION_CANCEL:
                if (flingAnimation != null) if (flingAnimation.isRunning()) flingAnimation.cancel();
                break;
            case MotionEvent.ACTION_UP:
                // A units value of 1000 gives pixels per second, capped at maxFlingVelocity.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                float sticky = velocityTracker.getYVelocity();
                // Below the minimum fling speed the layout stays where the finger left it.
                if (Math.abs(sticky) >= minFlingVelocity) {
                    //粘滞回滚
                    if (flingAnimation == null) {
                        flingAnimation = new FlingAnimation(this, DynamicAnimation.SCROLL_Y);
                    }
                    int minValue, maxValue;
                    // A positive velocity means the finger moved down, so scrollY falls toward 0
                    // and is bounded by 0 and its current value; otherwise it rises toward
                    // headerHeight. The start velocity is negated for the same reason as in the
                    // move case: with sticky 2000, scrollY starts falling at 2000 px/s.
                    if (sticky > 0) {//往下，收起
                        minValue = 0;
                        maxValue = getScrollY();
                    } else {//往上，呼出
                        minValue = getScrollY();
                        maxValue = headerHeight;
                    }
                    DynamicAnimation animation = flingAnimation;
                    animation.setMinValue(minValue);
                    animation.setMaxValue(maxValue);
                    animation.setStartVelocity(-sticky);
                    // start() checks the main thread, reads the start value from scrollY, checks
                    // it against the bounds and registers with the per-thread AnimationHandler.
                    animation.start();
                }
                // The tracker is released after every up event, and a new one is obtained on the
                // next event.
                if (velocityTracker != null) {
                    velocityTracker.clear();
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public final boolean onStartNestedScroll(View child, View target, int axes, int type) {

        // Type 0 is a touch scroll. Any nested scroll start cancels the header fling. Touch
        // scrolls are accepted only from nestedRcy on the vertical axis, and non-touch scrolls
        // from any target.
        if (type == 0) {
            if (flingAnimation != null) if (flingAnimation.isRunning()) flingAnimation.cancel();
            return target == nestedRcy && (axes & View.SCROLL_AXIS_VERTICAL) == View.SCROLL_AXIS_VERTICAL;
        } else {
            if (flingAnimation != null) if (flingAnimation.isRunning()) flingAnimation.cancel();
            return true;
        }
    }

    @Override
    public final void onNestedScrollAccepted(View child, View target, int axes, int type) {

    }

    @Override
    public final void onStopNestedScroll(View target, int type) {

    }

    @Override
    public final void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {

    }

    @Override
    public final void onNestedPreScroll(View target, int dx, int dy, int[] consumed, int type) {
        int scrollY = getScrollY();
        // While the list can still scroll toward its top, it keeps the whole movement and the
        // header does not move.
        if (nestedRcy.canScrollVertically(-1)) {
            return;
        }//recyclerView不能下拉
        // Positive dy collapses the header up to headerHeight, and negative dy reveals it down to
        // 0.
        if ((dy > 0 && scrollY < headerHeight) || (dy < 0 && scrollY > 0)) {
            // The full dy is reported consumed even when it is clamped below. With headerHeight
            // 300, scrollY 290 and dy 25, all 25 is consumed but the layout moves only 10.
            consumed[1] = dy;
            if (scrollY + dy > headerHeight) {
                dy = headerHeight - scrollY;
            } else if (scrollY + dy < 0) {
                dy = 0 - scrollY;
            }
            scrollBy(0, dy);
        }
    }

    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();
        // The list must carry this tag somewhere in the inflated hierarchy and be a RecyclerView
        // for the cast.
        nestedRcy = (RecyclerView) findViewWithTag("sticky_nav_layout_nested_rcy");
        maxFlingVelocity = ViewConfiguration.get(getContext()).getScaledMaximumFlingVelocity();
        minFlingVelocity = ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity();
    }

    public void setPullDownRefreshingController(PullDownRefreshingController pullDownController) {
        this.pullDownController = pullDownController;
    }

    public void setSupportPullDownToRefresh(boolean supportPullDownToRefresh) {
        this.supportPullDownToRefresh = supportPullDownToRefresh;
    }

    public void setPullUpLoadingMoreController(PullUpLoadingMoreController pullUpController) {
        this.pullUpController = pullUpController;
    }

    public void setSupportPullUpToLoadMore(boolean supportPullUpToLoadMore) {
        this.supportPullUpToLoadMore = supportPullUpToLoadMore;
    }

    /**
     * isPulledEnough receives the accumulated signed drag distance. canPullDown receives the raw
     * screen y and the move's deltas, and is asked before the list position is checked.
     */
    public interface PullDownRefreshingController {
        boolean isPulledEnough(float deltaY);

        void onRefresh();

        void cancelRefresh();

        boolean canPullDown(float y, float deltaX, float deltaY);
    }

    /**
     * isPulledEnough receives negative distances here, because upward drags sum negative deltas.
     */
    public interface PullUpLoadingMoreController {
        boolean isPulledEnough(float deltaY);

        void onLoadMore();

        void cancelLoadMore();
    }

    /**
     * Read by onTouchEvent, the fling bounds and onNestedPreScroll as the upper limit for scrollY.
     */
    public void setHeaderHeight(int headerHeight) {
        this.headerHeight = headerHeight;
    }

    public int getHeaderHeight() {
        return headerHeight;
    }

    public RecyclerView getNestedRcy() {
        return nestedRcy;
    }

    /**
     * Replaces the list found by tag at inflation.
     */
    public void setNestedRcy(RecyclerView nestedRcy) {
        this.nestedRcy = nestedRcy;
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
