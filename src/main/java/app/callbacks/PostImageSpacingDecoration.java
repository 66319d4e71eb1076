/*
 * Adds horizontal gaps between selected-image items on the post screen.
 */
package app.callbacks;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import club.bradelix.dianjian.activity.PostActivity;

public final class PostImageSpacingDecoration extends RecyclerView.ItemDecoration {
    public final PostActivity activity;

    public PostImageSpacingDecoration(PostActivity activity) {
        this.activity = activity;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.ViewHolder childViewHolder = parent.getChildViewHolder(view);
        // A view without a holder gets position -1, which still receives the gap whenever at least
        // one image is selected.
        int position = childViewHolder != null ? childViewHolder.getLayoutPosition() : -1;
        // Every item except the last gets a right gap of 5 times density, e.g. density 3 gives 15
        // px; with no selected images, size - 1 is -1 and no gap is added.
        if (position < activity.selectedImages.size() - 1) {
            outRect.right = (int) (activity.density * 5);
        } else {
            outRect.right = 0;
        }
    }
}
