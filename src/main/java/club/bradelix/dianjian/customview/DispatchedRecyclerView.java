/*
 * Reports every touch event reaching this RecyclerView to an optional callback before normal
 * dispatch, so the callback sees events even when a child later consumes them; its result does not
 * affect dispatch.
 */
package club.bradelix.dianjian.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Callback;

public class DispatchedRecyclerView extends RecyclerView {
    public Callback<MotionEvent> dispatchTouchListener;

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        if(null != dispatchTouchListener){
            dispatchTouchListener.accept(event);
        }
        return super.dispatchTouchEvent(event);
    }

    public DispatchedRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDispatchTouchEventListener(Callback<MotionEvent> listener) {
        this.dispatchTouchListener = listener;
    }
}
