/*
 * A LayoutManager that stacks the first four adapter items at most as horizontally centred cards
 * at topOffset. Each deeper card is scaled down by 5% and shifted down by
 * CardDimens.CARD_OFFSET_PX per level. Cards are added from the deepest position to position 0, so
 * position 0 is drawn last and lies on top. Every layout pass scraps and rebinds the cards and
 * resets their rotation to 0.
 */
package club.bradelix.dianjian.customview;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.CardDimens;

public class SwipeCardLayoutManager extends RecyclerView.LayoutManager {
    public final int topOffset;

    public SwipeCardLayoutManager(int topOffset) {
        super();
        this.topOffset = topOffset;
    }

    @Override
    public final RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public final void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int count = getItemCount();
        if (count == 0) {
            return;
        }
        if (state.isPreLayout()) {
            // Nothing to do...
            return;
        }
        detachAndScrapAttachedViews(recycler);//移除在屏幕上的item

        // Index of the deepest card: 1 for two items, 3 for ten or more.
        int start = Math.min(4, count) - 1;
        int cardWidth = getWidth();

        for (int counter = start; counter >= 0; counter--) {
            final View card = recycler.getViewForPosition(counter);
            addView(card);
            measureChildWithMargins(card, 0, 0);
            int measuredWidth = getDecoratedMeasuredWidth(card);
            int widthSpace = cardWidth - measuredWidth;
            // Centring: in a width of 1080 a card measured at 900 spans 90 to 990.
            int x1 = widthSpace / 2;
            int x2 = x1 + measuredWidth;
            layoutDecoratedWithMargins(card, x1, topOffset, x2, getDecoratedMeasuredHeight(card) + topOffset);
            // The fourth card copies the third card's values (scale 0.9, offset 2 ×
            // CARD_OFFSET_PX), so it sits directly behind it. Position 1 gets scale 0.95 and one
            // offset.
            if (counter == 3) {
                int index = counter - 1;
                float scale = 1 - (0.05f * index);
                card.setScaleX(scale);
                card.setScaleY(scale);
                card.setTranslationY(CardDimens.CARD_OFFSET_PX * index);
            } else {
                float scale = 1 - (0.05f * counter);
                card.setScaleX(scale);
                card.setScaleY(scale);
                card.setTranslationY(CardDimens.CARD_OFFSET_PX * counter);
            }
            card.setRotation(0f);
        }
    }
}
