/*
 * Lists the friends kept in the local database as a paged list with swipe-to-delete rows, and
 * links to the friend requests and to user search. onCreateView builds the list with its pull-down
 * header and wires the two top rows. Each onVisible refreshes the badge count off the UI thread,
 * and the first one also loads page one from the local tables and starts the friend sync through
 * ActionConsumer 24. FriendAdapter reads each page with a join of zy_friends and zy_users, and
 * each row's delete button goes through ResetFlagTask, which uses the adapter's running flag as
 * its guard.
 */
package app.home;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.api.NavigationHelper;
import app.callbacks.ActionConsumer;
import app.listener.BaseClickListener;
import app.model.User;
import app.net.HttpRequest;
import app.net.ImageUtils;
import app.post.PagedAdapter;
import club.bradelix.dianjian.R;
import club.bradelix.dianjian.activity.BaseActivity;
import club.bradelix.dianjian.activity.FriendNoticeActivity;
import club.bradelix.dianjian.activity.SearchUserActivity;
import club.bradelix.dianjian.base.DYApplication;
import club.bradelix.dianjian.customview.CircularImageView;
import club.bradelix.dianjian.customview.SideSlipRecyclerView;

/**
 * Friends page of the contacts: the friends stored on this device, and the way to the friend
 * requests with their unread count in badge.
 */
public class FriendListFragment extends LazyFragment {
    /**
     * Set from getActivity in onCreateView, so it is null until the view exists; the adapter, both
     * click handlers and UnreadBadgeRunnable go through it.
     */
    public BaseActivity activity;
    public FriendAdapter adapter;
    /**
     * The text view that takes the unseen request count that UnreadBadgeRunnable works out.
     */
    public TextView badge;
    /**
     * Set on the first onVisible, which asks the server for the friends once.
     */
    public boolean synced = false;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contacts_list, container, false);
        activity = (BaseActivity) getActivity();
        SideSlipRecyclerView listView = view.findViewById(R.id.fgm_contacts_friends_rcy);
        listView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        listView.setHeaderView(view.findViewById(R.id.fgm_contacts_friends_refresh_header));
        // Both are read when the adapter registers for pull-down refresh.
        listView.arrowView = view.findViewById(R.id.fgm_contacts_friends_pull_down_arrow);
        listView.loadingGif = view.findViewById(R.id.fgm_contacts_friends_pull_down_gif);
        // The same SideSlipRecyclerView is passed as both the refresh view and the list, with 30
        // rows for the first page and 15 for each later one.
        listView.setAdapter(adapter = new FriendAdapter(activity, listView, listView, 30, 15));

        // One listener serves both top rows: only the notice row's id opens FriendNoticeActivity,
        // and any other view it is set on opens the user search.
        BaseClickListener clickListener = new BaseClickListener() {
            @Override
            public final void onViewClick(View v) {
                if (v.getId() == R.id.fgm_con_fri_nf_rl) {
                    startActivity(new Intent(activity, FriendNoticeActivity.class));
                } else {
                    Intent intent = new Intent(activity, SearchUserActivity.class);
                    intent.putExtra("searchType", 1);
                    startActivity(intent);
                }
            }
        };
        // Both top rows are made visible here, whatever their layout default is, right after they
        // get their listener.
        View searchView = view.findViewById(R.id.fgm_contacts_friends_search_input);
        searchView.setVisibility(View.VISIBLE);
        searchView.setOnClickListener(clickListener);
        View noticeRow = view.findViewById(R.id.fgm_con_fri_nf_rl);
        noticeRow.setVisibility(View.VISIBLE);
        noticeRow.setOnClickListener(clickListener);
        badge = view.findViewById(R.id.fgm_con_fri_nf_count_rtv);
        return view;
    }

    @Override
    public final void onVisible() {
        // The first page and the sync run once per fragment instance, but the badge count below
        // runs on every show, so requests that arrive meanwhile still show up.
        if (!synced) {
            synced = true;
            adapter.loadFirstPage(null);
            // Friends made elsewhere are fetched too; UnreadBadgeRunnable 1 then reloads the list.
            new ActionConsumer(24, this).accept(Boolean.FALSE);
        }
        // The count queries the database, so it runs through runAsync, and UnreadBadgeRunnable
        // posts its result back to the UI thread.
        HttpRequest.runAsync(new UnreadBadgeRunnable(this, 0));
    }

    /**
     * Friend requests (type -96, sort 1) not yet seen.
     */
    public static long countFriendNotices() {
        // The values are bound as arguments rather than built into the SQL; only rows with status
        // 0 are counted.
        Cursor cursor = DYApplication.database.rawQuery("select count(*) as c from zy_message where type = ? and sort = ? and status = 0",
                new String[]{"-96", "1"});
        // count(*) yields one row, so the 0L branch only covers a cursor with no row; three unseen
        // requests give 3.
        long count = cursor.moveToFirst() ? cursor.getLong(cursor.getColumnIndex("c")) : 0L;
        cursor.close();
        return count;
    }

    /**
     * Friends from the local friend table, newest first. A keyword matches a part of the nickname
     * or the whole uid.
     */
    public static final class FriendAdapter extends PagedAdapter<User> {
        /**
         * Set while a friend is being deleted, so one delete runs at a time.
         */
        public volatile boolean running = false;

        public FriendAdapter(BaseActivity activity, SideSlipRecyclerView refreshView, SideSlipRecyclerView recyclerView, Integer initialPageSize, Integer pageSize) {
            super(activity, refreshView, recyclerView, initialPageSize, pageSize);
        }

        @Override
        public final ArrayList<User> fetchPosts(int offset, int count) {
            // A null keyword becomes "", so the pattern is "%%" and every friend with a non-null
            // nickname is listed. With keyword "an" the pattern "%an%" matches the nickname "Dan",
            // and keyword "1024" also matches the friend whose uid is exactly 1024.
            String keyword = this.keyword == null ? "" : this.keyword;
            // The join drops friends that have no row in zy_users. "limit ?, ?" takes offset then
            // count, so offset 30 and count 15 return rows 31 to 45.
            Cursor cursor = DYApplication.database.rawQuery("select u.uid as uid, u.nickname as nickname, u.avatar as avatar, u.slogan as slogan"
                            + " from zy_friends as f join zy_users as u on f.uid = u.uid where u.nickname like ? or u.uid = ?"
                            + " order by f.time desc limit ?, ?",
                    new String[]{"%" + keyword + "%", keyword, String.valueOf(offset), String.valueOf(count)});
            // The list is shorter than count near the end and empty once offset is past the last
            // row.
            ArrayList<User> friends = new ArrayList<>();
            while (cursor.moveToNext()) {
                User user = new User();
                user.setUid(cursor.getLong(cursor.getColumnIndex("uid")));
                user.setNickname(cursor.getString(cursor.getColumnIndex("nickname")));
                user.setAvatar(cursor.getString(cursor.getColumnIndex("avatar")));
                user.setSlogan(cursor.getString(cursor.getColumnIndex("slogan")));
                friends.add(user);
            }
            cursor.close();
            return friends;
        }

        @Override
        public final int getItemViewType(int position) {
            // The last position is the footer.
            return position == dataList.size() - 1 ? 0 : 1;
        }

        @Override
        public final boolean isFooterType(int viewType) {
            // Only 0, the type given to the last position, counts as the footer; every friend row
            // is type 1.
            return viewType == 0;
        }

        @Override
        public final RecyclerView.ViewHolder createItemHolder(RecyclerView parent, int viewType) {
            // Every non-footer row uses the same contact row layout.
            return new FriendViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contacts_user, parent, false));
        }

        @Override
        public final void bindItem(RecyclerView.ViewHolder holder, int position) {
            FriendViewHolder viewHolder = (FriendViewHolder) holder;
            User user = dataList.get(position);
            ImageUtils.loadAvatar(user.getAvatar(), activity, viewHolder.avatarView);
            viewHolder.nicknameView.setText(user.getNickname());
            // The uid is shown with a prefix, so uid 1024 shows as "ID:1024".
            viewHolder.uidView.setText("ID:" + user.getUid());
        }

        public final class FriendViewHolder extends RecyclerView.ViewHolder {
            /**
             * ResetFlagTask uses this to reach the adapter's rows, its activity and its running
             * flag.
             */
            public final FriendAdapter outer = FriendAdapter.this;
            public CircularImageView avatarView;
            public TextView nicknameView;
            public TextView uidView;

            public FriendViewHolder(View itemView) {
                super(itemView);
                avatarView = itemView.findViewById(R.id.item_friends_avatar_civ);
                nicknameView = itemView.findViewById(R.id.item_friends_nickname_tv);
                uidView = itemView.findViewById(R.id.item_friends_uid_tv);
                // The position is read when the click happens, so after inserts or removals the
                // click still opens the user of the row that was tapped.
                itemView.findViewById(R.id.item_friends_item_view).setOnClickListener(new BaseClickListener() {
                    @Override
                    public final void onViewClick(View v) {
                        NavigationHelper.loadUser(dataList.get(getAdapterPosition()).getUid(), null, null, null);
                    }
                });
                // Sliding the row left shows the delete button.
                View deleteButton = itemView.findViewById(R.id.item_friends_del_btn);
                deleteButton.setVisibility(View.VISIBLE);
                // Each holder gets its own ResetFlagTask, which reads the holder's position when
                // it is clicked.
                deleteButton.setOnClickListener(new ResetFlagTask(this));
            }
        }
    }
}
