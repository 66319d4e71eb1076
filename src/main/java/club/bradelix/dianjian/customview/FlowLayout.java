/*
 * Places children left to right and wraps to a new row when the next child's margin box would
 * overflow the width inside the padding, with rowSpacing added between rows. onMeasure and
 * onLayout run the same wrap test over the same measured sizes, so a change to one must be
 * mirrored in the other. The generate methods give every child MarginLayoutParams, which is what
 * the margin reads depend on.
 */
package club.bradelix.dianjian.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import club.bradelix.dianjian.R;

public class FlowLayout extends ViewGroup {
    public int rowSpacing;

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.FlowLayout);

            // Defaults to 0, and only positive spacing is ever added.
            rowSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_rowSpacing, 0);

            a.recycle();
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int selfWidth = MeasureSpec.getSize(widthMeasureSpec);
        int selfHeight = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int selfWidthWithoutPadding = selfWidth - getPaddingLeft() - getPaddingRight();

        int childCount = getChildCount();

        int tempW = 0;
        int tempH = 0;
        int realW = 0;
        int realH = 0;

        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);

            // measureChild accounts for this layout's padding but not the child's margins; margins
            // are added separately below.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);

            int childLeftMargin = 0;
            int childRightMargin = 0;
            int childTopMargin = 0;
            int childBottomMargin = 0;
            if (child.getLayoutParams() instanceof MarginLayoutParams) {
                MarginLayoutParams childMarginLayoutParams = (MarginLayoutParams) child.getLayoutParams();

                childLeftMargin = childMarginLayoutParams.leftMargin;
                childRightMargin = childMarginLayoutParams.rightMargin;
                childTopMargin = childMarginLayoutParams.topMargin;
                childBottomMargin = childMarginLayoutParams.bottomMargin;
            }

            int childW = childLeftMargin + child.getMeasuredWidth() + childRightMargin;
            int childH = childTopMargin + child.getMeasuredHeight() + childBottomMargin;

            tempW += childW;
            // Wrap test, e.g. with 300px available, widths 120, 120, 100 reach 340 at the third
            // child, so it starts a new row and the finished row is 240 wide.
            if (tempW > selfWidthWithoutPadding) {
                realH += tempH;

                if (rowSpacing > 0) {
                    realH += rowSpacing;
                }

                // 上一行的宽度
                realW = Math.max(tempW - childW, realW);

                // The new row's width leaves out the child's left margin, matching onLayout, which
                // places a row's first child at the left padding.
                tempW = childW - childLeftMargin;

                tempH = childH;
            } else {
                tempH = Math.max(tempH, childH);
            }
            // The row in progress is only added here at the last child, since no later overflow
            // closes it.
            if (i == childCount - 1) {
                realH += tempH;
                realW = Math.max(tempW, realW);
            }
        }
        // Without an exact size the content extent is reported.
        if (widthMode != MeasureSpec.EXACTLY) {
            selfWidth = realW;
        }
        if (heightMode != MeasureSpec.EXACTLY) {
            selfHeight = realH;
        }

        setMeasuredDimension(selfWidth, selfHeight);
    }

    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        int tempL = getPaddingLeft();
        int tempT = getPaddingTop();
        int tempW = 0;
        int tempH = 0;

        int selfWidthWithoutPadding = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();

        int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);

            int childLeftMargin = 0;
            int childRightMargin = 0;
            int childTopMargin = 0;
            int childBottomMargin = 0;
            if (child.getLayoutParams() instanceof MarginLayoutParams) {
                MarginLayoutParams childMarginLayoutParams = (MarginLayoutParams) child.getLayoutParams();

                childLeftMargin = childMarginLayoutParams.leftMargin;
                childRightMargin = childMarginLayoutParams.rightMargin;
                childTopMargin = childMarginLayoutParams.topMargin;
                childBottomMargin = childMarginLayoutParams.bottomMargin;
            }

            int childW = childLeftMargin + child.getMeasuredWidth() + childRightMargin;
            int childH = childTopMargin + child.getMeasuredHeight() + childBottomMargin;
            int childL;
            tempW += childW;
            if (tempW > selfWidthWithoutPadding) {
                // 换行：新行首个子view不计左边距
                childL = getPaddingLeft();
                tempT += tempH;
                if (rowSpacing > 0) {
                    tempT += rowSpacing;
                }
                tempW = childW -childLeftMargin;
                tempL = childL;

                tempH = childH;
                // childW loses its left margin here so that tempL below advances by the same
                // amount onMeasure counted.
                childW = tempW;
            } else {
                tempH = Math.max(tempH, childH);
                // A child within the row is shifted by its left margin, and tempL then advances
                // past both margins.
                childL = tempL + childLeftMargin;
            }

            child.layout(childL, tempT + childTopMargin, childL + child.getMeasuredWidth(),
                        tempT + childTopMargin + child.getMeasuredHeight());

            tempL += childW;
        }
    }

    @Override
    public final ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Children added without their own params fill the parent in both directions.
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public final ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    public final ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }
}
