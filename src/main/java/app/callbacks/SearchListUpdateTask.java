/*
 * Applies a page of topics to the search screen's adapter list and then notifies the adapter of
 * the change. The list holds one or three header rows, topic rows of kind 3, and a trailing null
 * entry. It is built on first use and rebuilt when append is set. Otherwise it grows in place just
 * before the trailing null and is trimmed once it gets long.
 */
package app.callbacks;

import club.bradelix.dianjian.activity.SearchActivity;

public final class SearchListUpdateTask implements Runnable {

    public final SearchActivity.SearchAdapter adapter;
    /**
     * Number of topics in items. The in-place path uses it as the inserted count, so it must equal
     * items.size().
     */
    public final int position;
    public final java.util.ArrayList items;
    public final boolean append;

    public SearchListUpdateTask(SearchActivity.SearchAdapter searchAdapter, int count, java.util.ArrayList topics, boolean appendItems) {
        adapter = searchAdapter;
        position = count;
        items = topics;
        append = appendItems;
    }

    @Override
    public void run() {

        // On first load the list gets one header row whose title has type 2, then the topics (only
        // when position is positive), then the trailing null. Capacity is sized as position plus
        // two.
        if (adapter.items == null) {
            adapter.items = adapter.new ItemList(position + 1 + 1);
            adapter.items.add(new SearchActivity.SearchAdapter.ListItem(1, new SearchActivity.SearchAdapter.TitleItem(2, "缤纷话题", "关注的话题")));
            if (position > 0) {
                for (Object topic : items) {
                    adapter.items.add(new SearchActivity.SearchAdapter.ListItem(3, topic));
                }
            }
            adapter.items.add(null);
            adapter.notifyDataSetChanged();
        } else {
            // With append set, the topic rows are replaced, not added to. The header rows are kept
            // (three when the first title has type 1, otherwise one), the new topics follow, and a
            // fresh trailing null closes the list.
            if (append) {
                SearchActivity.SearchAdapter.ItemList temp;
                if (((SearchActivity.SearchAdapter.TitleItem) ((SearchActivity.SearchAdapter.ListItem) adapter.items.get(0)).data).type == 1) {
                    temp = adapter.new ItemList(position + 3 + 1);
                    temp.add((SearchActivity.SearchAdapter.ListItem) adapter.items.get(0));
                    temp.add((SearchActivity.SearchAdapter.ListItem) adapter.items.get(1));
                    temp.add((SearchActivity.SearchAdapter.ListItem) adapter.items.get(2));
                } else {
                    temp = adapter.new ItemList(position + 1 + 1);
                    temp.add((SearchActivity.SearchAdapter.ListItem) adapter.items.get(0));
                }
                for (Object topic : items) {
                    temp.add(new SearchActivity.SearchAdapter.ListItem(3, topic));
                }
                temp.add(null);
                adapter.items = temp;
                adapter.notifyDataSetChanged();
            } else {
                if (position > 0) {
                    // base is the index of the trailing null, so new rows go in just before it and
                    // it stays last.
                    int base = adapter.items.size() - 1;
                    int index = base;
                    for (Object topic : items) {
                        adapter.items.add(index, new SearchActivity.SearchAdapter.ListItem(3, topic));
                        ++index;
                    }
                    adapter.notifyItemRangeInserted(base, position);

                    int titleHeadOffset;
                    int canRemove;
                    if (((SearchActivity.SearchAdapter.TitleItem) ((SearchActivity.SearchAdapter.ListItem) adapter.items.get(0)).data).type == 1) {
                        // canRemove counts the topic rows: size minus four with a three-row header
                        // (three header rows plus the null), and size minus two otherwise. For
                        // example, a one-row header and 603 entries give 601, which is over 600,
                        // so entries 1 to 30 are removed.
                        canRemove = (adapter.items.size() - 2) - 1 - 2 + 1;
                        titleHeadOffset = 3;
                    } else {
                        canRemove = (adapter.items.size() - 1) - 1;
                        titleHeadOffset = 1;
                    }
                    // drop the oldest entries once the list grows too long
                    if (canRemove > 600) {
                        // The 30 rows right after the header are removed, which leaves the header
                        // rows and the trailing null in place.
                        adapter.items.removeRange(titleHeadOffset, titleHeadOffset + 30);
                        adapter.notifyItemRangeRemoved(titleHeadOffset, 30);
                    }
                }
            }
        }
    }
}
