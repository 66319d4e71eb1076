/*
 * Gives every grid item the same fixed left and right gap and a fixed gap above it, with no
 * special case for edge columns or the first row.
 */
package club.bradelix.dianjian.activity;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class PostDraftSpacingDecoration extends RecyclerView.ItemDecoration {

    public final int horizontalSpacing;
    public final int topSpacing;

    public PostDraftSpacingDecoration(int spacing, int topSpacing) {
        this.horizontalSpacing = spacing;
        this.topSpacing = topSpacing;
    }


    /**
     * At density 3 this is 6 px on each side and 45 px on top.
     */
    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.right = horizontalSpacing;
        outRect.left = horizontalSpacing;
        outRect.top = topSpacing;
    }
}
