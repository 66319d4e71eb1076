package app.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.customview.PullRefreshView;

import java.util.ArrayList;

import app.api.ApiClient;
import app.callbacks.ActionConsumer;
import app.model.SquarePost;
import app.post.BasePostAdapter;

/**
 * First tab of the square page; the post list is loaded once, when first shown.
 */
public final class HotListFragment extends LazyFragment implements Refreshable {
    public final SquareFragment parent;

    public static final int DEFAULT_PAGE = 0;
    public HotAdapter adapter;
    public RecyclerView recyclerView;
    public PullRefreshView refreshView;
    public TextView emptyView;

    /**
     * Set by the first onVisible and not cleared in this class, so each instance loads its first
     * page once.
     */
    public volatile boolean loading = false;

    public HotListFragment(SquareFragment parent) {
        this.parent = parent;
    }


    @Override
    public final void refresh() {
        // Ignored unless the refresh view reports status 0.
        if (refreshView.getCurrentStatus() != 0) return;

        recyclerView.scrollToPosition(0);
        // Posted rather than run directly, so ViewTask kind 0 runs on a later pass of the UI
        // thread.
        recyclerView.post(new ViewTask(this, 0));
    }

    @Override
    public final void onInvisible() {
        // The adapter is null until onCreateView; SquareFragment.onBecameHidden can call this
        // directly.
        if (adapter != null) adapter.contentAdapter.onLayoutReady();
    }

    @Override
    public final void onVisible() {
        if (!loading) {
            loading = true;
            adapter.loadFirstPage(null);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_post_list, container, false);
        recyclerView = view.findViewById(R.id.postRecyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.VERTICAL, false);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        refreshView = view.findViewById(R.id.postRefreshView);
        emptyView = view.findViewById(R.id.emptyView);

        adapter = new HotAdapter(parent, this, refreshView, recyclerView);
        // The root view is cast to ViewGroup, so the fragment_post_list root must be one.
        adapter.contentAdapter.initToolbar((ViewGroup) view);
        recyclerView.setAdapter(adapter);

        adapter.refreshListener = new ActionConsumer(27, this);
        return view;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    public static final class HotAdapter extends BasePostAdapter {
        public HotAdapter(SquareFragment parent, Fragment fragment, PullRefreshView refreshView, RecyclerView recyclerView) {
            super(parent, fragment, refreshView, recyclerView);
        }

        @Override
        public final ArrayList<SquarePost> fetchList(boolean full) {
            // full maps to 1 and otherwise to 0.
            return ApiClient.fetchPostList(3, null, null, full ? 1 : 0);
        }
    }
}
