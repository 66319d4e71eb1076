/*
 * Base RecyclerView adapter that pages a list through one of three paging list types chosen by
 * mode. Loads run off the UI thread through HttpRequest.runAsync: ItemMenuAction handles the first
 * page and mode switches, and AdapterTask handles refresh, earlier items and auto load more. The
 * subclass supplies the fetch methods for its mode along with item holders and binding. The
 * loading flag keeps a first page load and a mode switch from starting while one is running. The
 * keyword is read before and after each fetch, so results for an older search are dropped.
 */
package app.post;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.callbacks.ItemMenuAction;
import app.callbacks.ActionTask2;
import app.model.Callback;
import app.net.AppUtils;
import app.net.HttpRequest;
import app.ui.PagedDataList;
import app.ui.PagingList;
import app.ui.RefreshView;
import app.ui.SimplePagingList;
import app.ui.SwitchRunnable;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.activity.BaseActivity;

import java.util.ArrayList;

import pl.droidsonroids.gif.GifImageView;

/**
 * Adapter whose dataList is always the paging list built by createPagingList, so the casts to
 * PagedList hold. Its last entry is the footer and is never bound as an item. Mode 1 uses
 * PagingList, mode 2 uses PagedDataList and any other mode uses SimplePagingList.
 */
public abstract class PagedAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Set to true before first page loads and mode switches; while true, both calls return at
     * once.
     */
    public volatile boolean loading = false;
    public BaseActivity activity;
    public ArrayList<T> dataList;
    public boolean autoLoadMore = true;
    /**
     * Stays true until the first top-item bind in mode 2, so that bind does not start a top load.
     */
    public boolean topHintPending = true;
    public RefreshView refreshLayout;
    public final Integer initialPageSize;
    public final Integer pageSize;
    /**
     * Search keyword; a change during a fetch makes the fetched page be thrown away.
     */
    public volatile String keyword;
    public RecyclerView recyclerView;
    public int mode;
    public Callback<Integer> sizeListener;
    public Callback<Boolean> refreshListener;

    /**
     * Matches with indexOf, so it uses the item's equals. It returns null and notifies nothing
     * when the item is absent.
     */
    public final synchronized T removeItem(T post) {
        T item = null;
        int i = this.dataList.indexOf(post);
        if (i >= 0) {
            item = (T) this.dataList.remove(i);
            this.notifyItemRemoved(i);
        }
        return item;
    }

    public final synchronized void removeAt(int pos) {
        this.dataList.remove(pos);
        this.notifyItemRemoved(pos);
    }

    public abstract void bindItem(RecyclerView.ViewHolder holder, int pos);

    public abstract RecyclerView.ViewHolder createItemHolder(RecyclerView parent, int viewType);

    /**
     * Ignored when m is the current mode or a load is running. Otherwise it swaps in a fresh empty
     * paging list for the new mode, redraws, and loads through ItemMenuAction action 12.
     */
    public final void changeMode(int m, SwitchRunnable q) {
        if (m == mode) {
            return;
        }
        if (this.loading) {
            return;
        }
        loading = true;
        this.mode = m;
        activity.dismissTip();
        // The old list is replaced, not cleared, so items of the previous mode do not carry over.
        dataList = (ArrayList) createPagingList(m);
        notifyDataSetChanged();
        HttpRequest.runAsync(new ItemMenuAction(this, q, 12));
    }

    public final synchronized void replaceAt(int pos, T item) {
        dataList.set(pos, item);
        this.notifyItemChanged(pos);
    }

    public final synchronized void replaceItem(T item) {
        int pos = this.dataList.indexOf(item);
        if (pos >= 0) {
            this.dataList.set(pos, item);
            this.notifyItemChanged(pos);
        }
    }

    public boolean isFooterType(int viewType) {
        return false;
    }

    @SuppressWarnings("unchecked")
    public ArrayList fetchPage(int size, boolean reverse) {
        throw new RuntimeException("sub class must override this method!");
    }

    public ArrayList<T> fetchPosts(int offset, int count) {
        throw new RuntimeException("sub class must override this method!");
    }

    public ArrayList fetchPostsByOffset(Integer offset, boolean b) {
        throw new RuntimeException("sub class must override this method!");
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {
        // The last position is the footer, which has no item to bind.
        if (pos == dataList.size() - 1) {
            return;
        }
        if (mode == 2) {
            // In mode 2, while the list still wants earlier data after a top refresh, binding
            // position 0 starts AdapterTask action 1. The first such bind only clears
            // topHintPending.
            if (((PagedDataList) dataList).isStillGetPrevDataOnTopRefresh()) {
                if (!topHintPending && pos == 0) {
                    HttpRequest.runAsync(new AdapterTask(this, 1));
                } else if (topHintPending) {
                    topHintPending = false;
                }
            }
        }
        bindItem(holder, pos);
        // pos == size - 2 is the last real item. With 11 entries (10 items and the footer),
        // binding position 9 checks whether the last child reaches the bottom padding edge, and if
        // so AdapterTask action 2 loads more.
        if (this.autoLoadMore && this.dataList.size() > 1 && pos == this.dataList.size() - 2) {
            int count = recyclerView.getChildCount();
            View last = recyclerView.getChildAt(count - 1);
            if (last != null) {
                // 最后一个子视图已到达底部时自动加载更多
                if (last.getBottom() >= recyclerView.getHeight() - recyclerView.getPaddingBottom()) {
                    HttpRequest.runAsync(new AdapterTask(this, 2));
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    @Override
    @NonNull
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The footer inflates R.layout.footer; every other type goes to the subclass.
        if (isFooterType(viewType)) {
            View v = LayoutInflater.from(activity)
                    .inflate(R.layout.footer, parent, false);
            return new FooterHolder(v);
        } else {
            return createItemHolder((RecyclerView) parent, viewType);
        }
    }

    final public synchronized T getItem(int pos) {
        return (T) this.dataList.get(pos);
    }

    final public synchronized int indexOf(T post) {
        return this.dataList.indexOf(post);
    }

    /**
     * Clears through the paging list's own clear, so its paging state is reset as well as its
     * items.
     */
    public final synchronized void clearAll() {
        ((PagedList) this.dataList).clear();
        notifyDataSetChanged();
    }

    /**
     * Returns at once if a load is running. Otherwise it marks loading and runs ItemMenuAction
     * action 11 with the callback off the UI thread.
     */
    public final void loadFirstPage(Callback<Boolean> callback) {
        if (this.loading) {
            return;
        }
        loading = true;
        activity.dismissTip();
        HttpRequest.runAsync(new ItemMenuAction(this, callback, 11));
    }

    /**
     * The keyword is captured before the fetch. If it was non-empty and has changed by the time
     * the fetch returns (for example "cat" typed further to "cats"), the page is discarded as
     * null.
     */
    public ArrayList<T> fetchList(boolean removedPrevOnTop) {
        String keyword = this.keyword;
        ArrayList<T> list = fetchPage(this.initialPageSize, removedPrevOnTop);

        if (!AppUtils.isEmpty(keyword) && !keyword.equals(this.keyword)) list = null;
        return list;
    }

    /**
     * 加载更多数据
     *
     * @return 是否加载到新数据
     */
    public final boolean loadMoreData() {
        // Mode 1 fetches the next offset with the list's page size; only this mode reports the
        // fetched count to sizeListener. Every mode returns true only when loadMore added at least
        // one item.
        if (mode == 1) {
            Integer offset = ((PagedList) dataList).getNextOffset();
            int pageSize = ((PagedList) dataList).getPageSize();
            String keyword = this.keyword;
            ArrayList<T> list = fetchPosts(offset, pageSize);
            if (!AppUtils.isEmpty(keyword) && !keyword.equals(this.keyword)) list = null;

            if (list != null) {
                if (sizeListener != null) sizeListener.accept(list.size());
                return ((PagedList) dataList).loadMore(list) > 0;
            }
        } else if (mode == 2) {
            Integer offset = ((PagedList) dataList).getNextOffset();
            int pageSize = ((PagedList) dataList).getPageSize();
            ArrayList list = fetchPostsByOffset(offset, true);
            if (list != null) return ((PagedList) dataList).loadMore(list) > 0;
        } else {
            ArrayList<T> list = fetchList(false);
            if (list != null) {
                return ((PagedList) dataList).loadMore(list) > 0;
            }
        }
        return false;
    }

    /**
     * 加载之前的数据, 子类覆盖此方法处理加载逻辑
     *
     * @return 是否有之前的数据
     */
    public boolean loadPrevData() {
        // Mode 1 and the default mode post AdapterTask 3 or 4 to the UI thread and return false
        // when a keyword is set and nothing came back.
        if (mode == 1) {
            Integer offset = ((PagedList) dataList).getPrevOffset();
            int pageSize = ((PagedList) dataList).getPageSize();
            String keyword = this.keyword;
            ArrayList<T> list = fetchPosts(offset, pageSize);
            if (!AppUtils.isEmpty(keyword) && !keyword.equals(this.keyword)) list = null;
            if (this.keyword != null && (list == null || list.isEmpty())) {
                activity.runOnUiThread(new AdapterTask(this, 3));
                return false;
            }
            if (list != null) {
                if (sizeListener != null) sizeListener.accept(list.size());
                return ((PagedList) dataList).loadPrev(list) > 0;
            }
        } else if (mode == 2) {
            Integer offset = ((PagedList) dataList).getPrevOffset();
            boolean desc = false;
            // A null or non-positive previous offset switches to descending order with the sign
            // dropped: -5 becomes 5, 0 stays 0 and null stays null. A positive offset such as 12
            // is fetched ascending as is.
            if (offset == null || offset <= 0) {
                desc = true;
                if (offset != null) offset = -offset;
            }
            int pageSize = ((PagedList) dataList).getPageSize();
            ArrayList list = fetchPostsByOffset(offset, desc);
            if (list != null) return ((PagedList) dataList).loadPrev(list) > 0;
        } else {
            ArrayList<T> list = fetchList(true);
            if (this.keyword != null && (list == null || list.isEmpty())) {
                activity.runOnUiThread(new AdapterTask(this, 4));
                return false;
            }
            if (list != null) return ((PagedList) dataList).loadPrev(list) > 0;
        }
        return false;
    }

    /**
     * Mode 1 and mode 2 lists also get the RecyclerView; SimplePagingList gets only the sizes and
     * the adapter.
     */
    public final PagedList createPagingList(int mode) {
        if (mode == 1)
            return new PagingList<T>(initialPageSize, pageSize, recyclerView, this);
        else if (mode == 2)
            return new PagedDataList(initialPageSize, pageSize, recyclerView, this);
        else return new SimplePagingList<T>(initialPageSize, pageSize, this);
    }

    /**
     * Defaults to mode 1.
     */
    public PagedAdapter(BaseActivity activity, RefreshView refreshLayout, RecyclerView recyclerView, Integer initialPageSize, Integer pageSize) {
        this(1, activity, refreshLayout, recyclerView, initialPageSize, pageSize);
    }

    public PagedAdapter(int mode, BaseActivity activity, RefreshView refreshLayout, RecyclerView recyclerView, Integer initialPageSize, Integer pageSize) {
        this.mode = mode;
        this.activity = activity;
        this.refreshLayout = refreshLayout;
        this.recyclerView = recyclerView;
        // A null size falls back to 30 for the first page and 5 for later pages.
        if (initialPageSize == null) initialPageSize = 30;
        if (pageSize == null) pageSize = 5;

        this.initialPageSize = initialPageSize;
        this.pageSize = pageSize;
        dataList = (ArrayList) createPagingList(mode);
        // The pull refresh gesture runs AdapterTask action 0.
        refreshLayout.setSimpleOnRefreshListener(new AdapterTask(this, 0));
    }

    public final class FooterHolder extends RecyclerView.ViewHolder {
        public final PagedAdapter outer = PagedAdapter.this;

        public GifImageView gifView;

        public FooterHolder(View itemView) {
            super(itemView);
            gifView = itemView.findViewById(R.id.waitGIF);
            // Each footer holder registers its view as the refresh layout's bottom view and binds
            // its GIF with ActionTask2 action 6, so the newest footer replaces the previous one
            // there.
            refreshLayout.setBottomView(itemView);
            refreshLayout.bindGifView(gifView, new ActionTask2(6, this));
        }
    }

}
