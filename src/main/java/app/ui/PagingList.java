package app.ui;

import androidx.recyclerview.widget.RecyclerView;

import app.post.PagedList;

import java.util.ArrayList;

/**
 * Paged list for lists fetched by item offset. The offset of the next page counts the items added
 * and removed while tracking is on; turn it off to move an item within the list. The last slot
 * holds a null placeholder for the footer. A previous page reloads from offset 0 and replaces the
 * items; a next page is appended before the placeholder.
 */
public final class PagingList<T> extends ArrayList<T> implements PagedList<T> {
    private final RecyclerView recyclerView;
    private final RecyclerView.Adapter<?> adapter;
    private final int pageSize;
    private int offset;
    private boolean trackOffset = true;

    public PagingList(int initialPageSize, int pageSize, RecyclerView recyclerView, RecyclerView.Adapter<?> adapter) {
        super(initialPageSize + 1);
        this.pageSize = pageSize;
        this.recyclerView = recyclerView;
        this.adapter = adapter;
        super.add(null);
    }

    public synchronized void setTrackOffset(boolean trackOffset) {
        this.trackOffset = trackOffset;
    }

    @Override
    public int getPageSize() {
        return pageSize;
    }

    @Override
    public synchronized Integer getNextOffset() {
        return offset;
    }

    @Override
    public Integer getPrevOffset() {
        return 0;
    }

    @Override
    public synchronized void add(int index, T item) {
        super.add(index, item);
        if (trackOffset) {
            offset++;
        }
    }

    @Override
    public synchronized T remove(int index) {
        T item = super.remove(index);
        if (trackOffset) {
            offset--;
        }
        return item;
    }

    @Override
    public synchronized void addFirst(T data) {
        add(0, data);
    }

    @Override
    public synchronized void clear() {
        super.clear();
        super.add(null);
        offset = 0;
    }

    /**
     * The page is applied on the UI thread; the input size is returned. The offset moves on at
     * once, so a load that starts before the page is drawn asks for the page after it.
     */
    @Override
    public int loadMore(ArrayList<T> list) {
        synchronized (this) {
            offset += list.size();
        }
        recyclerView.post(() -> {
            synchronized (this) {
                int end = size() - 1;
                addAll(end, list);
                adapter.notifyItemRangeInserted(end, list.size());
            }
        });
        return list.size();
    }

    @Override
    public int loadPrev(ArrayList<T> list) {
        recyclerView.post(() -> {
            synchronized (this) {
                clear();
                addAll(0, list);
                offset = list.size();
                adapter.notifyDataSetChanged();
            }
        });
        return list.size();
    }
}
