package app.ui;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import app.post.PagedList;

import club.bradelix.dianjian.base.DYApplication;

import java.util.ArrayList;

/**
 * Paged list for lists the server pages by itself (it keeps the cursor; a refresh starts it
 * over). The last slot holds a null placeholder for the footer. A previous page is a refresh and
 * replaces the items; a next page is appended before the placeholder.
 */
public final class SimplePagingList<T> extends ArrayList<T> implements PagedList<T> {
    private final RecyclerView.Adapter<?> adapter;
    private final int pageSize;

    public SimplePagingList(int initialPageSize, int pageSize, RecyclerView.Adapter<?> adapter) {
        super(initialPageSize + 1);
        this.pageSize = pageSize;
        this.adapter = adapter;
        add(null);
    }

    @Override
    public int getPageSize() {
        return pageSize;
    }

    /**
     * The number of items held, not counting the placeholder.
     */
    @Override
    public synchronized Integer getNextOffset() {
        return size() - 1;
    }

    @Override
    public Integer getPrevOffset() {
        return 0;
    }

    @Override
    public synchronized void addFirst(T data) {
        add(0, data);
    }

    @Override
    public synchronized void clear() {
        super.clear();
        add(null);
    }

    /**
     * The page is applied on the current activity's UI thread; the input size is returned.
     */
    @Override
    public int loadMore(ArrayList<T> list) {
        post(new ListUpdateRunnable(this, list, 1));
        return list.size();
    }

    @Override
    public int loadPrev(ArrayList<T> list) {
        post(new ListUpdateRunnable(this, list, 0));
        return list.size();
    }

    private static void post(Runnable task) {
        Activity activity = DYApplication.getCurrentActivity();
        if (activity != null) {
            activity.runOnUiThread(task);
        }
    }

    public static void prependPage(SimplePagingList list, ArrayList items) {
        list.clear();
        list.addAll(0, items);
        list.adapter.notifyDataSetChanged();
    }

    public static void appendPage(SimplePagingList list, ArrayList items) {
        int end = list.size() - 1;
        list.addAll(end, items);
        list.adapter.notifyItemRangeInserted(end, items.size());
    }
}
