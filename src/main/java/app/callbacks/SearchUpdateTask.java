/*
 * Marks a user in the search results as followed and refreshes that card in two steps. Action 0
 * can run on any thread and only re-posts a copy with action 1 onto the search activity's UI
 * thread. There, action 1 changes the model and notifies the inner user list.
 */
package app.callbacks;

import club.bradelix.dianjian.activity.SearchActivity;
import app.model.User;

public final class SearchUpdateTask implements Runnable {
    public final int action;
    public final SearchActivity.SearchAdapter.UserListHolder.UserCardHolder holder;
    public final User user;
    public final int position;

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                SearchActivity.SearchAdapter.UserListHolder.UserCardHolder holder0 = holder;
                User user0 = user;
                int position0 = position;
                SearchActivity activity = holder0.listHolder.adapter.activity;
                // The same holder, user and position are carried over, so the UI-thread step acts
                // on the card captured here.
                SearchUpdateTask lambda = new SearchUpdateTask(holder0, user0, position0, 1);
                activity.runOnUiThread(lambda);
                break;
            }
            default: {
                SearchActivity.SearchAdapter.UserListHolder.UserCardHolder holder1 = holder;
                User user1 = user;
                int position = this.position;
                user1.setConcerned(true);
                // Only the inner user adapter is told of the change, at the saved position, which
                // must still point at this user.
                holder1.listHolder.userAdapter.notifyItemChanged(position);
                break;
            }
        }
    }

    public SearchUpdateTask(SearchActivity.SearchAdapter.UserListHolder.UserCardHolder holder, User user, int position, int action) {
        this.action = action;
        this.holder = holder;
        this.user = user;
        this.position = position;
    }
}
