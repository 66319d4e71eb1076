/*
 * Caps a ScrollView's measured height at maxHeight, read as a pixel dimension from index 0 of its
 * styleable; a value of 0 leaves measuring untouched. onMeasure rewrites the height spec before
 * ScrollView measures.
 */
package club.bradelix.dianjian.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;

import androidx.annotation.Nullable;

import club.bradelix.dianjian.R;

public class ScrollViewWithMaxHeight extends ScrollView {
    public int maxHeight = 0;

    public ScrollViewWithMaxHeight(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs, 0);
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ScrollViewWithMaxHeight);
            maxHeight = (int) typedArray.getDimension(0, 0);
            typedArray.recycle();
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (maxHeight > 0) {
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            // Example with maxHeight 300: AT_MOST 500 becomes AT_MOST 300, UNSPECIFIED becomes
            // AT_MOST 300, and EXACTLY 200 stays EXACTLY 200.
            switch (heightMode) {
                case MeasureSpec.AT_MOST:
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(heightSize, maxHeight), heightMode);
                    break;
                case MeasureSpec.UNSPECIFIED:
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
                    break;
                case MeasureSpec.EXACTLY:
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(heightSize, maxHeight), MeasureSpec.EXACTLY);
                    break;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The value is only stored; no new layout is requested, so it takes effect on the next measure
     * pass.
     */
    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }
}
