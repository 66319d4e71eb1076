/*
 * Turns a horizontal drag that starts within threshold of a screen edge into either scrolling
 * target (callback null) or pulling a CommentPanel layer down through its bottom margin (callback
 * set, which must be a CommentPanel.BottomMarginHolder). Every MotionEvent goes through
 * handleTouch: DOWN resets the gesture, the first MOVE rules out vertical gestures, later MOVEs
 * engage only at the edge matching side, and UP uses velocity and distance to snap back or
 * complete. While a completion animation runs, animating makes every event count as consumed.
 */
package app.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;

import app.callbacks.AnimatorUpdateDispatcher;
import app.net.ImageUtils;

public final class SwipeTouchHandler { // 触摸事件侦听器
    public final View target;
    public final int viewWidth;
    /**
     * Forty density units in pixels (e.g. 120 at density 3); it also sets the edge band width and
     * the minimum travel for a fast swipe.
     */
    public final float touchSlop;
    public SwipeCallback callback;

    public VelocityTracker velocityTracker;
    public float lastRawX, lastRawY, downRawX, startX, threshold;
    public int direction = -1, side = 0; // 0, 1
    /**
     * scrolling turns true once an edge drag engages and stays true until the next DOWN, and
     * firstMove lets only the first MOVE decide verticalGesture.
     */
    public boolean swiping, scrolling = false, animating = false, verticalGesture = false, firstMove = true;

    public SwipeTouchHandler(View target, int viewWidth) {
        this.target = target;
        Context context = target.getContext();
        this.viewWidth = viewWidth;
        this.touchSlop = ImageUtils.getScreenDensity(context) * 40;
        this.threshold = this.touchSlop;
    }

    /**
     * Returns true when the event is consumed: always while animating, on every MOVE of an engaged
     * drag, and on the UP that ends one. The two runnables run only after a completed swipe in
     * scroll mode, chosen by side.
     */
    public final boolean handleTouch(MotionEvent e, Runnable onSwipeLeft, Runnable onSwipeRight) {
        if (animating) {
            return true;
        }

        if (this.velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(e);
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastRawX = downRawX = e.getRawX();
                lastRawY = e.getRawY();
                startX = e.getRawX();
                direction = -1;
                scrolling = false;
                verticalGesture = false;
                firstMove = true;
                break;

            case MotionEvent.ACTION_MOVE:
                float deltaX = e.getRawX() - lastRawX;
                float deltaY = e.getRawY() - lastRawY;
                float absDx = Math.abs(deltaX);
                float absDy = Math.abs(deltaY);

                // lastRawX and lastRawY still hold the DOWN position here, so this compares the
                // first move's total travel on each axis.
                if (firstMove) {
                    firstMove = false;
                    if (absDy > absDx) {
                        verticalGesture = true;
                    }
                }

                // 第一次手势
                if (absDx > 0 && !swiping && !verticalGesture && !scrolling) {
                    // Example: threshold 120 and viewWidth 1080 engage a start x below 120 only
                    // when side is 0, and a start above 960 only when side is 1.
                    if (startX < threshold || startX > viewWidth - threshold) {
                        if (startX < threshold) {
                            if (side == 0) {
                                scrolling = true;
                                direction = 0;
                            }
                        } else if (side == 1) {
                            scrolling = true;
                            direction = 1;
                        }
                    }
                }
                // 滑动(左—右)
                if (scrolling) {
                    if (absDx != 0 && absDx > absDy) {
                        int scrollX = Math.abs(target.getScrollX()); // 已滑动的距离
                        int shift = (int)deltaX; // 待滑动的负值距离
                        // Clamps so the scroll offset stays between 0 and viewWidth: at offset
                        // 1000, a 120 px move toward the end shifts only 80. At offset 0, a move
                        // back toward the starting edge shifts nothing.
                        if (scrollX > 0 && scrollX < viewWidth) { // 已滑动
                            if (scrollX + absDx > viewWidth) {
                                shift = viewWidth - scrollX;
                                if (deltaX < 0) shift = -shift;
                            } else if (scrollX - absDx < 0 && ((direction == 0 && deltaX < 0) || (direction == 1 && deltaX > 0))) {
                                shift = scrollX;
                                if (deltaX < 0) shift = -shift;
                            }
                        } else if (scrollX == 0 && ((direction == 0 && deltaX < 0) || (direction == 1 && deltaX > 0))) {
                            shift = 0;
                        }

                        if (this.callback == null) { // 滑动布局
                            // The sign is flipped, so a rightward finger makes scrollX negative
                            // and moves the content right.
                            target.scrollBy(-shift, 0);
                        } else {
                            // Uses the total travel since DOWN and only for rightward drags, e.g.
                            // 200 px with scale 0.5 sets bottomMargin to -100.
                            float totalDx = e.getRawX() - downRawX;
                            if (totalDx > 0) {
                                CommentPanel.BottomMarginHolder holder = (CommentPanel.BottomMarginHolder)callback;
                                ViewGroup.MarginLayoutParams params = holder.owner.layerParams;
                                params.bottomMargin = -(int)(totalDx * holder.scale);
                                holder.owner.layerView.setLayoutParams(params);
                            }
                        }
                    }

                    // Only updated while engaged; before that, deltas keep measuring from the DOWN
                    // point.
                    lastRawX = e.getRawX();
                    lastRawY = e.getRawY();
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (scrolling) {
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocityX = velocityTracker.getXVelocity();
                    boolean fastSwipe = false;
                    boolean toEnd = false;
                    float absVel = Math.abs(velocityX);
                    float totalDx = Math.abs(e.getRawX() - startX);

                    // A fast swipe needs over 1000 px/s and more than touchSlop of travel, and
                    // completes only if the velocity points away from the engaged edge; a fast
                    // fling back snaps back.
                    if (absVel > 1000 && totalDx > touchSlop) { // 直接结束
                        fastSwipe = true;
                        if ((velocityX > 0 && startX < threshold && side == 0) || (velocityX < 0 && startX > viewWidth - threshold && side == 1)) {
                            toEnd = true;
                        }
                    } else {
                        // A slow release completes once the drag passes a third of viewWidth
                        // toward the open side, e.g. 360 px for 1080.
                        float totalDx0 = e.getRawX() - downRawX;
                        float halfWidth = 0.33333334f * viewWidth;
                        if ((side == 0 && totalDx0 > halfWidth) || (side == 1 && -totalDx0 > halfWidth)) {
                            toEnd = true;
                        }
                    }

                    // Snapping back takes 180 ms, to scrollX 0 in scroll mode or to bottomMargin 0
                    // in margin mode.
                    if (!toEnd) { // 终结动画
                        if (this.callback == null) {
                            if (target.getScrollX() != 0) { // 非结束完成——收回
                                ObjectAnimator animator = ObjectAnimator.ofInt(target, "scrollX",
                                        target.getScrollX(), 0);
                                animator.setDuration(180);
                                animator.start();
                            }
                        } else { // 直接收回
                            CommentPanel.BottomMarginHolder holder = (CommentPanel.BottomMarginHolder)callback;
                            final int start = holder.owner.layerParams.bottomMargin;
                            int end = 0;
                            ImageUtils.animateValue(180, new int[]{start, end}, new MarginAnimatorListener2(holder, 1), null);
                        }
                    } else {
                        if (this.callback == null) {
                            // 直接结束
                            animating = true;
                            // 抽象效果——自动平移完成
                            int duration = (int)((viewWidth - Math.abs(target.getScrollX())) / absVel * 1000);
                            ImageUtils.animateValue(duration <= 180 ? duration : 180,
                                    new int[]{target.getScrollX(), side == 0 ? -viewWidth : viewWidth},
                                    new AnimatorUpdateDispatcher(17, this),
                                    new AnimatorEndAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animator) {
                                            if (side == 0) {
                                                if (onSwipeLeft != null) onSwipeLeft.run();
                                            } else {
                                                if (onSwipeRight != null) onSwipeRight.run();
                                            }
                                            animating = false;
                                        }
                                    });
                        } else {
                            // A fast swipe slides the layer down to -height at release speed,
                            // capped at 180 ms; height 1500, margin -100 and 2800 px/s give 500,
                            // so 180 is used. A slow completion is left to the panel's
                            // animateLayer.
                            if (fastSwipe) {
                                CommentPanel.BottomMarginHolder holder = (CommentPanel.BottomMarginHolder)callback;
                                ViewGroup.MarginLayoutParams params = holder.owner.layerParams;
                                int duration2 = (int)(((params.height + params.bottomMargin) / Math.abs(velocityX)) * 1000);
                                int duration = duration2 <= 180 ? duration2 : 180;
                                final int start = holder.owner.layerParams.bottomMargin;
                                int end = -holder.owner.layerParams.height;
                                ImageUtils.animateValue(duration, new int[]{start, end}, new MarginAnimatorListener2(holder, 0), new AnimationEndRunnable2(holder));
                            } else { // 收回
                                CommentPanel panel = ((CommentPanel.BottomMarginHolder)callback).owner;
                                panel.animateLayer(new CommentUpdateTask(panel, 3), false);
                            }
                        }
                    }
                }

                // Recycled at every UP, so the next gesture obtains a fresh tracker at its first
                // event.
                if (velocityTracker != null) {
                    velocityTracker.clear();
                    velocityTracker.recycle();
                    velocityTracker = null;
                }

                if (scrolling) {
                    return true;
                }
                break;
        }

        return false;
    }

    public interface SwipeCallback {
        void onSwipe(float progress);
    }
}
