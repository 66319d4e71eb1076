/*
 * A title bar that inflates R.layout.title_bar into itself and reads an optional title and
 * background colour from the TitleBar styleable attributes. Its back area finishes the activity
 * that DYApplication reports as current. setTitle changes the text after construction.
 */
package club.bradelix.dianjian.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.base.DYApplication;

import app.listener.BaseClickListener;

public class TitleBar extends RelativeLayout {
    public TextView titleView;

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(R.layout.title_bar, this);
        String title = null;
        int color = -1;
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.TitleBar);
            title = typedArray.getString(R.styleable.TitleBar_title);
            // -1 doubles as the not-set marker, so a colour equal to -1 (opaque white) leaves the
            // layout's own background in place.
            color = typedArray.getColor(R.styleable.TitleBar_background, -1);
            typedArray.recycle();
        }
        FrameLayout frameLayout = findViewById(R.id.title_bar_frame_layout);
        titleView = findViewById(R.id.title_bar_title);
        RelativeLayout mainLayout = findViewById(R.id.title_bar_main_layout);
        RelativeLayout backLayout = findViewById(R.id.title_bar_back_layout);
        BackClickListener backClickListener = new BackClickListener();
        backLayout.setOnClickListener(backClickListener);
        // Without attributes the title is null, which TextView shows as empty text.
        titleView.setText(title);
        if (color != -1) {
            mainLayout.setBackgroundColor(color);
        }
    }

    public void setOnFinishListener(OnFinishListener onFinishListener) {
    }

    public final class BackClickListener extends BaseClickListener {

        @Override
        public final void onViewClick(View v) {
            // The listener acts only for clicks on the back area.
            if (v.getId() == R.id.title_bar_back_layout) {
                // The activity is looked up at click time from DYApplication, not from this view's
                // context.
                DYApplication.getCurrentActivity().finish();
            }
        }
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public interface OnFinishListener {
        void onFinish();
    }
}
