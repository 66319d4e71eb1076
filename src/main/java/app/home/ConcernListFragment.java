/*
 * Shows the users the signed-in user follows in a pull-to-refresh list, paged through
 * ApiClient.searchUsers type 2, with a search box that opens SearchUserActivity for the same type.
 * The fragment builds the list and adapter when its view is made but fetches nothing until its
 * first onVisible call. Each row opens the user's profile on tap. Its unfollow button is a
 * ClearFlagTaskB that reaches back through the holder's outer adapter to check the loading flag,
 * read dataList and remove the row once the unfollow succeeds.
 */
package app.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.api.ApiClient;
import app.api.NavigationHelper;
import app.listener.BaseClickListener;
import app.model.User;
import app.net.ImageUtils;
import app.post.PagedAdapter;
import club.bradelix.dianjian.R;
import club.bradelix.dianjian.activity.BaseActivity;
import club.bradelix.dianjian.activity.SearchUserActivity;
import club.bradelix.dianjian.customview.CircularImageView;
import club.bradelix.dianjian.customview.SideSlipRecyclerView;

/**
 * Concerned page of the contacts: the users the signed-in user follows, each with an unfollow
 * button.
 */
public class ConcernListFragment extends LazyFragment {
    public ConcernAdapter adapter;
    /**
     * Set on the first onVisible so later visits keep the loaded rows instead of fetching the
     * first page again.
     */
    public boolean loaded = false;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contacts_list, container, false);
        BaseActivity activity = (BaseActivity) getActivity();
        SideSlipRecyclerView listView = view.findViewById(R.id.fgm_contacts_friends_rcy);
        listView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        // The refresh header, arrow and gif go on the list before setAdapter. The same
        // SideSlipRecyclerView is then passed as both refresh view and list, with 30 as the
        // initial page size and 15 after.
        listView.setHeaderView(view.findViewById(R.id.fgm_contacts_friends_refresh_header));
        listView.arrowView = view.findViewById(R.id.fgm_contacts_friends_pull_down_arrow);
        listView.loadingGif = view.findViewById(R.id.fgm_contacts_friends_pull_down_gif);
        listView.setAdapter(adapter = new ConcernAdapter(3, activity, listView, listView, 30, 15));

        View searchView = view.findViewById(R.id.fgm_contacts_friends_search_input);
        searchView.setVisibility(View.VISIBLE);
        searchView.setOnClickListener(new BaseClickListener() {
            @Override
            public final void onViewClick(View v) {
                Intent intent = new Intent(activity, SearchUserActivity.class);
                // searchType 2 matches the type this page fetches with.
                intent.putExtra("searchType", 2);
                startActivity(intent);
            }
        });
        return view;
    }

    @Override
    public final void onVisible() {
        if (!loaded) {
            loaded = true;
            adapter.loadFirstPage(null);
        }
    }

    /**
     * Followed users from /user/search type 2; the keyword, if any, narrows them.
     */
    public static final class ConcernAdapter extends PagedAdapter<User> {
        public ConcernAdapter(int mode, BaseActivity activity, SideSlipRecyclerView refreshView, SideSlipRecyclerView recyclerView, Integer initialPageSize, Integer pageSize) {
            super(mode, activity, refreshView, recyclerView, initialPageSize, pageSize);
        }

        @Override
        public final ArrayList fetchPage(int size, boolean refresh) {
            // size is not sent, and a null keyword goes out as an empty string.
            return ApiClient.searchUsers(keyword == null ? "" : keyword, refresh, 2);
        }

        @Override
        public final int getItemViewType(int position) {
            // The last entry of dataList is the footer placeholder. With three users and a footer,
            // size is 4 and only position 3 gets type 0, which isFooterType reports as the footer.
            return position == dataList.size() - 1 ? 0 : 1;
        }

        @Override
        public final boolean isFooterType(int viewType) {
            return viewType == 0;
        }

        @Override
        public final RecyclerView.ViewHolder createItemHolder(RecyclerView parent, int viewType) {
            return new ConcernViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contacts_user, parent, false));
        }

        @Override
        public final void bindItem(RecyclerView.ViewHolder holder, int position) {
            ConcernViewHolder viewHolder = (ConcernViewHolder) holder;
            User user = dataList.get(position);
            ImageUtils.loadAvatar(user.getAvatar(), activity, viewHolder.avatarView);
            viewHolder.nicknameView.setText(user.getNickname());
            viewHolder.uidView.setText("ID:" + user.getUid());
        }

        public final class ConcernViewHolder extends RecyclerView.ViewHolder {
            /**
             * Kept so ClearFlagTaskB can reach the adapter's loading flag, activity, dataList and
             * removeItem from the holder.
             */
            public final ConcernAdapter outer = ConcernAdapter.this;
            public CircularImageView avatarView;
            public TextView nicknameView;
            public TextView uidView;

            public ConcernViewHolder(View itemView) {
                super(itemView);
                avatarView = itemView.findViewById(R.id.item_friends_avatar_civ);
                nicknameView = itemView.findViewById(R.id.item_friends_nickname_tv);
                uidView = itemView.findViewById(R.id.item_friends_uid_tv);
                itemView.findViewById(R.id.item_friends_item_view).setOnClickListener(new BaseClickListener() {
                    @Override
                    public final void onViewClick(View v) {
                        // The position is read at tap time, so a row shifted by an earlier removal
                        // still opens the user now shown in it.
                        NavigationHelper.loadUser(dataList.get(getAdapterPosition()).getUid(), null, null, null);
                    }
                });
                TextView unfollowView = itemView.findViewById(R.id.item_fans_follow_tv);
                // The layout's follow text view is reused as the unfollow button, given this fixed
                // label and made visible.
                unfollowView.setText("\u53d6\u5173");
                unfollowView.setVisibility(View.VISIBLE);
                unfollowView.setOnClickListener(new ClearFlagTaskB(this));
            }
        }
    }
}
