/*
 * Runs one search-adapter task chosen by kind: refresh posts, load users, do both, load more posts
 * one load at a time, or scroll the result list to the top for any other kind.
 */
package app.callbacks;

import club.bradelix.dianjian.activity.SearchActivity.SearchAdapter;

public final class SearchTaskRunnable implements Runnable {
    public final SearchAdapter holder;
    public final int kind;

    public SearchTaskRunnable(SearchAdapter holder, int kind) {
        this.kind = kind;
        this.holder = holder;
    }

    @Override
    public final void run() {
        SearchAdapter adapter;
        switch (this.kind) {
            case 0:
                this.holder.refreshPosts();
                return;
            case 1:
                this.holder.loadUsers();
                return;
            case 2:
                adapter = this.holder;
                // Both loads run in order on the same thread, posts first.
                adapter.refreshPosts();
                adapter.loadUsers();
                return;
            case 3:
                adapter = this.holder;
                // loadingPosts keeps loads from overlapping: a run that finds it set returns at
                // once. The finally block clears it even when loadPosts throws, and checked
                // exceptions are rethrown unchecked.
                if (!adapter.loadingPosts) {
                    adapter.loadingPosts = true;
                    try {
                        adapter.loadPosts(false);
                        return;
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    } finally {
                        adapter.loadingPosts = false;
                    }
                } else {
                    return;
                }
            default:
                this.holder.activity.resultList.scrollToPosition(0);
                return;
        }
    }
}
