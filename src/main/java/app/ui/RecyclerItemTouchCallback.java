package app.ui;

import android.content.res.Resources;
import android.view.ViewConfiguration;

import androidx.recyclerview.R;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.gesture.TouchGestureDetector;

public final class RecyclerItemTouchCallback extends ItemTouchHelper.Callback {
    /**
     * Built in the field initializer, so it exists before the constructor body uses it.
     */
    public final ItemTouchHelper touchHelper = new ItemTouchHelper(this);
    public final OnItemMoveListener adapter;


    public RecyclerItemTouchCallback(RecyclerView recyclerView) {
        ItemTouchHelper th = touchHelper;
        RecyclerView view = th.q;
        // attach the helper to the given RecyclerView, detaching it from the previous one first
        if (view != recyclerView) {
            // Only a previously attached view needs tearing down; a fresh helper goes straight to
            // attaching.
            if (view != null) {
                th.q.Z(th);
                RecyclerView owner = th.q;
                RecyclerView.OnItemTouchListener itemDecoration = th.y;
                owner.q_3.remove(itemDecoration);
                if (owner.r == itemDecoration) {
                    owner.r = null;
                }
                if (th.q.C != null) {
                    th.q.C.remove(th);
                }
                int j = th.p.size();
                while ((j = j - 1) >= 0) {
                    ItemTouchHelper.RecoverAnimation itemAnimation =
                            (ItemTouchHelper.RecoverAnimation) th.p.get(0);
                    itemAnimation.g.cancel();
                    th.m.a(itemAnimation.e);
                }
                th.p.clear();
                th.v = null;
                if (th.s != null) {
                    th.s.recycle();
                    th.s = null;
                }
                ItemTouchHelper.ItemTouchHelperGestureListener e = th.x_3;
                if (e != null) {
                    e.a = false;
                    th.x_3 = null;
                }
                if (th.w != null) {
                    th.w = null;
                }
            }
            // From here on the helper is bound to the new RecyclerView; the escape velocities come
            // from the androidx recyclerview resources.
            RecyclerView recyclerView2 = th.q = recyclerView;
            Resources resources = recyclerView2.getResources();
            th.f = resources.getDimension(R.dimen.item_touch_helper_swipe_escape_velocity);
            th.g = resources.getDimension(R.dimen.item_touch_helper_swipe_escape_max_velocity);
            ViewConfiguration vc = ViewConfiguration.get(th.q.getContext());
            vc.getScaledTouchSlop();
            th.q.g(th);
            RecyclerView owner = th.q;
            RecyclerView.OnItemTouchListener listener = th.y;
            owner.q_3.add(listener);
            th.q.h(th);
            th.x_3 = th.new ItemTouchHelperGestureListener();
            th.w = new TouchGestureDetector(
                    th.q.getContext(), th.x_3);
        }
        // The adapter must already be set and implement OnItemMoveListener: null stays null, any
        // other type throws ClassCastException.
        adapter = (OnItemMoveListener) recyclerView.getAdapter();
    }

    public interface OnItemMoveListener {
        boolean onMove(int i, int j);
    }

    // movement flags: drag directions in the upper bits, idle-state directions in the lower bits
    @Override
    public final int b(RecyclerView recyclerView) {
        // Grid layouts get one fixed value for both halves.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            return 983055;
        }
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            // The same direction value fills both halves: 12 when p is 0, else 3; e.g. 3 << 16 | 3
            // = 196611.
            int linearDirection = ((LinearLayoutManager)recyclerView.getLayoutManager()).p == 0?12:3;
            return linearDirection << 16 | linearDirection;
        }
        // Any other layout manager, or none, gets 0, so no item can move.
        return 0;
    }
}
