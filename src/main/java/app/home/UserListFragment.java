package app.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.activity.BaseActivity;
import club.bradelix.dianjian.customview.CircularImageView;
import club.bradelix.dianjian.customview.PullRefreshView;

import java.util.ArrayList;
import java.util.Objects;

import app.callbacks.ActionTask2;
import app.api.ApiClient;
import app.api.NavigationHelper;
import app.listener.BaseClickListener;
import app.model.User;
import app.net.AppUtils;
import app.net.HttpRequest;
import app.net.ImageUtils;
import app.post.PagedAdapter;

/**
 * User list fragment.
 */
public class UserListFragment extends LazyFragment implements TextListener {
    public UserAdapter adapter;
    public String keyword;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_list, container, false);
        BaseActivity activity = (BaseActivity) getActivity();

        PullRefreshView refreshView = view.findViewById(R.id.userRefreshView);
        RecyclerView recyclerView = view.findViewById(R.id.userRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter = new UserAdapter(activity, refreshView, recyclerView));

        return view;
    }

    @Override
    public final void clear() {
        adapter.clearAll();
    }

    @Override
    public final void setKeyword(String keyword) {
        adapter.keyword = keyword;
    }

    @Override
    public final void onVisible() {
        // setKeyword only stores the keyword on the adapter. The search runs on becoming visible,
        // and only if the stored keyword differs from the last one searched; either side may be
        // null.
        String keyword = adapter.keyword;
        if (!Objects.equals(this.keyword, keyword)) search(keyword);
    }

    @Override
    public final void onInvisible() {
    }

    @Override
    public final void search(String keyword) {
        // Both copies are set before the request, so showing the page again with the same keyword
        // does not repeat the search.
        adapter.keyword = this.keyword = keyword;

        // An empty keyword clears the list without a request.
        if (!AppUtils.isEmpty(keyword)) {
            HttpRequest.runAsync(new ActionTask2(20, this));
        } else adapter.clearAll();
    }

    public final class UserAdapter extends PagedAdapter<User> {

        /**
         * Constructor
         *
         * @param activity     {@link BaseActivity}
         * @param refreshView  {@link PullRefreshView}
         * @param recyclerView {@link RecyclerView}
         */
        public UserAdapter(BaseActivity activity, PullRefreshView refreshView, RecyclerView recyclerView) {
            super(3, activity, refreshView, recyclerView, null, null);
        }

        @Override
        public final ArrayList fetchPage(int page, boolean full) {
            // The keyword goes to the request as stored, and the third argument is always 1.
            return ApiClient.searchUsers(keyword, full, 1);
        }

        @Override
        public final RecyclerView.ViewHolder createItemHolder(RecyclerView parent, int viewType) {
            ViewGroup itemView = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_index, parent, false);
            return new UserViewHolder(itemView);
        }

        @Override
        public final void bindItem(RecyclerView.ViewHolder holder, int position) {
            // The last position is the footer (view type 0) and gets no user data bound.
            if (position == dataList.size() - 1) return;

            UserViewHolder viewHolder = (UserViewHolder) holder;
            User item = (User) dataList.get(position);

            ImageUtils.loadAvatar(item.getAvatar(), activity, viewHolder.avatarView);
            viewHolder.nicknameView.setText(item.getNickname());
            viewHolder.uidView.setText(String.valueOf(item.getUid()));
        }

        @Override
        public final int getItemCount() {
            return dataList.size();
        }

        @Override
        public final int getItemViewType(int position) {
            // The last position is type 0, which isFooterType treats as the footer; all others are
            // type 1.
            if (position == dataList.size() - 1) return 0;
            else return 1;
        }

        @Override
        public final boolean isFooterType(int position) {
            return position == 0;
        }

        public final class UserViewHolder extends RecyclerView.ViewHolder {
            public CircularImageView avatarView;
            public TextView nicknameView;
            public TextView uidView;

            public BaseClickListener clickListener;

            public UserViewHolder(ViewGroup itemView) {
                super(itemView);

                avatarView = itemView.findViewById(R.id.avatarView);
                nicknameView = itemView.findViewById(R.id.nicknameView);
                uidView = itemView.findViewById(R.id.uidView);

                // One listener per holder, created with it and kept across rebinds.
                itemView.setOnClickListener(clickListener = new BaseClickListener() {
                    public UserViewHolder holder;

                    {
                        this.holder = UserViewHolder.this;
                    }

                    @Override
                    public final void onViewClick(View v) {
                        // The index is read from the holder at click time, so the listener follows
                        // whatever item the holder shows now.
                        int position = holder.getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) return;
                        User item = (User) dataList.get(position);

                        switch (v.getId()) {
                            // The listener is on the item view, so it navigates only when that
                            // view's id is userItemLayout; other ids do nothing.
                            case R.id.userItemLayout:
                                NavigationHelper.loadUser(item.getUid(), null, null, null);
                                break;
                        }
                    }
                });
            }
        }
    }
}
