/*
 * Extends a vertical list with two gestures handled in the touch path. One slides a single item
 * sideways by the width of its second child; the other pulls a header down or a footer up to start
 * a refresh or a load. dispatchTouchEvent records the down point, picks the item under the finger
 * and settles both gestures on release. onInterceptTouchEvent takes over once the finger moves,
 * and onTouchEvent changes the item's scroll or the header and footer margins. The moving flag
 * marks an active pull and blocks sliding. setHeaderView and setSimpleOnRefreshListener must come
 * before a pull-down, and setBottomView before a pull-up.
 */
package club.bradelix.dianjian.customview;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.GifViewHolder;
import app.net.ImageUtils;
import app.ui.GifRefreshView;
import app.ui.LoadStateCallback;
import app.ui.RefreshView;
import app.ui.SideSlipAnimationEndListener;
import app.ui.SideSlipMarginListener;
import app.ui.SideSlipRefreshRunnable;

import pl.droidsonroids.gif.GifImageView;

public class SideSlipRecyclerView extends RecyclerView implements RefreshView {

    public boolean supportPullDownRefresh = true;

    // states: 0 idle, 1 dragging, 2 dragged far enough to refresh, 3 loading
    public volatile int bottomState = 0;
    public volatile int headerState = 0;
    public volatile int lastHeaderState = headerState;

    public View headerView;
    /**
     * Set once a drag has pushed the header fully hidden; after that, upward drags stay consumed
     * instead of scrolling the list.
     */
    public boolean headerReleased = false;
    /**
     * Set when a down arrives while the header (or, for bottomBlocked, the footer) is loading;
     * drags toward that edge are then consumed.
     */
    public boolean headerBlocked = false;
    public boolean bottomBlocked = false;
    public int pullDirection;

    public Rect hitRect;
    public ImageView arrowView;
    public GifImageView loadingGif;
    public ViewGroup.MarginLayoutParams headerParams;
    public ViewGroup.MarginLayoutParams bottomParams;
    public View bottomView;
    public GifRefreshView refreshLayout;
    public LoadStateCallback pullUpListener;
    /**
     * Down coordinates. downRawX is advanced on each slide move, so during a slide it holds the
     * previous event's raw x.
     */
    public float downX, downY, downRawX, downRawY, lastX;
    public boolean interceptTouch = false;
    public boolean moved = false;
    public boolean slidOpen = false;
    /**
     * Set when a gesture starts with an item open; that whole gesture then only closes the item or
     * passes touches through.
     */
    public boolean slideHandled = false;
    public boolean moving = false;
    public int bottomHeight;
    public View slidingView;
    public int slideWidth;
    public VelocityTracker velocityTracker;

    public SideSlipRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);
        // Action 0 is ACTION_DOWN, and 2 and 1 below are ACTION_MOVE and ACTION_UP.
        if (event.getAction() == 0) {
            moved = false;
            downRawX = event.getRawX();
            downRawY = event.getRawY();
            downX = lastX = event.getX();
            downY = event.getY();
            int x = (int) downX;
            int y = (int) downY;
            LinearLayoutManager layoutManager = (LinearLayoutManager)getLayoutManager();
            int firstPosition = layoutManager.findFirstVisibleItemPosition();

            if (hitRect == null) hitRect = new Rect();
            int position = -1;
            // Scans from the last child, which is drawn on top, and turns the child index into an
            // adapter position by adding the first visible position.
            for (int i = getChildCount() - 1; i >= 0; i--) {
                View v = getChildAt(i);
                if (v.getVisibility() == View.VISIBLE) {
                    v.getHitRect(hitRect);
                    if (hitRect.contains(x, y)) {
                        position = firstPosition + i;
                        break;
                    }
                }
            }

            View previous = slidingView;

            // Touches outside any child, and touches on the last adapter item, select nothing to
            // slide.
            if (position == -1 || position == getAdapter().getItemCount() - 1) {
                this.slidingView = null;
            } else {
                this.slidingView = getChildAt(position - ((LinearLayoutManager)getLayoutManager()).findFirstVisibleItemPosition()); // item
                // The item root must be a ViewGroup. The width of its second child is how far the
                // item can slide, or 0 if that child is absent.
                View middleLayer = ((ViewGroup) slidingView).getChildAt(1);
                if (middleLayer != null) this.slideWidth = middleLayer.getWidth();
                else this.slideWidth = 0;
            }

            if (slidOpen) {
                this.slideHandled = true;
                // Touches right of getWidth() minus the scroll offset land on the revealed area
                // and go to the children; for example, width 1080 and scrollX 240 pass touches
                // beyond 840. Any other down closes the open item and is consumed.
                if (slidingView != null && downRawX > getWidth() - slidingView.getScrollX()) {
                    interceptTouch = false;
                    return super.dispatchTouchEvent(event);
                } else {
                    animateSlide(previous, false);
                    return true;
                }
            }

            if (supportPullDownRefresh) {
                // While a refresh or load runs, the down is passed on, and the block flag stops
                // further pulls toward that edge.
                if (headerState == 3) {
                    headerBlocked = true;
                    return super.dispatchTouchEvent(event);
                } else if (bottomState == 3) {
                    bottomBlocked = true;
                    return super.dispatchTouchEvent(event);
                }
            }
            interceptTouch = false;
        } else if (event.getAction() == 2) {
            if (!moved) {
                // Any raw position change after the down arms interception, so child views keep
                // only gestures that never move.
                if (Float.compare(event.getRawX(), downRawX) != 0 || Float.compare(event.getRawY(), downRawY) != 0) {
                    interceptTouch = true;
                    moved = true;
                }
            }
        } else if (event.getAction() == 1) {
            interceptTouch = false;
            // Clears the open flag when the item is already back at scroll 0.
            if (slidOpen && (slidingView == null || slidingView.getScrollX() == 0)) slidOpen = false;
            // A gesture that began with an item open ends by closing it.
            if (slidOpen && slideHandled && slidingView != null) animateSlide(slidingView, false);
            if (!slideHandled && slidingView != null) {
                // Velocity is in pixels per second. A mostly horizontal leftward fling faster than
                // 2000 px/s opens the item, unless a pull is active.
                velocityTracker.computeCurrentVelocity(1000);
                final float xVelocity = velocityTracker.getXVelocity();
                final float yVelocity = velocityTracker.getYVelocity();
                if (!moving && xVelocity < 0 && -xVelocity > 2000 && Math.abs(event.getX() - downX) > Math.abs(event.getY() - downY) && Math.abs(xVelocity) > Math.abs(yVelocity)) {
                    slidOpen = true;
                    animateSlide(slidingView, true);
                } else {
                    // Otherwise an open item snaps to the nearer end; for example, with slideWidth
                    // 240 it opens fully from scrollX 120 or more and closes below that.
                    if (slidOpen && slidingView.getScrollX() >= (slideWidth / 2f)) animateSlide(slidingView, true);
                    else if (slidOpen) animateSlide(slidingView, false);
                }
            }
            slideHandled = false;
            if(supportPullDownRefresh) {
                headerReleased = false;
                headerBlocked = false;
                bottomBlocked = false;
                moving = false;
                if (headerState == 2) {
                    // A header released past the threshold starts loading. The gif replaces the
                    // arrow, the refresh runnable starts on a new thread, and the margin animates
                    // to 0 over 120 ms so the header stays fully shown.
                    headerState = 3;
                    refreshLayout.gifView.setVisibility(View.VISIBLE);
                    refreshLayout.arrowView.setVisibility(View.INVISIBLE);
                    refreshLayout.gifDrawable.start();
                    if (refreshLayout != null) new Thread(new SideSlipRefreshRunnable(this, 0)).start();
                    final ValueAnimator va = ValueAnimator.ofInt(headerParams.topMargin, 0);
                    va.setDuration(120L);
                    va.addUpdateListener(new SideSlipMarginListener(this, 0));
                    va.start();
                } else if (headerState == 1) {
                    // A short pull just hides the header again.
                    hideHeader(null);
                }
                if (bottomState == 2) {
                    // The footer likewise enters loading, notifies pullUpListener and returns its
                    // margin to 0 over 150 ms while a second runnable runs on its own thread. A
                    // short pull only returns the margin.
                    bottomState = 3;
                    if (this.pullUpListener != null) pullUpListener.onReset();
                    ImageUtils.animateValue(150, new int[]{bottomParams.bottomMargin, 0},
                            new SideSlipMarginListener(this, 1), null);
                    new Thread(new SideSlipRefreshRunnable(this, 1)).start();
                } else if (bottomState == 1) {
                    ImageUtils.animateValue(150, new int[]{bottomParams.bottomMargin, 0},
                            new SideSlipMarginListener(this, 1), null);
                }
            }
            if (velocityTracker != null) {
                // The tracker is released at the end of each gesture and obtained again on the
                // next event.
                velocityTracker.clear();
                velocityTracker.recycle();
                velocityTracker = null;
            }
        }

        return super.dispatchTouchEvent(event);
    }

    public final void animateSlide(View v, boolean open) {
        // Closing is skipped when nothing is open. Otherwise scrollX is animated to slideWidth or
        // 0 over 100 ms.
        if (open || this.slidOpen) {
            final ObjectAnimator animator = ObjectAnimator.ofInt(v, "scrollX", v.getScrollX(), open ? this.slideWidth : 0);
            animator.setDuration(100L);
            animator.start();
            animator.addListener(new SideSlipAnimationEndListener(this, open));
        }
    }

    public final void hideHeader(Runnable after) {
        // Slides the header up to minus its height over 200 ms. Because of the cast, a non-null
        // after must be a SideSlipRefreshRunnable; it runs when the animator ends.
        final ValueAnimator va = ValueAnimator.ofInt(headerParams.topMargin, -headerView.getHeight());
        va.setDuration(200L);
        va.addUpdateListener(new SideSlipMarginListener(this, 2));
        if (after != null) va.addListener(new RunOnEndListener((SideSlipRefreshRunnable) after));
        va.start();
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        // Stops the grandparent from intercepting during the gesture, which needs at least two
        // ancestors; a horizontal swipe in onTouchEvent can hand control back.
        getParent().getParent().requestDisallowInterceptTouchEvent(true);
        if (interceptTouch) return true;
        else return super.onInterceptTouchEvent(ev);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == 2 && moved) {
            // Moves in a gesture that began with an item open are consumed without effect.
            if (slideHandled) return true;
            velocityTracker.computeCurrentVelocity(1000);
            final float xVelocity = velocityTracker.getXVelocity();
            final float yVelocity = velocityTracker.getYVelocity();
            final boolean xFaster = Math.abs(xVelocity) > Math.abs(yVelocity);
            final boolean isHorizontal = Math.abs(event.getX() - downX) > Math.abs(event.getY() - downY);

            // Sliding needs a slidable item, no active pull, dominant horizontal velocity, and
            // either horizontal travel or more than 800 px/s. Leftward moves are allowed while
            // scrollX is at most slideWidth, rightward ones while scrollX is above 0.
            boolean sliding = slidingView != null && slideWidth > 0 && !moving && xFaster && (isHorizontal || Math.abs(xVelocity) > 800) && (((lastX > event.getX()) && slidingView.getScrollX() <= slideWidth)
                    || (lastX < event.getX() && slidingView.getScrollX() > 0));
            lastX = event.getX();
            if (sliding && !moving) {
                float rawX = event.getRawX();
                float diff = rawX - downRawX;
                downRawX = rawX;
                int scrollX = slidingView.getScrollX();
                if (diff < 0) {
                    if (scrollX < slideWidth) {
                        // Each move's raw delta is applied, clamped to between 0 and slideWidth.
                        // For example, slideWidth 240, scrollX 200 and diff -60 scroll by 40, and
                        // scrollX 30 with diff 50 scroll back by 30.
                        int max = (slideWidth - scrollX > -diff) ? (int) -diff : slideWidth - scrollX;
                        slidingView.scrollBy(max, 0);
                    }
                } else {
                    if (scrollX > 0) {
                        int max = scrollX > diff ? (int) diff : scrollX;
                        slidingView.scrollBy(-max, 0);
                    }
                }
                slidOpen = true;
                return true;
            } else if (slidOpen) return true;
            if (!moving && (xVelocity > 0f || xVelocity < 0f && slideWidth == 0) && //向右滑动
                    isHorizontal && xFaster) {
                // A horizontal swipe that does not slide lets the grandparent intercept again and
                // resets the pull flags. This covers a rightward swipe, or a leftward one on an
                // item with nothing to reveal.
                getParent().getParent().requestDisallowInterceptTouchEvent(false);
                headerReleased = false;
                headerBlocked = false;
                moving = false;
                return true;
            }
            if (supportPullDownRefresh) {
                View top = getChildAt(0);
                View bot = getChildAt(getChildCount() - 1);
                LinearLayoutManager manager = (LinearLayoutManager)getLayoutManager();
                // A pull-down needs a header and the list at its very top. A pull-up needs a
                // footer and the last item ending within the view's height.
                if (supportPullDownRefresh && headerView != null && (top == null ||
                        (top.getTop() >= 0 && manager.findFirstVisibleItemPosition() == 0))) {
                    pullDirection = 1; //下拉
                } else if (bottomView != null && bot.getBottom() <= getHeight() &&
                        manager.findLastVisibleItemPosition() == getAdapter().getItemCount() - 1) {
                    pullDirection = 2; //上拉
                } else {
                    pullDirection = 0;
                }
                if (pullDirection == 1) {
                    // moveY is the total raw distance since the down, because downRawY is not
                    // advanced.
                    float moveY = event.getRawY() - downRawY;
                    int height = headerView.getHeight();
                    // Upward drags with the header fully hidden scroll the list, unless this
                    // gesture itself hid the header.
                    if (moveY <= 0 && headerParams.topMargin == -height) {
                        if (headerReleased) return true;
                        else return super.onTouchEvent(event);
                    }
                    if (moveY > 0 && headerBlocked) return true;

                    // 变更状态
                    if (headerState != 3) {
                        // The state comes from the margin set by the previous move, and then the
                        // new margin follows at half resistance. For example, height 150 and moveY
                        // 360 give -150 + 180 = 30, so the next move sets state 2.
                        if (headerParams.topMargin > 0) headerState = 2;
                        else headerState = 1;
                        if (lastHeaderState != headerState) { // 状态改变才去改箭头方向
                            lastHeaderState = headerState;
                            if (headerState == 2) refreshLayout.rotateArrowDown();
                            else refreshLayout.rotateArrowUp();
                        }
                        if (moveY < 0) {
                            headerParams.topMargin = -height;
                            headerReleased = true;
                        } else {
                            headerParams.topMargin = (int) (-height + moveY / 2f);
                        }
                    } else {
                        // During loading the header sits at margin 0 and follows the finger at
                        // half speed, clamped at -height. For example, moveY -400 with height 150
                        // gives -150 and marks the header released.
                        int half = (int) (moveY / 2);
                        int topMargin = -height;
                        if (half <= topMargin) {
                            half = topMargin;
                            headerReleased = true;
                        }
                        headerParams.topMargin = half;
                    }

                    headerView.setLayoutParams(headerParams);
                    // Marks a pull in progress, which blocks sliding and the fling-open on
                    // release.
                    moving = true;

                    return true;
                } else if (pullDirection == 2) {
                    float moveY = event.getRawY() - downRawY;
                    if (moveY > 0) return super.onTouchEvent(event);
                    if (moveY < 0 && bottomBlocked) return true;
                    // Upward travel becomes a bottom margin at half speed, so moveY -300 gives
                    // 150. State 2 needs more than bottomHeight, and the event still reaches
                    // super, so the list keeps scrolling.
                    int bottomMargin = (int) (-moveY / 2);
                    if (bottomMargin < 0) bottomMargin = 0;
                    bottomParams.bottomMargin = bottomMargin;
                    bottomView.setLayoutParams(bottomParams);

                    // 变更状态
                    if (bottomState != 3) {
                        if (bottomMargin > bottomHeight) bottomState = 2;
                        else if (bottomMargin > 0) bottomState = 1;
                    }

                    moving = true;
                    return super.onTouchEvent(event);
                } else {
                    return super.onTouchEvent(event);
                }
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setBottomView(View view) {
        this.bottomView = view;
        bottomParams = (ViewGroup.MarginLayoutParams) bottomView.getLayoutParams();
        // bottomHeight is the layout params height, not a measured size, and it serves as the
        // pull-up threshold.
        bottomHeight = bottomParams.height;
    }

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
        headerParams = (ViewGroup.MarginLayoutParams) headerView.getLayoutParams();
    }

    @Override
    public final void bindGifView(GifImageView gifView, Runnable reload) {
        // Both this method and setOnPullUpRefreshingListener write pullUpListener, so the later
        // call wins.
        this.pullUpListener = new GifViewHolder(gifView, reload);
    }

    public void setOnPullUpRefreshingListener(LoadStateCallback listener) {
        this.pullUpListener = listener;
    }

    @Override
    public void setSimpleOnRefreshListener(Runnable refresh) {
        // Captures the current arrowView and loadingGif values, so those fields must be set before
        // this call.
        refreshLayout = new GifRefreshView(arrowView, loadingGif, refresh);
    }

    public void setSupportPullDownRefresh(boolean supportPullDownRefresh) {
        this.supportPullDownRefresh = supportPullDownRefresh;
    }

}
