/*
 * Pairs a pull-to-refresh arrow with a GIF: the arrow turns between 0 and -180 degrees over 200 ms
 * through ArrowRotationListener, while the GIF is held stopped from construction.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.widget.ImageView;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * 刷新组件中箭头旋转与GIF动画的封装
 */
public final class GifRefreshView implements RefreshingListener {
    public GifDrawable gifDrawable;
    public ImageView arrowView;
    public GifImageView gifView;
    public Runnable onRefresh;

    public GifRefreshView(ImageView arrowView, GifImageView gifView, Runnable onRefresh) {
        // arrowView主要用于转向
        this.arrowView = arrowView;
        this.gifView = gifView;
        this.onRefresh = onRefresh;
        // The cast requires gifView to already hold a GifDrawable; stopping it keeps the animation
        // still until something restarts it.
        gifDrawable = (GifDrawable) gifView.getDrawable();
        gifDrawable.stop();
    }

    public void rotateArrowUp() {
        float currentRotation = arrowView.getRotation();
        // Only a negative rotation, as left by rotateArrowDown, triggers the return; it restarts
        // from -180 rather than from the current angle.
        if (currentRotation < 0) {
            ValueAnimator animator = ValueAnimator.ofFloat(-180f, 0f);
            animator.setDuration(200);
            animator.addUpdateListener(new ArrowRotationListener(this, 1));
            animator.start();
        }
    }

    public void rotateArrowDown() {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, -180f);
        animator.setDuration(200);
        animator.addUpdateListener(new ArrowRotationListener(this, 0));
        animator.start();
    }
}
