package app.ui;


import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;


public final class RecyclerItemTouchCallback extends ItemTouchHelper.Callback {
    /**
     * Built in the field initializer, so it exists before the constructor body uses it.
     */
    public final ItemTouchHelper touchHelper = new ItemTouchHelper(this);
    public final OnItemMoveListener adapter;


    public RecyclerItemTouchCallback(RecyclerView recyclerView) {
        ItemTouchHelper th = touchHelper;
        th.attachToRecyclerView(recyclerView);
        // The adapter must already be set and implement OnItemMoveListener: null stays null, any
        // other type throws ClassCastException.
        adapter = (OnItemMoveListener) recyclerView.getAdapter();
    }

    public interface OnItemMoveListener {
        boolean onMove(int i, int j);
    }

    // movement flags: drag directions in the upper bits, idle-state directions in the lower bits
    @Override
    public final int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Grid layouts get one fixed value for both halves.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            return 983055;
        }
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            // The same direction value fills both halves: 12 when the orientation is 0, else 3; e.g. 3 << 16 | 3
            // = 196611.
            int linearDirection = ((LinearLayoutManager)recyclerView.getLayoutManager()).getOrientation() == 0?12:3;
            return linearDirection << 16 | linearDirection;
        }
        // Any other layout manager, or none, gets 0, so no item can move.
        return 0;
    }

    /**
     * The adapter moves the item; its answer says whether the move happened.
     */
    @Override
    public final boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return adapter.onMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
    }

    /**
     * The movement flags hold no swipe directions, so no item is ever swiped away.
     */
    @Override
    public final void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }
}
