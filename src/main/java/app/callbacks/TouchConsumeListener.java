/*
 * Consumes every touch event it receives: each kind picks a state constant, and every path returns
 * true.
 */
package app.callbacks;

import android.view.MotionEvent;
import android.view.View;

import app.ui.ShadowOverlayLayout;
import club.bradelix.dianjian.activity.WebViewActivity;

public final class TouchConsumeListener implements View.OnTouchListener
{
    public final int kind;

    public TouchConsumeListener(int kind)
    {
        this.kind = kind;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event)
    {
        int defaultState;
        switch (kind)
        {
            case 0:
                defaultState = WebViewActivity.NO_FLAGS;
                break;
            case 1:
                defaultState = WebViewActivity.NO_FLAGS;
                break;
            default:
                defaultState = ShadowOverlayLayout.DEFAULT_STATE;
                break;
        }
        // Returning true marks the event as handled, so the view's own onTouchEvent is not called
        // for it.
        return true;
    }
}
