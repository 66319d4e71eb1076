/*
 * Lists search-result posts for a keyword and keeps two keywords apart: adapter.keyword is the one
 * to search next, and the fragment's keyword is the one last searched. setKeyword only sets the
 * first. onVisible compares the two and searches when they differ, and search sets both before it
 * fetches through ActionTask2 18, or clears the list when the keyword is empty.
 */
package app.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Objects;

import app.api.ApiClient;
import app.callbacks.ActionConsumer;
import app.callbacks.ActionTask2;
import app.net.AppUtils;
import app.net.HttpRequest;
import app.post.BasePostAdapter;
import club.bradelix.dianjian.R;
import club.bradelix.dianjian.customview.DispatchedRecyclerView;
import club.bradelix.dianjian.customview.InterceptableViewPager;
import club.bradelix.dianjian.customview.PullRefreshView;
import inputcontent.CallbackDispatcher;

/**
 * Search results tab of posts matching the keyword. While its list is touched the pager does not
 * take the swipe (ActionConsumer 26, CallbackDispatcher 28).
 */
public class KeywordListFragment extends LazyFragment implements TextListener {
    public static final int DEFAULT_VALUE = 0;
    public final InterceptableViewPager viewPager;
    public KeywordAdapter adapter;
    /**
     * The keyword of the last search; null until the first one.
     */
    public String keyword;

    public KeywordListFragment(InterceptableViewPager viewPager) {
        this.viewPager = viewPager;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_keyword_list, container, false);
        PullRefreshView refreshView = view.findViewById(R.id.fgm_search_post_prv);
        DispatchedRecyclerView recyclerView = view.findViewById(R.id.fgm_search_post_rcy);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.VERTICAL, false));
        adapter = new KeywordAdapter(this, refreshView, recyclerView);
        adapter.contentAdapter.initToolbar((ViewGroup) view);
        adapter.contentAdapter.touchRouter = new CallbackDispatcher(28, this);
        recyclerView.setOnDispatchTouchEventListener(new ActionConsumer(26, this));
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public final void clear() {
        // Neither keyword changes here, so showing the page again with the same keyword does not
        // search again.
        adapter.clearAll();
    }

    @Override
    public final void setKeyword(String keyword) {
        adapter.keyword = keyword;
    }

    @Override
    public final void onVisible() {
        // The search runs when the page shows with a keyword other than the last one searched.
        String keyword = adapter.keyword;
        // Objects.equals also copes with null: on the first show with no keyword set both are null
        // and nothing is searched. Last "cat" and now "dog" calls search("dog").
        if (!Objects.equals(this.keyword, keyword)) search(keyword);
    }

    @Override
    public final void onInvisible() {
        // adapter is null if the page is hidden before onCreateView has run.
        if (adapter != null) adapter.contentAdapter.onLayoutReady();
    }

    @Override
    public final void search(String keyword) {
        // Both are set before the request, so a later onVisible with the same keyword does not
        // send it a second time.
        adapter.keyword = this.keyword = keyword;
        // An empty keyword clears the list instead of sending a request.
        if (!AppUtils.isEmpty(keyword)) {
            HttpRequest.runAsync(new ActionTask2(18, this));
        } else adapter.clearAll();
    }

    public static final class KeywordAdapter extends BasePostAdapter {
        public KeywordAdapter(Fragment fragment, PullRefreshView refreshView, RecyclerView recyclerView) {
            super(null, fragment, refreshView, recyclerView);
        }

        /**
         * size is not used here; refresh sends 1 and asks for the first page again, otherwise 0.
         */
        @Override
        public final ArrayList fetchPage(int size, boolean refresh) {
            // Hot posts (list type 3) holding the keyword.
            return ApiClient.fetchPostList(3, keyword, null, refresh ? 1 : 0);
        }
    }
}
