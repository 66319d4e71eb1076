/*
 * Keeps a sliding window of Sequenced items for a RecyclerView, optionally ending in a null
 * placeholder for a bottom view. Offsets for the next and previous page come from the seq of the
 * last and first real items. loadMore and loadPrev hand fetched pages to tasks run on the current
 * activity's UI thread. prependPage and appendPage insert a page, notify the adapter, and drop a
 * page from the far end once the window reaches cachePageLimit pages. topSeq records the first seq
 * loaded, so a previous-page request still at that seq becomes a refresh.
 */
package app.ui;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import club.bradelix.dianjian.base.DYApplication;

import java.util.ArrayList;

import app.callbacks.MediaWorkerRunnable;
import app.callbacks.ItemMenuAction;
import app.model.Sequenced;
import app.post.PagedList;

public final class PagedDataList<T extends Sequenced> extends ArrayList<T> implements PagedList<T> {
    private final RecyclerView.Adapter<?> adapter;
    private final int pageSize;
    private final int cachePageLimit;
    private final RecyclerView recyclerView;

    /**
     * -1 means no top seq is known yet; prependPage sets it from the first item of the first page.
     */
    private int topSeq = -1;
    /**
     * A seq to jump to; getPrevOffset consumes it once.
     */
    private Integer pointTo;
    /**
     * Set by getPrevOffset so the next prependPage replaces the contents instead of adding to
     * them.
     */
    private boolean refresh = false;
    private boolean hasBottomView;
    private boolean stillGetPrevDataOnTopRefresh = false;

    public PagedDataList(int pageSize, int cachePages, RecyclerView recyclerView, RecyclerView.Adapter<?> adapter) {
        this(pageSize, cachePages, recyclerView, adapter, true);
    }

    public PagedDataList(int pageSize, int cachePageLimit, RecyclerView recyclerView, RecyclerView.Adapter<?> adapter, boolean hasBottomView) {
        super(pageSize);
        this.pageSize = pageSize;
        this.cachePageLimit = cachePageLimit;
        this.recyclerView = recyclerView;
        this.adapter = adapter;
        this.hasBottomView = hasBottomView;
        if (hasBottomView) {
            // The null placeholder stays last; the offset, hasData and page methods all step over
            // it.
            add(null);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 插入在顶部
     */
    @Override
    public synchronized void addFirst(T item) {
        add(0, item);
    }

    @Override
    public synchronized T remove(int index) {
        T item = super.remove(index);
        updateTopSeq(item);
        return item;
    }

    private void updateTopSeq(T item) {
        // 底部占位项占一个位置
        final int endSize = hasBottomView ? 1 : 0;
        // topSeq is refreshed only when a real item was removed, real items remain and topSeq is
        // already known.
        if (item != null && size() > endSize && topSeq != -1) {
            topSeq = get(0).getSeq();
        }
    }

    @Override
    public synchronized void clear() {
        super.clear();
        if (hasBottomView) {
            // On an empty list this puts the placeholder back as the only entry.
            addFirst(null);
        }
        topSeq = -1;
    }

    // 只清空数据，不补底部占位项，也不重置topSeq
    private void clearItems() {
        super.clear();
    }

    @Override
    public synchronized Integer getNextOffset() {
        // The next offset is one below the last real item's seq: a last seq of 120 gives 119. With
        // no real items the result is null.
        if (!hasBottomView) {
            if (size() > 0) {
                return get(size() - 1).getSeq() - 1;
            }
        } else {
            if (size() > 1) {
                return get(size() - 2).getSeq() - 1;
            }
        }
        return null;
    }

    @Override
    public synchronized Integer getPrevOffset() {
        if (pointTo != null) {
            refresh = true;
            stillGetPrevDataOnTopRefresh = true;
            int target = pointTo;
            pointTo = null;
            // A pending jump yields a negative offset: pointTo(30) returns -35. It also marks a
            // refresh and sets stillGetPrevDataOnTopRefresh, so later calls return an offset even
            // at topSeq.
            return - target - 5;
        }
        final int endSize = hasBottomView ? 1 : 0;
        if (size() > endSize) {
            int offset = get(0).getSeq();
            // A first seq of 50 returns 51. If the first item is still at topSeq, nothing newer is
            // requested; refresh is marked instead and null returned.
            if (offset != topSeq || stillGetPrevDataOnTopRefresh) {
                return offset + 1;
            } else {
                refresh = true;
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * 链表是否有数据（视图可用于外部判断adapter
     * @return adapter是否有数据
     */
    public synchronized boolean hasData() {
        if (hasBottomView) {
            return size() > 1;
        } else {
            return size() > 0;
        }
    }

    @Override
    public int getPageSize() {
        return pageSize;
    }

    @Override
    public synchronized int loadMore(ArrayList<T> moreData) {
        if (moreData.size() > 0) {
            // With no current activity nothing is posted, but the page size is still returned.
            ItemMenuAction task = new ItemMenuAction(this, moreData, 19);
            Activity activity = DYApplication.getCurrentActivity();
            if (activity != null) {
                activity.runOnUiThread(task);
            }
        }
        return moreData.size();
    }

    @Override
    public synchronized int loadPrev(ArrayList<T> prevData) {
        int dataSize = prevData.size();
        if (prevData.size() > 0) {
            MediaWorkerRunnable task = new MediaWorkerRunnable(dataSize, 2, this, prevData);
            Activity activity = DYApplication.getCurrentActivity();
            if (activity != null) {
                activity.runOnUiThread(task);
            }
        }
        return prevData.size();
    }

    public boolean isStillGetPrevDataOnTopRefresh() {
        return stillGetPrevDataOnTopRefresh;
    }

    /**
     * Takes effect on the next getPrevOffset call.
     */
    public void pointTo(Integer seq) {
        this.pointTo = seq;
    }

    public void setHasBottomView(boolean hasBottomView) {
        this.hasBottomView = hasBottomView;
    }

    public static <P extends Sequenced> void prependPage(PagedDataList<P> list, ArrayList<P> items, int curScrollPos) {
        // A pending refresh empties the list and forgets topSeq before the page goes in. The
        // placeholder is put back when there is one.
        if (list.refresh) {
            list.refresh = false;
            list.topSeq = -1;
            list.clearItems();
            if (list.hasBottomView) {
                list.add(null);
            }
        }
        if (list.topSeq == -1) {  // 在初始状态接龙，只需要导入第一次获取的seq
            // items must not be empty, since get(0) would throw.
            list.topSeq = items.get(0).getSeq();
        }
        int oldEndIdx = list.size();
        list.addAll(0, items);
        if (!list.refresh) {
            if (oldEndIdx > (list.hasBottomView ? 1 : 0)) { // oldIdx不为0则为更新（去掉loading底部view占用的1）
                list.adapter.notifyItemRangeInserted(0, items.size());
                // 按插入前的滚动位置重新定位
                list.recyclerView.scrollToPosition(curScrollPos - 1);
            } else {
                list.adapter.notifyDataSetChanged();
            }
        } else {  // 下拉刷新
            list.adapter.notifyDataSetChanged();
        }
        // 删除尾部若干
        int tailEndIdx = list.size();
        // Once real items reach cachePageLimit pages, one page is removed from the end. Example:
        // pageSize 20, limit 3, a placeholder and 61 entries give tailEndIdx 60 and tailIdx 40, so
        // items 40 to 59 go and the placeholder stays.
        int tailIdx = tailEndIdx - list.pageSize;
        if (list.hasBottomView) {
            tailIdx --;  // 上面起始非loading占位项
            tailEndIdx --; // 排除loading占位项
        }
        if (tailEndIdx >= list.cachePageLimit * list.pageSize) {
            list.removeRange(tailIdx, tailEndIdx);
            list.adapter.notifyItemRangeRemoved(tailIdx, list.pageSize);
        }
    }

    public static <P extends Sequenced> void appendPage(PagedDataList<P> list, ArrayList<P> items) {
        int oldEndIdx = list.size();
        // New items go before the placeholder: with 21 entries including the placeholder, they are
        // inserted at 20.
        if (list.hasBottomView) { // 最后一项是底部的占位表项，所以减1取它前一个表项
            oldEndIdx --;
        }
        list.addAll(oldEndIdx, items);
        list.adapter.notifyItemRangeInserted(oldEndIdx, items.size());
        // 删除头部若干
        if (oldEndIdx >= list.cachePageLimit * list.pageSize) { // 超过了限制，从头部删除个数为分页大小的数据
            list.removeRange(0, list.pageSize);
            list.adapter.notifyItemRangeRemoved(0, list.pageSize);
        }
    }
}
