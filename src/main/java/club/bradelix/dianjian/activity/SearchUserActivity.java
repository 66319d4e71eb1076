/*
 * Searches for users by nickname or ID in one of three list modes chosen by the "searchType"
 * intent extra: friends (1, the default), followed users (2), or a general search (any other
 * value). onCreate picks the adapter and hint text for that mode, wires the search box's submit,
 * text-change and result-size callbacks to the adapter and list, then focuses the box and opens
 * the keyboard after a short delay. In the general mode SearchUserAdapter fetches matching users
 * page by page. A click on a row either opens that user or, for type 4, hands the chosen uid and
 * nickname back as the activity result.
 */
package club.bradelix.dianjian.activity;

import app.model.User;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiClient;
import app.api.NavigationHelper;

import app.callbacks.ActionConsumer;
import app.callbacks.SearchTextWatcher;
import app.callbacks.SearchUserConsumer;

import app.listener.BaseClickListener;

import app.home.ConcernListFragment;
import app.home.FriendListFragment;

import app.net.ImageUtils;

import app.post.PagedAdapter;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.customview.CircularImageView;
import club.bradelix.dianjian.customview.SideSlipRecyclerView;
import club.bradelix.dianjian.customview.SuggestionEditText;

import java.util.ArrayList;

import pl.droidsonroids.gif.GifImageView;

public class SearchUserActivity extends BaseActivity {

    public static final int DEFAULT_SEARCH_TYPE = 0;

    public PagedAdapter<?> adapter;

    public int searchType;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_user);
        ImageUtils.makeStatusBarTransparent(this);
        // Keeps the keyboard closed at start, since it is opened on purpose below, and resizes the
        // layout when it shows so the list stays visible above it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        Intent intent = getIntent();
        // A missing extra gives 1, the friend-list mode.
        searchType = intent.getIntExtra("searchType", 1);

        CloseClickListener closeClickListener = new CloseClickListener();

        TextView cancelView = findViewById(R.id.search_cancel);
        cancelView.setOnClickListener(closeClickListener);

        SideSlipRecyclerView listView = findViewById(R.id.list_view);
        listView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        View headerView = findViewById(R.id.recycler_view_header);
        listView.setHeaderView(headerView);
        ImageView headerImageView = findViewById(R.id.header_image_view);
        GifImageView headerLoadingView = findViewById(R.id.header_loading_view);
        // The list takes the header's arrow and loading animation as fields, so they must be
        // assigned here before any pull gesture.
        listView.arrowView = headerImageView;
        listView.loadingGif = headerLoadingView;

        TextView searchSizeElement = findViewById(R.id.search_size);

        PagedAdapter<?> adapterToSet;
        String hintText2;
        if (searchType == 1) {
            adapterToSet = new FriendListFragment.FriendAdapter(this, listView, listView, 30, 15);
            hintText2 = "搜索好友, 输入昵称或者ID";
        } else if (searchType == 2) {
            adapterToSet = new ConcernListFragment.ConcernAdapter(3, this, listView, listView, 30, 15);
            hintText2 = "搜索关注的人, 输入昵称或者ID";
        } else {
            // Every type other than 1 and 2, type 4 included, uses the general search adapter; per
            // its constructor 30 is the page size and 15 the prefetch count, and the same list
            // serves as both pull view and recycler view.
            adapterToSet = new SearchUserAdapter(this, listView, listView, 30, 15);
            hintText2 = "查找昵称或者ID";
        }

        adapter = adapterToSet;
        listView.setAdapter(adapter);
        // Pull-down refresh is off; new results come only through the search box.
        listView.setSupportPullDownRefresh(false);

        SuggestionEditText hintSearchView = findViewById(R.id.search_input);
        hintSearchView.setOnSearch(new ActionConsumer(10, this));
        // Set on whichever adapter was chosen above, so the result-count label is updated in every
        // mode.
        adapterToSet.sizeListener = new SearchUserConsumer(this, hintSearchView, searchSizeElement, 0);
        hintSearchView.addTextChangedListener(new SearchTextWatcher(this, listView, searchSizeElement));
        hintSearchView.setHint(hintText2);
        // Focus and keyboard wait 100 ms so the input is laid out and attached before it asks for
        // the soft keyboard.
        hintSearchView.postDelayed(() -> {
            hintSearchView.requestFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) hintSearchView.getContext().
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(hintSearchView, 0);
        }, 100);

    }

    /**
     * Ends the search screen when the cancel label is clicked; clicks from any other view id are
     * ignored.
     */
    public final class CloseClickListener extends BaseClickListener {

        @Override
        public final void onViewClick(View v) {
            int viewId = v.getId();
            if (viewId == R.id.search_cancel) {
                finish();
            }
        }
    }

    /**
     * Lists users for the general search mode; the last entry of dataList stands for the footer,
     * not a user.
     */
    public final class SearchUserAdapter extends PagedAdapter<User> {
        public int itemViewType = 1;

        public SearchUserAdapter(BaseActivity activity, SideSlipRecyclerView pullRefreshView, SideSlipRecyclerView recyclerView, Integer pageSize, Integer prefetchNum) {
            super(3, activity, pullRefreshView, recyclerView, pageSize, prefetchNum);
        }

        @Override
        public final int getItemViewType(int position) {
            // The last position holds the footer
            if ((position == dataList.size() - 1)) {
                // View type 0 marks the footer and is matched by isFooterType; e.g. with 5
                // entries, position 4 is the footer and positions 0 to 3 are user rows.
                return 0;
            }
            return itemViewType;
        }

        @Override
        public final boolean isFooterType(int viewType) {
            return (viewType == 0);
        }

        @Override
        public final RecyclerView.ViewHolder createItemHolder(RecyclerView parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_user, parent, false);
            return new UserViewHolder((ViewGroup) view);
        }

        @Override
        public final void bindItem(RecyclerView.ViewHolder viewHolder, int position) {
            // The footer slot has no user to show, so it is left unbound.
            if (position == dataList.size() - 1) {
                return;
            }
            UserViewHolder userViewHolder = (UserViewHolder) viewHolder;
            User user = dataList.get(position);
            ImageUtils.loadAvatar(user.getAvatar(), activity, userViewHolder.avatarView);
            userViewHolder.nicknameView.setText(user.getNickname());
            userViewHolder.uidView.setText(String.valueOf(user.getUid()));
        }

        @Override
        public final int getItemCount() {
            // Counts the footer entry too, since it sits in dataList.
            return dataList.size();
        }

        @Override
        public final ArrayList<User> fetchPage(int position, boolean refresh) {
            // position is unused; the request depends only on the current keyword and on whether
            // this is a refresh.
            return ApiClient.searchUsers(keyword, refresh, 1);
        }

        public final class UserViewHolder extends RecyclerView.ViewHolder {

            public CircularImageView avatarView;

            public TextView nicknameView;

            public TextView uidView;

            public BaseClickListener itemClickListener = new BaseClickListener() {
                @Override
                public final void onViewClick(View v) {
                    int resId = v.getId();
                    // The position is read at click time, not at bind time, so it follows the row
                    // if items have moved since binding.
                    int position = UserViewHolder.this.getAdapterPosition();
                    PagedAdapter<User> adapter1 = getAdapter();
                    User user = adapter1.dataList.get(position);
                    SearchUserActivity searchActivity1 = getSearchActivity();
                    if (resId == R.id.user_item) {
                        // Type 4 picks a user and returns it to the caller
                        if (searchActivity1.searchType == 4) {
                            Intent intent = new Intent();
                            intent.putExtra("uid", user.getUid());
                            intent.putExtra("nickname", user.getNickname());
                            searchActivity1.setResult(RESULT_OK, intent);
                            searchActivity1.finish();
                        } else {
                            // Any other search type opens the clicked user through
                            // NavigationHelper, passing only the uid.
                            NavigationHelper.loadUser(user.getUid(), null, null, null);
                        }
                    }
                }
            };

            public UserViewHolder(ViewGroup view) {
                super(view);

                avatarView = view.findViewById(R.id.avatar_image);
                nicknameView = view.findViewById(R.id.nickname);
                uidView = view.findViewById(R.id.uid);
                // The whole row gets the listener, which acts only when the clicked view has the
                // user_item id, so the row layout's root must carry that id.
                view.setOnClickListener(itemClickListener);
            }

            final SearchUserAdapter getAdapter() {
                return SearchUserAdapter.this;
            }
        }

        /**
         * Lets the row listener reach the activity to read searchType and to set its result.
         */
        final SearchUserActivity getSearchActivity() {
            return SearchUserActivity.this;
        }
    }
}
