/*
 * A lazily loaded list of favorite square posts. onCreateView builds the vertical RecyclerView,
 * the pull-refresh view and a FavoriteAdapter, which fetches post list type 1 from the API. The
 * first onVisible loads the first page, and later visits do not load it again. After a refresh,
 * the adapter's listener fetches topic recommendations. onCreateView must run before onVisible,
 * because onVisible uses the adapter without a null check.
 */
package app.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.customview.PullRefreshView;

import java.util.ArrayList;

import app.api.ApiClient;
import app.callbacks.ActionTask2;
import app.model.SquarePost;
import app.post.BasePostAdapter;
import app.post.SquareFeedAdapter;

public final class FavoriteListFragment extends LazyFragment implements Refreshable {

    /**
     * Set only by the first onVisible and never cleared here, so the first page is loaded once per
     * instance.
     */
    public volatile boolean loading = false;

    public final SquareFragment repository;
    public RecyclerView recyclerView;
    public PullRefreshView refreshView;
    public FavoriteAdapter adapter;

    public FavoriteListFragment(SquareFragment repository) {
        this.repository = repository;
    }

    @Override
    public final void refresh() {
        // A refresh starts only while the pull view reports status 0; any other status returns
        // without scrolling.
        if (refreshView.getCurrentStatus() != 0) return;
        final RecyclerView recyclerView = FavoriteListFragment.this.recyclerView;
        recyclerView.scrollToPosition(0);
        // Posted rather than run at once, so the task runs on a later pass of the UI loop, after
        // the scroll request.
        recyclerView.post(new ActionTask2(21, this));
    }

    @Override
    public final void onVisible() {
        // 第一次时，不会加载数据，需要手动调用加载数据的方法
        if (loading) {
            return;
        }
        loading = true;
        adapter.loadFirstPage(null);
    }

    @Override
    public final void onInvisible() {
        // onInvisible can arrive before onCreateView has created the adapter, so a missing adapter
        // is skipped.
        if (adapter == null) return;
        adapter.contentAdapter.onLayoutReady();
    }

    public static final class FavoriteAdapter extends BasePostAdapter {

        public FavoriteAdapter(SquareFragment repository, Fragment parentFragment, PullRefreshView refreshView, RecyclerView recyclerView) {
            super(repository, parentFragment, refreshView, recyclerView);
        }

        @Override
        public final void onViewRecycled(RecyclerView.ViewHolder holder) {
            // 记录横向列表的滚动状态
            if (holder.getItemViewType() == 1025) {
                SquareFeedAdapter.TopicBannerHolder horizontalHolder = (SquareFeedAdapter.TopicBannerHolder) holder;
                // Only a banner scrolled past offset 0 keeps its saved state; at offset 0 any
                // earlier saved state is dropped, so no stale position is carried.
                if (horizontalHolder.bannerList.computeHorizontalScrollOffset() > 0) {
                    horizontalHolder.pendingScrollState = horizontalHolder.bannerList.getLayoutManager().onSaveInstanceState();
                } else {
                    horizontalHolder.pendingScrollState = null;
                }
            }
        }

        @Override
        public final ArrayList<SquarePost> fetchList(boolean pullToRefresh) {
            // A pull-to-refresh fetch sends 1 as the last argument, and any other fetch sends 0.
            return ApiClient.fetchPostList(1, null, null, pullToRefresh ? 1 : 0);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(2131427445, container, false);
        // 初始化RecyclerView的LayoutManager
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_square);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(recyclerView.getContext(), 1, false);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        // 初始化PullRefreshView
        refreshView = (PullRefreshView) view.findViewById(R.id.pull_refresh_view);
        // 创建Adapter
        adapter = new FavoriteAdapter(repository, FavoriteListFragment.this, refreshView, recyclerView);
        adapter.contentAdapter.initToolbar((ViewGroup) view);
        recyclerView.setAdapter(adapter);
        // After a refresh, this mode-0 ResultConsumer2 fetches ten topic recommendations and posts
        // them to the UI thread while the fragment has an activity.
        adapter.refreshListener = new ResultConsumer2(0, this);
        return view;
    }
}
