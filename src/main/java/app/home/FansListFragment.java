/*
 * Shows the users who follow the signed-in user in a pull-to-refresh list paged through
 * ApiClient.searchUsers type 3. The view and adapter are built when the view is made, and the
 * first page is fetched only on the first onVisible call. Each row shows avatar, nickname and
 * slogan and opens the user's profile on tap. It also carries a follow text whose label bindItem
 * picks from isConcerned and whose taps go to a FollowCallback given the row's holder.
 */
package app.home;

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
import club.bradelix.dianjian.customview.CircularImageView;
import club.bradelix.dianjian.customview.SideSlipRecyclerView;

/**
 * Fans page of the contacts: the users who follow the signed-in user, each with a button to
 * follow back or unfollow.
 */
public class FansListFragment extends LazyFragment {
    public FansAdapter adapter;
    /**
     * Becomes true on the first onVisible; without it every return to this page would reload the
     * first page.
     */
    public boolean loaded = false;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contacts_list, container, false);
        BaseActivity activity = (BaseActivity) getActivity();
        SideSlipRecyclerView listView = view.findViewById(R.id.fgm_contacts_friends_rcy);
        listView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        listView.setHeaderView(view.findViewById(R.id.fgm_contacts_friends_refresh_header));
        listView.arrowView = view.findViewById(R.id.fgm_contacts_friends_pull_down_arrow);
        listView.loadingGif = view.findViewById(R.id.fgm_contacts_friends_pull_down_gif);
        // One SideSlipRecyclerView serves as both refresh view and list. initialPageSize 30 and
        // pageSize 15 go to PagedAdapter, though fetchPage below sends no size.
        listView.setAdapter(adapter = new FansAdapter(activity, listView, listView, 30, 15));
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
     * Fans from /user/search type 3.
     */
    public static final class FansAdapter extends PagedAdapter<User> {
        public FansAdapter(BaseActivity activity, SideSlipRecyclerView refreshView, SideSlipRecyclerView recyclerView, Integer initialPageSize, Integer pageSize) {
            // The mode is fixed at 3 here, unlike the concern adapter, which takes it as a
            // parameter.
            super(3, activity, refreshView, recyclerView, initialPageSize, pageSize);
        }

        @Override
        public final ArrayList fetchPage(int size, boolean refresh) {
            // size is not sent, and a null keyword goes out as an empty string.
            return ApiClient.searchUsers(keyword == null ? "" : keyword, refresh, 3);
        }

        @Override
        public final int getItemViewType(int position) {
            // The last dataList entry is the footer placeholder, typed 0 so isFooterType treats it
            // as the footer; every other row is a user.
            return position == dataList.size() - 1 ? 0 : 1;
        }

        @Override
        public final boolean isFooterType(int viewType) {
            return viewType == 0;
        }

        @Override
        public final RecyclerView.ViewHolder createItemHolder(RecyclerView parent, int viewType) {
            return new FansViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contacts_user, parent, false));
        }

        @Override
        public final void bindItem(RecyclerView.ViewHolder holder, int position) {
            FansViewHolder viewHolder = (FansViewHolder) holder;
            User user = dataList.get(position);
            ImageUtils.loadAvatar(user.getAvatar(), activity, viewHolder.avatarView);
            viewHolder.nicknameView.setText(user.getNickname());
            viewHolder.sloganView.setText(user.getSlogan());
            // The label names what a tap does: unfollow a followed fan, follow back otherwise.
            viewHolder.followText.setText(user.isConcerned() ? "\u53d6\u5173" : "\u5173\u6ce8");
        }

        public final class FansViewHolder extends RecyclerView.ViewHolder {
            /**
             * Gives FollowCallback, which receives this holder, a handle on the enclosing adapter.
             */
            public final FansAdapter outer = FansAdapter.this;
            public CircularImageView avatarView;
            public TextView nicknameView;
            public TextView sloganView;
            public TextView followText;

            public FansViewHolder(View itemView) {
                super(itemView);
                avatarView = itemView.findViewById(R.id.item_friends_avatar_civ);
                nicknameView = itemView.findViewById(R.id.item_friends_nickname_tv);
                // The layout's uid text view holds the slogan on this page.
                sloganView = itemView.findViewById(R.id.item_friends_uid_tv);
                itemView.findViewById(R.id.item_friends_item_view).setOnClickListener(new BaseClickListener() {
                    @Override
                    public final void onViewClick(View v) {
                        // Reads the position at tap time, so rows moved since binding still open
                        // the user they now show.
                        NavigationHelper.loadUser(dataList.get(getAdapterPosition()).getUid(), null, null, null);
                    }
                });
                followText = itemView.findViewById(R.id.item_fans_follow_tv);
                // Made visible once per holder; bindItem only changes its label on each bind.
                followText.setVisibility(View.VISIBLE);
                followText.setOnClickListener(new FollowCallback(this));
            }
        }
    }
}
