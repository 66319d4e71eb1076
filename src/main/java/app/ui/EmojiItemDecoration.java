package app.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Gaps for the emoji grid: padding at both outer edges, spacing between columns, and spacing above
 * the first row and below every row, with every cell the same width.
 */
public final class EmojiItemDecoration extends RecyclerView.ItemDecoration {
    public final int padding;
    public final int spacing;
    public final int columnCount;

    public EmojiItemDecoration(int padding, int spacing, int columnCount) {
        this.padding = padding;
        this.spacing = spacing;
        this.columnCount = columnCount;
    }

    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        int column = position % columnCount;
        // Each cell carries an equal share of the total gap: with 8 columns, padding and spacing
        // 45, the share is 45 * 9 / 8 = 50, so the left insets run 45, 40, 35 ... 10.
        int share = (padding * 2 + spacing * (columnCount - 1)) / columnCount;
        outRect.left = padding + column * (spacing - share);
        outRect.right = share - outRect.left;
        if (position < columnCount) {
            outRect.top = spacing;
        }
        outRect.bottom = spacing;
    }
}
