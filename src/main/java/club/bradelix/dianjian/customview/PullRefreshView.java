/*
 * Hosts a header above a RecyclerView and a footer item inside it, and moves both through layout
 * margins to give pull-down refresh and pull-up loading. The first layout hides the header with a
 * negative top margin and attaches onTouch to the content view. onTouch decides on each event
 * whether the list sits at its oldest or newest end, then drags the header or footer at half the
 * finger speed. On release, it either starts work on a new thread through PullRefreshRunnable or
 * animates the margin back through ImageUtils.animateValue. currentStatus tracks the header, and
 * upState tracks the footer, where 3 means loading.
 */
package club.bradelix.dianjian.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.GifViewHolder;

import app.callbacks.ChatMessageCallback;

import app.net.ImageUtils;

import app.ui.GifRefreshView;
import app.ui.LoadStateCallback;
import app.ui.PullRefreshAnimatorListener;
import app.ui.PullRefreshRunnable;
import app.ui.RefreshView;
import app.ui.RefreshingListener;
import app.ui.RunnableAnimatorListener;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.activity.ChatActivity;

import pl.droidsonroids.gif.GifImageView;

@SuppressLint({"ClickableViewAccessibility", "NonConstantResourceId"})
public class PullRefreshView extends LinearLayout implements View.OnTouchListener, RefreshView {
    // Guards onLayout so the header measurement and the touch hookup happen only once.
    public boolean initialized = false;
    public View headerView;
    // Header height in pixels, read during the first layout; the header's top margin runs from
    // -headerHeight, which is hidden, upward.
    public int headerHeight;
    public ViewGroup.MarginLayoutParams headerParams;

    // 当前下拉刷新视图显示状态, 0: 正常状态(已完全隐藏), 1: 下拉时, 2: 松开可刷新, 3: 刷新中
    public int currentStatus = 0;
    // 用于记录上一次的下拉刷新视图显示状态
    public int lastStatus = 0;
    // 用于记录手指按下时的屏幕坐标
    public float touchStartY;

    public View contentView;

    // 用于监听下拉刷新状态, 刷新时会在子线程中执行相应回调
    public RefreshingListener refreshingListener;
    // Set when a drag pushes the header back to fully hidden; from then on, upward moves stay
    // consumed until releaseHeader clears it.
    public boolean headerRefreshing = false;
    // Set when a touch starts during refresh (status 3); downward moves in that gesture are then
    // consumed without moving the header.
    public boolean headerAtRefreshTop = false;
    public boolean supportPullDownRefresh = true;

    public ImageView headerArrow;
    public GifImageView headerGif;

    public View bottomView;
    public RecyclerView.LayoutParams bottomParams;
    // Threshold for upState 2: the footer's bottom margin must exceed this value.
    public int bottomHeight;

    public LoadStateCallback pullUpListener;
    // Marked volatile, so a change made on another thread is visible to the touch handling.
    public volatile int upState = 0;
    // Set when a touch starts while upState is 3; upward moves in that gesture are then consumed.
    public boolean bottomPulledAtStart = false;

    // Inflates the header and inserts it as child 0, so it sits above the content, and keeps
    // references to its arrow and gif views.
    public PullRefreshView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs, 0);
        // 加载布局资源
        headerView = LayoutInflater.from(context).inflate(2131427426, this, false);
        addView(headerView, 0);
        // 获取箭头和动图引用
        headerArrow = headerView.findViewById(R.id.iv_refresh_header_arrow);
        headerGif = headerView.findViewById(R.id.iv_refresh_header_gif);
    }

    // Only checked for null and then cast to ChatMessageCallback, so the object set here must be
    // one.
    public DispatchTouchEventListener dispatchTouchListener;

    public void setOnDispatchTouchEventListener(DispatchTouchEventListener dispatchTouchListener) {
        this.dispatchTouchListener = dispatchTouchListener;
    }

    // An empty marker type; all behavior comes through the ChatMessageCallback cast.
    public interface DispatchTouchEventListener {}

    // A down event above the chat activity's bottom panel while a panel is open closes that panel
    // and is consumed, so the list does not react to that tap.
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        if (dispatchTouchListener != null) {
            ChatActivity chatActivity = ((ChatMessageCallback) dispatchTouchListener).activity;
            boolean disallowInterceptTouchEvent = false;
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                if (ev.getY() < chatActivity.bottomPanel.getTop()) {
                    disallowInterceptTouchEvent = chatActivity.inputLayer.getSoftKeyboardController().lastPanel != 0;
                    if (disallowInterceptTouchEvent) {
                        chatActivity.inputLayer.getSoftKeyboardController().switchPanel(0);
                    }
                }
            }
            if (disallowInterceptTouchEvent) return true;
        }
        // Runs for each down event not consumed above, before any child sees it, so the start
        // position and the in-progress flags are recorded early.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            touchStartY = ev.getRawY();
            if (currentStatus == 3) headerAtRefreshTop = true;
            if (upState == 3) bottomPulledAtStart = true;
        }
        return super.dispatchTouchEvent(ev);
    }

    // The header height is known only after layout. Setting the top margin to -headerHeight hides
    // the header; for example, a 120 px header gets a margin of -120.
    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed && !initialized) {
            headerParams = (ViewGroup.MarginLayoutParams) headerView.getLayoutParams();
            headerHeight = headerView.getHeight();
            headerParams.topMargin = -headerHeight;
            headerView.setLayoutParams(headerParams);
            if (contentView == null) {
                // Without setContentView, a child tagged "cv_pull_refresh_view_rcy" must exist
                // here, because the touch listener is attached to it straight away.
                contentView = findViewWithTag("cv_pull_refresh_view_rcy");
                contentView.setOnTouchListener(this);
            }
            initialized = true;
        }
    }

    // With no adapter, or content that is not a RecyclerView, canPull stays 0 and false is
    // returned, leaving the event to the list.
    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // 先检查是否可下拉
        int canPull = 0;
        if (contentView instanceof RecyclerView) {
            RecyclerView scrollView = (RecyclerView) contentView;
            if (scrollView.getAdapter() != null) {
                // With reverseLayout, the oldest item is the last adapter position and the newest
                // is position 0, so both ends swap.
                int oldestPos = 0, latestPos = scrollView.getAdapter().getItemCount() - 1;
                if (((LinearLayoutManager) scrollView.getLayoutManager()).getReverseLayout()) {
                    oldestPos = scrollView.getAdapter().getItemCount() - 1;
                    latestPos = 0;
                }
                View firstChild = scrollView.getChildAt(0);
                View lastChild = scrollView.getChildAt(scrollView.getChildCount() - 1);
                // Pull-down is allowed on an empty list, or when the first child's top is not
                // above the list and that child is the oldest item. Pull-up needs a footer and a
                // last child shown down to its bottom at the newest item. When both hold,
                // pull-down wins.
                if (supportPullDownRefresh && (firstChild == null || (firstChild.getTop() >= 0 && ((LinearLayoutManager) scrollView.getLayoutManager()).findFirstVisibleItemPosition() == oldestPos))) {
                    canPull = 1;
                } else if (bottomView != null && lastChild != null && (lastChild.getBottom() <= scrollView.getHeight() && ((LinearLayoutManager) scrollView.getLayoutManager()).findLastVisibleItemPosition() == latestPos)) {
                    canPull = 2;
                }
            }
        }
        if (canPull == 1) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Returns true during a refresh, so the gesture stays with this listener.
                    touchStartY = event.getRawY();
                    if (currentStatus == 3) {
                        headerAtRefreshTop = true;
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    float offset = event.getRawY() - touchStartY;
                    // An upward move with the header already hidden returns headerRefreshing, so
                    // it is consumed only if this gesture pushed the header back to hidden.
                    if (offset <= 0 && headerParams.topMargin == -headerHeight) {
                        return headerRefreshing;
                    }
                    if (offset > 0 && headerAtRefreshTop) return true;
                    if (currentStatus != 3) {
                        // The status comes from the margin set by the previous move, so it lags
                        // one event. For example, with a 100 px header, an offset of 260 gives a
                        // margin of -100 + 130 = 30, and the next move reports status 2.
                        if (headerParams.topMargin > 0) {
                            currentStatus = 2;
                        } else {
                            // 头部未完全露出时保持下拉状态
                            currentStatus = 1;
                        }
                        // 状态变化时切换箭头方向
                        if (lastStatus != currentStatus) {
                            lastStatus = currentStatus;
                            if (currentStatus == 2) {
                                ((GifRefreshView) refreshingListener).rotateArrowDown();
                            } else {
                                ((GifRefreshView) refreshingListener).rotateArrowUp();
                            }
                        }
                        if (offset < 0) {
                            headerParams.topMargin = -headerHeight;
                            headerRefreshing = true;
                        } else {
                            // Half-speed drag: the header is fully shown once the offset reaches
                            // twice headerHeight.
                            headerParams.topMargin = (int) (-headerHeight + offset / 2);
                        }
                    } else {
                        // During refresh the header rests at margin 0, so offset / 2 moves it from
                        // there. For example, an offset of -60 gives -30; the margin is clamped at
                        // -headerHeight.
                        int topMargin = (int) (offset / 2);
                        if (topMargin <= -headerHeight) {
                            topMargin = -headerHeight;
                            headerRefreshing = true;
                        }
                        headerParams.topMargin = topMargin;
                    }
                    // Returning true consumes the move, so the list does not scroll while the
                    // header moves.
                    headerView.setLayoutParams(headerParams);
                    return true;
                case MotionEvent.ACTION_UP:
                // default also catches cancel and every other action, so the header is released
                // for those too.
                default:
                    releaseHeader();
                    break;
            }
        } else if (canPull == 2) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchStartY = event.getRawY();
                    if (upState == 3) {
                        bottomPulledAtStart = true;
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A positive offset means the finger moved up.
                    float offset = -(event.getRawY() - touchStartY);
                    // A downward move with the footer already flush hands the event back to the
                    // list.
                    if (-offset > 0 && bottomParams.bottomMargin == 0) return false;
                    if (offset > 0 && bottomPulledAtStart) return true;
                    // Half-speed and never negative. For example, moving the finger up 90 px gives
                    // a margin of 45; with a bottomHeight of 40, that sets upState to 2. The move
                    // returns false, so the list still receives it.
                    int topMargin = (int) (offset / 2);
                    if (topMargin < 0) topMargin = 0;
                    bottomParams.bottomMargin = topMargin;
                    bottomView.setLayoutParams(bottomParams);
                    // 加载中不改变上拉状态
                    if (upState != 3) {
                        if (topMargin > bottomHeight) {
                            upState = 2;
                        } else if (topMargin > 0) {
                            upState = 1;
                        }
                    }
                    return false;
                case MotionEvent.ACTION_UP:
                default:
                    // On release, state 2 switches to 3, calls onReset, hides the footer and
                    // starts PullRefreshRunnable with argument 0 on a new thread. State 1 only
                    // hides the footer and runs argument 1 once the animation ends.
                    bottomPulledAtStart = false;
                    if (upState == 2) {
                        PullRefreshRunnable runnable = new PullRefreshRunnable(this, 0);
                        upState = 3;
                        if (pullUpListener != null) pullUpListener.onReset();
                        animateBottomHide(null);
                        new Thread(runnable).start();
                    } else if (upState == 1) {
                        PullRefreshRunnable runnable = new PullRefreshRunnable(this, 1);
                        animateBottomHide(runnable);
                    }
                    break;
            }
        }
        return false;
    }

    public int getCurrentStatus() {
        return currentStatus;
    }

    public void setContentView(View view) {
        this.contentView = view;
    }

    public void setRefreshingListener(RefreshingListener refreshingListener) {
        this.refreshingListener = refreshingListener;
    }

    public void setOnPullUpRefreshingListener(LoadStateCallback refreshingListener) {
        this.pullUpListener = refreshingListener;
    }

    @Override
    public void setSimpleOnRefreshListener(Runnable runnable) {
        refreshingListener = new GifRefreshView(headerArrow, headerGif, runnable);
    }

    // Builds the GifRefreshView type that onTouch and releaseHeader cast refreshingListener to, so
    // any listener used while dragging the header must be of that type.
    @Override
    public final void bindGifView(GifImageView imageView, Runnable runnable) {
        pullUpListener = new GifViewHolder(imageView, runnable);
    }

    @Override
    public void setBottomView(View view) {
        // The footer must carry RecyclerView.LayoutParams, meaning it is an item view of the list.
        // Its height field becomes the pull threshold, so a fixed pixel height is expected.
        bottomView = view;
        bottomParams = (RecyclerView.LayoutParams) view.getLayoutParams();
        bottomHeight = bottomParams.height;
    }

    public void setSupportPullDownRefresh(boolean supportPullDownRefresh) {
        this.supportPullDownRefresh = supportPullDownRefresh;
    }

    // Animates bottomMargin from its current value to 0 through PullRefreshAnimatorListener with
    // argument 1; a given runnable runs when the animation ends.
    public final void animateBottomHide(PullRefreshRunnable runnable) {
        RunnableAnimatorListener animatorEndRunner = null;
        if (runnable != null) {
            animatorEndRunner = new RunnableAnimatorListener(runnable);
        }
        ImageUtils.animateValue(150, new int[]{bottomParams.bottomMargin, 0}, new PullRefreshAnimatorListener(this, 1), animatorEndRunner);
    }

    // The runnable must be a PullRefreshRunnable because of the cast; it runs after the top margin
    // reaches -headerHeight.
    public final void animateHeaderHide(Runnable runnable) {
        AnimationEndRunner animatorEndRunner = new AnimationEndRunner((PullRefreshRunnable) runnable);
        ImageUtils.animateValue(200, new int[]{headerParams.topMargin, -headerHeight}, new PullRefreshAnimatorListener(this, 2), animatorEndRunner);
    }

    // 下拉松手: 达到可刷新位置则开始刷新, 否则收起头部
    public final void releaseHeader() {
        // Clears both gesture flags so the next gesture starts fresh.
        headerRefreshing = false;
        headerAtRefreshTop = false;
        // Status 2 swaps the arrow for the running gif, marks the refresh, starts
        // PullRefreshRunnable with argument 2 on a new thread, and animates the top margin to 0 so
        // the header stays fully shown. Status 0 or 3 does nothing.
        if (currentStatus == 2) {
            GifRefreshView gifRefreshView = (GifRefreshView) refreshingListener;
            gifRefreshView.gifView.setVisibility(View.VISIBLE);
            gifRefreshView.arrowView.setVisibility(View.INVISIBLE);
            gifRefreshView.gifDrawable.start();
            currentStatus = 3;
            if (refreshingListener != null)
                new Thread(new PullRefreshRunnable(this, 2)).start();
            ImageUtils.animateValue(120, new int[]{headerParams.topMargin, 0}, new PullRefreshAnimatorListener(this, 0), null);
        } else if (currentStatus == 1) {
            // 未到可刷新位置时松手收起
            animateHeaderHide(new PullRefreshRunnable(this, 3));
        }
    }
}
