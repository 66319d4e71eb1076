package app.ui;

import android.graphics.Canvas;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import club.bradelix.dianjian.R;

import java.util.ArrayList;
import java.util.List;

import app.model.PairConsumer;
import app.net.ImageUtils;

/**
 * Swipe handling for a stack of cards. The top card is the last child, because it is drawn last.
 */
public final class CardSwipeCallback<T> extends ItemTouchHelper.Callback {
    public final int swipeThreshold;
    public final List<T> items;
    public final RecyclerView recyclerView;
    public PairConsumer<T, Integer> swipeListener;
    public PairConsumer<Integer, Integer> leftSwipeListener;

    public CardSwipeCallback(RecyclerView recyclerView, ArrayList<T> items) {
        this.recyclerView = recyclerView;
        this.items = items;
        // 20dp in pixels, e.g. density 3 gives 60px.
        swipeThreshold = (int) (ImageUtils.getScreenDensity(recyclerView.getContext()) * 20);
    }

    @Override
    public final float getMoveThreshold(RecyclerView.ViewHolder viewHolder) {
        View topCard = recyclerView.getChildAt(recyclerView.getChildCount() - 1);
        // A vertical drag never passes the move threshold. A horizontal one passes only after
        // moving more than swipeThreshold from its layout position.
        if (isVerticalDrag(topCard)) {
            return Float.MAX_VALUE;
        }
        float childOffset = Math.abs(topCard.getX() - topCard.getLeft());
        if (childOffset > swipeThreshold) {
            return 0;
        }
        return Float.MAX_VALUE;
    }

    @Override
    public final float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
        if (isVerticalDrag(viewHolder.itemView)) {
            return Float.MAX_VALUE;
        } else {
            // Fraction of the recycler width equal to half the card width, e.g. card 900 in
            // recycler 1080 gives about 0.42.
            return (0.5f * viewHolder.itemView.getWidth()) / this.recyclerView.getWidth();
        }
    }

    /**
     * Only the top card, adapter position 0, can be swiped, and only sideways; the cards behind it
     * and a footer past the items stay put. Nothing is dragged.
     */
    @Override
    public final int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int position = viewHolder.getAdapterPosition();
        if (position != 0 || position >= items.size()) {
            return 0;
        }
        return makeMovementFlags(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
    }

    @Override
    public final boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    /**
     * A swipe either way first goes to leftSwipeListener with the card's position, while the card
     * is still in the list. The card is then removed, and swipeListener gets it with 1 for a right
     * swipe (like) or 0 for a left one.
     */
    @Override
    public final void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        int position = viewHolder.getAdapterPosition();
        if (position < 0 || position >= items.size()) {
            return;
        }
        if (leftSwipeListener != null) {
            leftSwipeListener.accept(position, direction);
        }
        T item = items.remove(position);
        recyclerView.getAdapter().notifyItemRemoved(position);
        if (swipeListener != null) {
            swipeListener.accept(item, direction == ItemTouchHelper.RIGHT ? 1 : 0);
        }
    }

    /**
     * Puts back the elevation onChildDraw raised, so the card is raised again the next time it
     * is picked up.
     */
    @Override
    public final void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        View itemView = viewHolder.itemView;
        Object originalElevation = itemView.getTag(R.id.view_compat_original_elevation);
        if (originalElevation instanceof Float) {
            ViewCompat.setElevation(itemView, (Float) originalElevation);
        }
        itemView.setTag(R.id.view_compat_original_elevation, null);
    }

    public static boolean isVerticalDrag(View card) {
        // Displacement is measured from the layout position. A tie counts as horizontal.
        return Math.abs(card.getY() - card.getTop()) > Math.abs(card.getX() - card.getLeft());
    }

    @Override
    public final void onChildDraw(
        Canvas canvas,
        RecyclerView recyclerView,
        RecyclerView.ViewHolder viewHolder,
        float dX,
        float dY,
        int actionState,
        boolean isCurrentlyActive) {
        View itemView = viewHolder.itemView;
        // Set the view to the top z-index only on the first call of onChildDraw
        if (isCurrentlyActive) {
            // A non-null tag marks the card as already raised. The original elevation is stored
            // once, and the card is lifted 1 above the highest other child.
            Object originalElevation = itemView.getTag(R.id.view_compat_original_elevation);
            if (originalElevation == null) {
                originalElevation = ViewCompat.getElevation(itemView);
                float newElevation = 0f;
                int childCount = recyclerView.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View child = recyclerView.getChildAt(i);
                    if (child != itemView) {
                        float currentElevation = ViewCompat.getElevation(child);
                        if (currentElevation > newElevation) {
                            newElevation = currentElevation;
                        }
                    }
                }
                ViewCompat.setElevation(itemView, newElevation + 1);
                itemView.setTag(R.id.view_compat_original_elevation, originalElevation);
            }
        }

        itemView.setTranslationX(dX);
        itemView.setTranslationY(dY);
        // animate the top item according to dX and dY
        // animate remaining items behind top item (depending on swipe progress (0 to 1))
        if (actionState == 1) { // 滑动状态
            // Distance over half the width, capped at 1. E.g. width 1000 and a 300px drag gives
            // 0.6.
            final double swipeProgress =
                Math.min(Math.sqrt(dX * dX + dY * dY) / (recyclerView.getWidth() / 2f), 1);

            final int childCount = recyclerView.getChildCount();

            if (viewHolder.getAdapterPosition() == 0) {
                // Example: dX 250 on a 1000-wide recycler gives 0.5, which is a 5 degree rotation.
                float rotationProgress = dX / (recyclerView.getWidth() / 2f);
                float maxRotationDegree = 10f;
                View swipedView = recyclerView.getChildAt(childCount - 1);
                swipedView.setRotation(maxRotationDegree * rotationProgress);
            }

            // animate items behind the top item
            for (int i = 1; i < childCount - 1; i++) {
                View view = recyclerView.getChildAt(i);
                // only process the first 3 cards
                int reverseTier = childCount - 1 - i;
                if (reverseTier < 3) {
                    // scale views behind the top one (0.05f -> means it scales to reach the size of
                    // the view above by 5%)
                    float scale =
                        1f - (0.05f * reverseTier) + (float) (0.05f * swipeProgress);
                    view.setScaleX(scale);
                    view.setScaleY(scale);

                    // Translate all views behind the top one a bit down (15dp) + the
                    // incremental negative progress
                    int newMargin = CardDimens.CARD_OFFSET_PX;
                    // With a 45px offset, tier 1 moves from 45px at rest to 0 at full progress.
                    float translationY = (float) (reverseTier * newMargin) - (float) (newMargin * swipeProgress);
                    view.setTranslationY(translationY);
                }
            }
        }
    }
}
