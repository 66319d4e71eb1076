/*
 * Handles taps on a user card in the search results. Both branches read the user from the list
 * stored as data of the search adapter's item at index 1, indexed by the card's adapter position.
 * Type 0 opens that user's page through NavigationHelper. Every other type shows the loading
 * indicator and calls ApiClient.followUser with the uid, 1 and the nickname, passing a
 * SearchUpdateTask for the card and a SearchTask of type 2 as the last two arguments.
 */
package app.callbacks;

import android.view.View;

import app.api.ApiClient;
import app.api.NavigationHelper;
import app.model.User;
import club.bradelix.dianjian.activity.SearchActivity;

import java.util.List;

public final class UserItemClickListener implements View.OnClickListener {

    public final int type;

    public final SearchActivity.SearchAdapter.UserListHolder.UserCardHolder holder;

    public UserItemClickListener(SearchActivity.SearchAdapter.UserListHolder.UserCardHolder infoHolder, int subTypeId) {
        this.type = subTypeId;
        this.holder = infoHolder;
    }

    @Override
    public final void onClick(View v) {
        switch (type) {
            case 0: {
                // 打开对应用户页面
                SearchActivity.SearchAdapter.UserListHolder.UserCardHolder selfHolder = holder;
                User user = (User) ((List) ((SearchActivity.SearchAdapter.ListItem) selfHolder.listHolder.searchAdapter.items
                        .get(1)).data).get(selfHolder.getAdapterPosition());
                // 跳转到对应的用户页面
                NavigationHelper.loadUser(user.getUid(),
                        null, null, null
                );
                break;
            }
            default: {

                SearchActivity.SearchAdapter.UserListHolder.UserCardHolder outerHolder = holder;
                // The position is read once and used both to pick the user and to build
                // SearchUpdateTask, so that task receives the row as it was at click time.
                int position = outerHolder.getAdapterPosition();
                User user = (User) ((List) ((SearchActivity.SearchAdapter.ListItem) outerHolder.listHolder.searchAdapter
                        .items.get(1)).data).get(position);
                outerHolder.listHolder.searchAdapter.activity.showLoading();
                ApiClient.followUser(user.getUid(), 1,
                        user.getNickname(),
                        new SearchUpdateTask(outerHolder, user, position,
                                0),
                        new SearchTask(outerHolder.listHolder.searchAdapter.activity, 2)
                );
                break;
            }
        }
    }
}
