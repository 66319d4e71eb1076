package app.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.api.ApiClient;
import app.callbacks.ActionTask2;
import app.callbacks.ItemMenuAction;
import app.model.Callback;
import app.model.SquarePost;
import app.net.HttpRequest;
import app.post.SquareFeedAdapter;
import app.ui.SimplePagingList;
import club.bradelix.dianjian.R;
import club.bradelix.dianjian.activity.BaseActivity;
import club.bradelix.dianjian.customview.InterceptableViewPager;

/**
 * One post tab of a topic page: type 1 the latest posts of the topic, 2 the hot ones. The topic
 * page scrolls and pulls this page's list, so it is handed the list (onRecyclerReady) whenever
 * the page shows, and the footer (onViewReady) once it exists.
 */
public class PostListFragment extends LazyFragment {
    public final InterceptableViewPager viewPager;
    public final String topicName;
    public final int type;
    public Callback<RecyclerView> onRecyclerReady;
    public Callback<View> onViewReady;
    public RecyclerView recyclerView;
    public PostAdapter adapter;
    public boolean loaded = false;

    public PostListFragment(InterceptableViewPager viewPager, String topicName, int type) {
        this.viewPager = viewPager;
        this.topicName = topicName;
        this.type = type;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_topic_posts, container, false);
        recyclerView = view.findViewById(R.id.fgm_tpc_detail_posts_rcy);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter = new PostAdapter(recyclerView));
        return view;
    }

    @Override
    public final void onVisible() {
        if (onRecyclerReady != null) onRecyclerReady.accept(recyclerView);
        if (!loaded && !adapter.loading) {
            loaded = true;
            adapter.loading = true;
            adapter.activity.showLoading();
            // ItemMenuAction 28 loads the first page and clears loading.
            HttpRequest.runAsync(new ItemMenuAction(adapter, null, 28));
        }
    }

    @Override
    public final void onInvisible() {
        if (adapter != null) adapter.contentAdapter.onLayoutReady();
    }

    /**
     * Draws the posts through a SquareFeedAdapter sharing items, with a footer as the last
     * position. The end of the list loads the next page (ActionTask2 24).
     */
    public final class PostAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public final BaseActivity activity;
        public final SimplePagingList<SquarePost> items;
        public final SquareFeedAdapter contentAdapter;
        public volatile boolean loading = false;

        public PostAdapter(RecyclerView recyclerView) {
            activity = (BaseActivity) getActivity();
            items = new SimplePagingList<>(30, 10, this);
            contentAdapter = new SquareFeedAdapter(PostListFragment.this, recyclerView, items, null);
            // The playback bar goes on the window, since this page's root is the list itself.
            contentAdapter.initToolbar(null);
        }

        /**
         * refresh asks for the first page again; otherwise the next one.
         */
        public final ArrayList<SquarePost> fetchPosts(boolean refresh) {
            return ApiClient.fetchPostList(type == 2 ? 3 : 0, topicName, null, refresh ? 1 : 0);
        }

        @Override
        public final int getItemViewType(int position) {
            if (position == items.size() - 1) return -1;
            SquarePost post = items.get(position);
            // Forwarded posts always use type 0.
            return post.getForwardPid() == null ? post.getType() : 0;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == -1) {
                View footer = LayoutInflater.from(activity).inflate(R.layout.footer, parent, false);
                if (onViewReady != null) onViewReady.accept(footer);
                return new RecyclerView.ViewHolder(footer) {
                };
            }
            return contentAdapter.createViewHolder((RecyclerView) parent, viewType);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (position == items.size() - 1) return;
            contentAdapter.bindViewHolder(holder, position);
            if (position == items.size() - 2) {
                HttpRequest.runAsync(new ActionTask2(24, this));
            }
        }

        @Override
        public final int getItemCount() {
            return items.size();
        }
    }
}
