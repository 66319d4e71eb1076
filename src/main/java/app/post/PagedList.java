package app.post;

import java.util.ArrayList;
import java.util.List;

/**
 * 分页列表接口，继承 {@link java.util.List}。
 *
 * <p>实现类负责维护内部数据集，并通过本接口暴露向后加载与向前回溯的分页能力。</p>
 */
public interface PagedList<T> extends List<T> {
    /** 获取当前分页大小（每页条数）。 */
    int getPageSize();

    /** 加载更多数据。 */
    int loadMore(ArrayList<T> list);

    /** 加载之前的数据（回溯）。 */
    int loadPrev(ArrayList<T> list);

    /** 获取下一页的偏移量。 */
    Integer getNextOffset();

    /** 获取上一页的偏移量。 */
    Integer getPrevOffset();

    /** 在列表头部添加一条数据。 */
    void addFirst(T data);

    /** 移除指定索引的条目，并返回被移除的对象。 */
    @Override
    T remove(int index);

    /** 清空列表。 */
    @Override
    void clear();
}
