package app.home;

import android.os.Bundle;

/**
 * Calls onVisible or onInvisible once the activity is created and whenever the user visibility hint changes.
 */
public class LazyFragment extends TransitionFragment {
    public boolean created = false;
    public boolean visibleToUser = false;
    /**
     * This flag gates only the first dispatch in onActivityCreated; setUserVisibleHint dispatches
     * whenever created is true.
     */
    public boolean lazyLoadEnabled = true;

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        created = true;

        if (!lazyLoadEnabled) return;

        if (visibleToUser) {
            onVisible();
        } else onInvisible();
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Cleared so that hint changes after the view is destroyed do not reach onVisible or
        // onInvisible.
        created = false;
    }

    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.visibleToUser = isVisibleToUser;

        // Before creation the hint is only stored; onActivityCreated replays it.
        if (created) {
            if (visibleToUser) {
                onVisible();
            } else onInvisible();
        }
    }

    public void onInvisible() {
    }

    public void onVisible() {
    }
}
