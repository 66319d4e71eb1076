package app.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.model.Condition;

/**
 * Full-screen shade laid over the activity's window. It holds one inflated content view; a touch
 * outside that view is a touch on the shadow. show attaches the shade to the window's decor view
 * and hide detaches it again.
 */
public class ShadowOverlayLayout extends FrameLayout {
    public static final int DEFAULT_STATE = 0;

    public View contentView;
    public final int[] ownLocation = new int[2];
    public final int[] contentLocation = new int[2];
    /**
     * Whether a touch on the shadow hides the shade. With a touch-shadow callback set, the shade
     * only hides when the callback's check returns true; callbacks that run their own closing
     * animation return false and hide the shade when it ends.
     */
    public boolean disappearOnTouchShadow = true;
    public Condition onTouchShadowCallback;
    public Runnable onHideCallback;
    /**
     * Whether the shade is attached to the window right now.
     */
    public boolean visible = false;

    public ShadowOverlayLayout(Context context) {
        super(context);
        // ARGB color with alpha 0x66, about 40% opaque.
        setBackgroundColor(0x66000000);
    }

    public final void setShadowColor(int color) {
        setBackgroundColor(color);
    }

    public final void setDisappearOnTouchShadow(boolean disappear) {
        this.disappearOnTouchShadow = disappear;
    }

    public final void setOnTouchShadowCallback(Condition callback) {
        this.onTouchShadowCallback = callback;
    }

    public final void setOnHideCallback(Runnable callback) {
        this.onHideCallback = callback;
    }

    /**
     * Inflates layoutId into the shade, so its root keeps its layout_gravity and margins, and
     * records the view with contentId as the content. Returns the inflated root.
     */
    public final View addInflatedView(int layoutId, int contentId) {
        View view = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
        addView(view);
        contentView = view.findViewById(contentId);
        return view;
    }

    /**
     * Attaches the shade over the whole window; a shade already showing stays as it is.
     */
    public final void show() {
        if (getParent() == null) {
            ViewGroup decor = (ViewGroup) ((Activity) getContext()).getWindow().getDecorView();
            decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            visible = true;
        }
    }

    /**
     * Detaches the shade and then runs the hide callback; a shade not showing does nothing.
     */
    public final void hide() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
            visible = false;
            if (onHideCallback != null) {
                onHideCallback.run();
            }
        }
    }

    /**
     * Consumes every touch, so nothing below the shade reacts. A down outside the content is a
     * touch on the shadow.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            boolean inContent = false;
            if (contentView != null) {
                // Both locations are in window coordinates, so the touch is moved into the
                // content's own coordinates.
                getLocationInWindow(ownLocation);
                contentView.getLocationInWindow(contentLocation);
                float x = event.getX() + ownLocation[0] - contentLocation[0];
                float y = event.getY() + ownLocation[1] - contentLocation[1];
                inContent = x >= 0 && y >= 0 && x < contentView.getWidth() && y < contentView.getHeight();
            }
            if (!inContent && disappearOnTouchShadow
                    && (onTouchShadowCallback == null || onTouchShadowCallback.check())) {
                hide();
            }
        }
        return true;
    }
}
