/*
 * Copies each animation frame's float value into the rotation of the GifRefreshView's arrow; both
 * switch branches do the same, whatever mode value is passed in.
 */
package app.ui;

import android.animation.ValueAnimator;

import androidx.annotation.NonNull;

public final class ArrowRotationListener implements ValueAnimator.AnimatorUpdateListener {
    public final int i;
    public final GifRefreshView g;

    public ArrowRotationListener(GifRefreshView g, int i) {
        this.i = i;
        this.g = g;
    }

    @Override
    public void onAnimationUpdate(@NonNull ValueAnimator animation) {
        switch (i) {
            case 0: {
                // The cast to float holds because GifRefreshView builds these animators with
                // ValueAnimator.ofFloat.
                float rotateValue = (float) animation.getAnimatedValue();
                g.arrowView.setRotation(rotateValue);
                break;
            }
            default: {
                float rotateValue = (float) animation.getAnimatedValue();
                g.arrowView.setRotation(rotateValue);
                break;
            }
        }
    }
}
