package app.callbacks;

import app.net.HttpRequest;

import club.bradelix.dianjian.activity.SearchActivity;

/**
 * Search screen steps. kind 0: a child screen came back with a result, so the recommended topics
 * and users are fetched again off the main thread. kind 2: a follow request has ended, so the
 * loading indicator goes away.
 */
public final class SearchTask implements Runnable {
    public final SearchActivity activity;
    public final int kind;

    public SearchTask(SearchActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                HttpRequest.runAsync(new SearchTaskRunnable(activity.searchAdapter, 2));
                break;
            default:
                activity.hideLoading();
                break;
        }
    }
}
