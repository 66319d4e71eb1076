package app.post;

import android.view.View;

/**
 * A view faded by an animator of int alpha values. AnimatorUpdateDispatcher kinds 12 and 13 take
 * a FadeListener or a BaseClickListener of the helper and set the alpha on its fadeView.
 */
public final class FadeHelper {
    public final View fadeView;

    public FadeHelper(View fadeView) {
        this.fadeView = fadeView;
    }

    public final class FadeListener {
        public final FadeHelper outer = FadeHelper.this;
    }

    public final class BaseClickListener {
        public final FadeHelper outer = FadeHelper.this;
    }
}
