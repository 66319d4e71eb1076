/*
 * Runs a search screen that pairs a scrolling list of suggested content with a three-tab results
 * pager, a search input and a toolbar. onCreate builds the views, starts background loads through
 * SearchTaskRunnable on the list adapter, and wires the tabs, input and buttons to callbacks that
 * receive this activity. SearchAdapter keeps an ItemList of ListItem entries whose type code picks
 * a holder: 0 footer, 1 section title, 2 horizontal user strip, 3 topic row with a horizontal
 * cover strip. Loaded data reaches the list on the UI thread through runOnUiThread tasks, and each
 * inner strip keeps its own scroll offset across recycling. Hiding the results panel clears every
 * tab fragment.
 */
package club.bradelix.dianjian.activity;

import app.post.FragmentTabAdapter;
import app.api.ApiClient;
import app.api.NavigationHelper;
import app.callbacks.ClickHandler;
import app.callbacks.DispatchCallback;
import app.callbacks.MediaWorkerRunnable;
import app.callbacks.SearchListUpdateTask;
import app.callbacks.SearchResultConsumer;
import app.callbacks.SearchTask;
import app.callbacks.SearchTaskRunnable;
import app.callbacks.UserItemClickListener;
import app.home.ActivityListFragment;
import app.home.KeywordListFragment;
import app.home.TextListener;
import app.home.UserListFragment;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.load.model.GlideUrl;
import app.model.SquarePost;
import app.model.Topic;
import app.model.User;
import app.net.AppUtils;
import app.net.HttpRequest;
import app.net.ImageUtils;
import app.ui.RefreshView;
import app.ui.TabTextIndicator;
import app.listener.BaseClickListener;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.base.DYApplication;
import club.bradelix.dianjian.customview.CircularImageView;
import club.bradelix.dianjian.customview.InterceptableViewPager;
import club.bradelix.dianjian.customview.PullRefreshView;
import club.bradelix.dianjian.customview.SuggestionEditText;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import crash.report.UrlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class SearchActivity extends BaseActivity {

    /**
     * Holds the three tab pages in pager order (activity list, keyword list, user list);
     * setResultsVisible casts each one to TextListener.
     */
    public ArrayList tabFragments;
    public LinearLayout resultContainer;
    public ImageView clearButton;
    public SuggestionEditText searchInput;
    public RecyclerView resultList;
    public SearchAdapter searchAdapter;
    /**
     * Screen width in pixels, used to place the tab cursor under the first of three equal tabs.
     */
    public int screenWidth;
    /**
     * Saved layout states of topic-row cover strips, keyed by adapter position. It is static, so
     * entries are shared by every instance of this activity and stay until onViewRecycled replaces
     * or removes them.
     */
    public static final HashMap scrollStates = new HashMap<>();
    public int scrollPosition = 0;
    /**
     * Screen density factor that turns dp values into pixels throughout this class, e.g. 25 dp at
     * density 3 gives 75 px.
     */
    public float density;
    /**
     * Pixel edge of a topic row's icon card when the topic has no cover: 15 dp, e.g. 45 px at
     * density 3.
     */
    public int defaultIconSize;
    /**
     * Pixel edge of a topic row's card when the topic has a cover: 25 dp, e.g. 75 px at density 3.
     */
    public int coverSize;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        ImageUtils.makeStatusBarTransparent(this);
        getWindow().setSoftInputMode(18);
        // Density must be read before the two sizes below, which are computed from it.
        this.density = ImageUtils.getScreenDensity(this);
        this.screenWidth = ImageUtils.getScreenWidth(this);
        this.coverSize = (int) (25.0f * this.density);
        this.defaultIconSize = (int) (15.0f * this.density);
        // The pull-to-refresh view is passed to the adapter, which uses it as its footer and
        // refresh trigger.
        PullRefreshView refreshView = (PullRefreshView) this.findViewById(R.id.activity_search_main_list);
        this.resultList = (RecyclerView) findViewById(R.id.activity_search_result_list);
        this.resultList.setLayoutManager(new LinearLayoutManager(this.resultList.getContext(), RecyclerView.VERTICAL, false));
        this.searchAdapter = new SearchAdapter(refreshView);
        this.resultList.setAdapter(this.searchAdapter);
        final SearchAdapter adapter = this.searchAdapter;
        final SearchAdapter adapter2 = adapter;
        final int n = 0;
        // Starts two background jobs on the adapter, modes 0 and 1. Both are sent right after the
        // adapter is attached, so their results can be posted to a list that already exists.
        HttpRequest.runAsync(new SearchTaskRunnable(adapter2, n));
        final SearchAdapter adapter3 = adapter;
        final int n2 = 1;
        HttpRequest.runAsync(new SearchTaskRunnable(adapter3, n2));
        this.resultContainer = (LinearLayout) this.findViewById(R.id.activity_search_results_container);
        // Tab labels in pager order. The array index must match the fragment order added below, or
        // the indicator would highlight the wrong tab.
        final TextView[] array = {(TextView) this.findViewById(R.id.activity_search_results_tab_activity), (TextView) this.findViewById(R.id.activity_search_results_tab_title), (TextView) this.findViewById(R.id.activity_search_results_tab_user)};
        // The first label's current text size is passed to the indicator as both of its size
        // arguments.
        final float n3 = array[0].getTextSize();
        final int color3 = this.getResources().getColor(R.color.colorDefaultActionBar);
        final int color4 = this.getResources().getColor(R.color.defaultTextColor);
        final int n4 = 4;
        final int[] array2 = new int[n4];
        final int[] array3 = new int[n4];
        // Splits the two colors into alpha, red, green and blue parts, in that order, for
        // TabTextIndicator. n2 is 1 here, so it fills the red slot.
        array2[0] = Color.alpha(color3);
        array2[n2] = Color.red(color3);
        array2[2] = Color.green(color3);
        array2[3] = Color.blue(color3);
        array3[0] = Color.alpha(color4);
        array3[n2] = Color.red(color4);
        array3[2] = Color.green(color4);
        array3[3] = Color.blue(color4);
        final View viewById = this.findViewById(R.id.activity_search_results_tab_cursor);
        final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewById.getLayoutParams();
        // Centers the cursor under the first of three equal tabs: one sixth of the width, less
        // half the cursor width. For example, with a 1080 px screen and a 60 px cursor the margin
        // is 180 - 30 = 150 px.
        layoutParams.leftMargin = (int) (screenWidth / 6.0f - getResources().getDimension(R.dimen.widthTabCursor) / 2.0f);
        viewById.setLayoutParams(layoutParams);
        final InterceptableViewPager viewPager = (InterceptableViewPager) this.findViewById(R.id.activity_search_results_pager);
        (this.tabFragments = new ArrayList<>(3)).add(new ActivityListFragment());
        tabFragments.add(new KeywordListFragment(viewPager));
        tabFragments.add(new UserListFragment());
        viewPager.setAdapter(new FragmentTabAdapter(this.getSupportFragmentManager(), tabFragments));
        // With three pages, a limit of 2 keeps every tab fragment alive while another is shown, so
        // none is rebuilt when the user switches tabs.
        viewPager.setOffscreenPageLimit(2);
        // n (0) is the last argument. The cursor view is given to the indicator, which owns its
        // movement from here on.
        final TabTextIndicator tabIndicator = new TabTextIndicator(viewPager, array, n3, n3, array2, array3, viewById, n);
        // Page changes are reported to the activity through a SearchResultConsumer in mode 1; the
        // search action below uses the same class in mode 0.
        tabIndicator.pageListener = new SearchResultConsumer(this, n2);
        this.clearButton = (ImageView) findViewById(R.id.activity_search_result_clear_button);
        (this.searchInput = (SuggestionEditText) findViewById(R.id.activity_search_bar_input)).setOnSearch(new SearchResultConsumer(this, n));
        // One listener serves the clear, back and create buttons and tells them apart by view id.
        final ToolbarClickListener handler = new ToolbarClickListener();
        this.clearButton.setOnClickListener(handler);
        ((TextView) this.findViewById(R.id.activity_search_toolbar_back_button)).setOnClickListener(handler);
        ((ImageView) this.findViewById(R.id.activity_search_toolbar_create_button)).setOnClickListener(handler);
    }
    
    @Override
    public final void onActivityResult(final int n, final int n2, final Intent intent) {
        super.onActivityResult(n, n2, intent);
        if (n2 == -1) {
            this.resultList.postDelayed(new SearchTask(this, 0), 500L);
        }
    }
    
    @Override
    public final void finish() {
        // Hides the keyboard first so it does not stay on screen while the activity closes; the
        // back button reaches this through finish().
        ImageUtils.toggleKeyboard(this.searchInput, false);
        super.finish();
    }

    /**
     * Builds the suggestion list from ListItem entries. It also owns the footer refresh view and
     * two loading flags that stop overlapping loads of the same kind.
     */
    public final class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        public final SearchActivity activity = SearchActivity.this;
        /**
         * Stays null until a load fills it; getItemCount reports 0 until then, so RecyclerView
         * does not bind anything before that.
         */
        public ItemList items;
        /**
         * Set while refreshPosts runs. It is volatile because the load runs on a background thread
         * while the flag is also read elsewhere.
         */
        public volatile boolean loadingPosts;
        /**
         * One-shot flag: when true, the next bind of the user strip replaces the strip's user list
         * even though it already has one, then clears the flag.
         */
        public boolean needsReload;
        /**
         * Guards loadUsers against running twice at once, despite its name.
         */
        public volatile boolean loadingTopics;
        public final RefreshView footer;

        public SearchAdapter(PullRefreshView refreshView) {
            super();
            this.loadingPosts = false;
            this.loadingTopics = false;
            this.needsReload = false;
            this.footer = refreshView;
            // Pulling to refresh runs the adapter job in mode 2.
            refreshView.setSimpleOnRefreshListener(new SearchTaskRunnable(this, 2));
        }

        /**
         * Fetches a page of 30 topics with b as the request flag, then hands the list and its size
         * to the UI thread, which updates the list. Returns true when at least one topic came
         * back, so a caller can tell whether more data may exist; an empty page returns false.
         */
        public final boolean loadPosts(final boolean b) {
            final ArrayList fetchTopicList = ApiClient.fetchTopicList(30, b, null);
            final int size = fetchTopicList.size();
            SearchActivity.this.runOnUiThread(new SearchListUpdateTask(this, size, fetchTopicList, b));
            return size > 0;
        }


        /**
         * Skips the call if a refresh is already running. The finally block resets the flag even
         * when the fetch fails, so a failed refresh does not block later ones. The failure is
         * rethrown unchecked on the calling thread.
         */
        public final void refreshPosts() {
            if (this.loadingPosts) {
                return;
            }
            this.loadingPosts = true;
            try {
                this.loadPosts(true);
            }
            catch (Exception ex) {
                throw new RuntimeException(ex);
            }
            finally {
                this.loadingPosts = false;
            }
        }

        /**
         * Fetches up to 6 recommended users and posts them to the UI thread with their count. It
         * uses its own flag, so it can run alongside a post refresh.
         */
        public final void loadUsers() {
            if (this.loadingTopics) {
                return;
            }
            this.loadingTopics = true;
            try {
                final ArrayList<User> fetchUserRecommendations = ApiClient.fetchUserRecommendations(6);
                final int size = fetchUserRecommendations.size();
                SearchActivity.this.runOnUiThread(new MediaWorkerRunnable(this, size, fetchUserRecommendations));
            }
            catch (Exception ex) {
                throw new RuntimeException(ex);
            }
            finally {
                this.loadingTopics = false;
            }
        }
        
        @Override
        public final int getItemViewType(final int i) {
            // A null slot is treated as type 0, which onCreateViewHolder turns into a footer.
            if (this.items.get(i) == null) {
                return 0;
            }
            return this.items.get(i).type;
        }
        
        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int n) {
            // Type 0 and any unknown type both inflate the footer layout, so an unexpected type
            // code still gets a holder instead of failing.
            switch (n) {
                default: {
                    return new GifHolder(LayoutInflater.from(SearchActivity.this).inflate(R.layout.list_footer, viewGroup, false));
                }
                case 0: {
                    final GifHolder gifHolder = new GifHolder(LayoutInflater.from(SearchActivity.this).inflate(R.layout.list_footer, viewGroup, false));
                    return gifHolder;
                }
                case 2: {
                    final UserListHolder userListHolder = new UserListHolder(LayoutInflater.from(SearchActivity.this).inflate(R.layout.list_item_user_list, viewGroup, false));
                    return userListHolder;
                }
                case 3: {
                    final FeedRowHolder feedRowHolder = new FeedRowHolder(LayoutInflater.from(SearchActivity.this).inflate(R.layout.list_item_feed_row, viewGroup, false));
                    return feedRowHolder;
                }
                case 1: {
                    final TitleViewHolder titleViewHolder = new TitleViewHolder(LayoutInflater.from(SearchActivity.this).inflate(R.layout.list_item_title, viewGroup, false));
                    return titleViewHolder;
                }
            }
        }
        
        @Override
        public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int n) {

            // Null slots bind nothing, but they still take part in the load-more check below only
            // through the early return, so they never trigger it.
            final ListItem item = this.items.get(n);
            if (item == null) {
                return;
            }
            switch (item.type) {
                case 3: {
                    FeedRowHolder feedRowHolder = (FeedRowHolder)holder;
                    Topic topic = (Topic)item.data;
                    // Restores the cover strip's saved scroll state for this position. Without the
                    // reset to 0 below, a reused holder would keep the offset of whatever row it
                    // showed before.
                    Parcelable state = (Parcelable)scrollStates.get(n);
                    if (state != null) {
                        feedRowHolder.imageList.getLayoutManager().onRestoreInstanceState(state);
                    } else {
                        feedRowHolder.imageList.scrollToPosition(0);
                    }
                    feedRowHolder.titleText.setText(topic.name);
                    feedRowHolder.countText.setText(AppUtils.formatCountWithUnit(topic.postCount) + "条动态");
                    // The card changes size depending on whether a cover exists. The layout params
                    // are written only when the width differs, to avoid extra layout passes on
                    // every bind.
                    ViewGroup.LayoutParams layoutParams = feedRowHolder.card.getLayoutParams();
                    if (!AppUtils.isEmpty(topic.cover)) {
                        if (layoutParams.width != SearchActivity.this.coverSize) {
                            layoutParams.height = SearchActivity.this.coverSize;
                            layoutParams.width = SearchActivity.this.coverSize;
                            feedRowHolder.card.setLayoutParams(layoutParams);
                        }
                        ImageUtils.loadThumbnail(topic.cover, feedRowHolder.avatarImage.getContext(), feedRowHolder.avatarImage);
                    } else {
                        if (layoutParams.width != SearchActivity.this.defaultIconSize) {
                            layoutParams.height = SearchActivity.this.defaultIconSize;
                            layoutParams.width = SearchActivity.this.defaultIconSize;
                            feedRowHolder.card.setLayoutParams(layoutParams);
                        }
                        ImageUtils.loadDrawable(SearchActivity.this.getResources().getDrawable(R.drawable.ico_feed_row_icon), feedRowHolder.avatarImage);
                    }
                    // The image area is shown only when the topic has attached posts and is
                    // removed from layout (GONE) otherwise. Visibility is changed only when it
                    // actually differs.
                    List<SquarePost> imageList = topic.attachedPosts;
                    if (imageList != null && !imageList.isEmpty()) {
                        if (feedRowHolder.imagesContainer.getVisibility() != View.VISIBLE) {
                            feedRowHolder.imagesContainer.setVisibility(View.VISIBLE);
                        }
                        // Covers are swapped only when the holder gets a different attached post
                        // list. Rebinding the same topic keeps the current inner list and its
                        // scroll position.
                        if (feedRowHolder.imageAdapter.covers != topic.attachedPosts) {
                            FeedRowHolder.CoverImageAdapter coverAdapter = feedRowHolder.imageAdapter;
                            coverAdapter.covers = topic.attachedPosts;
                            coverAdapter.notifyDataSetChanged();
                        }
                    } else if (feedRowHolder.imagesContainer.getVisibility() == View.VISIBLE) {
                        feedRowHolder.imagesContainer.setVisibility(View.GONE);
                    }
                    // Remembers the title last bound to this holder.
                    feedRowHolder.lastTitle = topic.name;
                    break;
                }
                case 2: {
                    final UserListHolder userListHolder = (UserListHolder)holder;
                    // Restores the user strip's own saved offset, kept on the holder by
                    // onViewRecycled.
                    if (userListHolder.scrollState != null) {
                        userListHolder.userList.getLayoutManager().onRestoreInstanceState(userListHolder.scrollState);
                    }
                    UserListHolder.UserCardAdapter userAdapter = userListHolder.userAdapter;
                    // The user strip keeps its first list. A caller must set needsReload before
                    // notifying the adapter if new users should appear, because otherwise this
                    // bind leaves the strip unchanged.
                    if (userAdapter.users == null || this.needsReload) {
                        this.needsReload = false;
                        userAdapter.users = (List<User>)item.data;
                        userAdapter.notifyDataSetChanged();
                        break;
                    }
                    break;
                }
                case 1: {
                    final TitleViewHolder titleViewHolder = (TitleViewHolder)holder;
                    final TitleItem titleItem = (TitleItem)item.data;
                    titleViewHolder.titleText.setText(titleItem.name);
                    titleViewHolder.subtitleText.setText(titleItem.moreText);
                    // When there is no "more" link, the view is made INVISIBLE rather than GONE,
                    // so the title row keeps the same height either way.
                    if (titleItem.showMore) {
                        if (titleViewHolder.moreLayout.getVisibility() != View.VISIBLE) {
                            titleViewHolder.moreLayout.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    if (titleViewHolder.moreLayout.getVisibility() == View.VISIBLE) {
                        titleViewHolder.moreLayout.setVisibility(View.INVISIBLE);
                        break;
                    }
                    break;
                }
            }
            // Runs only when binding the item before the last, and only if the list has at least
            // two items. For example, with 10 items this fires while binding position 8. It then
            // checks that the last attached child reaches the padded bottom edge before starting
            // the mode-3 load.
            if (this.items.size() > 1 && n == this.items.size() - 2) {
                // Near the end of the list: load more once the last child reaches the bottom
                final int childCount = SearchActivity.this.resultList.getChildCount();
                final View childAt = SearchActivity.this.resultList.getChildAt(childCount - 1);
                if (childAt != null && childAt.getBottom() >= SearchActivity.this.resultList.getHeight() - SearchActivity.this.resultList.getPaddingBottom()) {
                    HttpRequest.runAsync(new SearchTaskRunnable(this, 3));
                }
            }

        }
        
        @Override
        public final void onViewRecycled(final RecyclerView.ViewHolder holder) {
            // Saves each inner strip's scroll state as its holder leaves the screen, so
            // onBindViewHolder can put it back later.
            final int itemViewType = holder.getItemViewType();
            if (itemViewType == 3) {
                final FeedRowHolder feedRowHolder = (FeedRowHolder)holder;
                final int d = holder.getAdapterPosition();
                // A topic row scrolled away from the start saves its layout state under its
                // adapter position. A row at offset 0 has its entry removed, so the next bind at
                // that position scrolls to 0 instead of restoring an older state.
                if (feedRowHolder.imageList.computeHorizontalScrollOffset() != 0) {
                    scrollStates.put(d, feedRowHolder.imageList.getLayoutManager().onSaveInstanceState());
                }
                else {
                    scrollStates.remove(d);
                }
            }
            else if (itemViewType == 2) {
                final UserListHolder userListHolder = (UserListHolder)holder;
                // The user strip keeps its saved state on the holder itself, not in the static
                // map. It is cleared when the strip is back at its start.
                if (userListHolder.userList.computeHorizontalScrollOffset() > 0) {
                    userListHolder.scrollState = userListHolder.userList.getLayoutManager().onSaveInstanceState();
                }
                else {
                    userListHolder.scrollState = null;
                }
            }
        }

        @Override
        public final int getItemCount() {
            return (this.items == null) ? 0 : this.items.size();
        }
        
        /**
         * Holds one horizontal strip of user cards. Its adapter is created once here and only
         * receives new data when onBindViewHolder replaces the users list.
         */
        public final class UserListHolder extends RecyclerView.ViewHolder
        {
            public RecyclerView userList;
            public Parcelable scrollState;
            public UserCardAdapter userAdapter;
            public final SearchAdapter adapter = SearchAdapter.this, searchAdapter = SearchAdapter.this;
            
            public UserListHolder(final View view) {
                super(view);
                this.userList = (RecyclerView)view.findViewById(R.id.list_item_user_list);
                this.userList.setLayoutManager(new LinearLayoutManager(this.userList.getContext(), RecyclerView.HORIZONTAL, false));
                this.userList.setAdapter(this.userAdapter = new UserCardAdapter());
            }
            
            /**
             * One user card. The whole card and its follow icon each get a UserItemClickListener,
             * with modes 0 and 1, that receives this holder.
             */
            public final class UserCardHolder extends RecyclerView.ViewHolder
            {
                public final UserListHolder listHolder = UserListHolder.this;
                public CardView card;
                public ImageView followIcon;
                public TextView nicknameText;
                public CircularImageView avatar;
                public LinearLayout genderBadge;
                public ImageView genderIcon;
                public ImageView photo1;
                public ImageView photo2;
                public View spacer;
                public TextView ageText;
                
                public UserCardHolder(final View view) {
                    super(view);
                    this.card = (CardView)view;
                    this.avatar = (CircularImageView)view.findViewById(R.id.card_item_user_card_avatar);
                    this.nicknameText = (TextView)view.findViewById(R.id.card_item_user_card_nickname);
                    this.followIcon = (ImageView)view.findViewById(R.id.card_item_user_card_follow_icon);
                    this.avatar = (CircularImageView)view.findViewById(R.id.card_item_user_card_avatar);
                    this.genderBadge = (LinearLayout)view.findViewById(R.id.card_item_user_card_gender_badge);
                    this.genderIcon = (ImageView)view.findViewById(R.id.card_item_user_card_gender_icon);
                    this.ageText = (TextView)view.findViewById(R.id.card_item_user_card_age);
                    this.photo1 = (ImageView)view.findViewById(R.id.card_item_user_card_feed_1);
                    this.photo2 = (ImageView)view.findViewById(R.id.card_item_user_card_feed_2);
                    this.spacer = view.findViewById(R.id.card_item_user_card_spacer);
                    view.setOnClickListener(new UserItemClickListener(this, 0));
                    this.followIcon.setOnClickListener(new UserItemClickListener(this, 1));
                }
            }
            
            /**
             * Feeds user cards to the horizontal strip from users, which the outer bind sets.
             */
            public final class UserCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
            {
                public List<User> users;
                
                @Override
                public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int n) {
                    return new UserCardHolder(LayoutInflater.from(UserListHolder.this.getSearchAdapter().getSearchActivity()).inflate(R.layout.card_item_user_card, viewGroup, false));
                }
                
                @Override
                public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int n) {
                    final UserCardHolder value = (UserCardHolder)holder;
                    final User user = this.users.get(n);
                    // Only the last card gets a 10 dp right margin, e.g. 30 px at density 3. It is
                    // written only while the margin is still 0.
                    if (n == this.users.size() - 1) {
                        final ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)value.card.getLayoutParams();
                        if (marginLayoutParams.rightMargin == 0) {
                            marginLayoutParams.rightMargin = (int)(10.0f * SearchActivity.this.density);
                            value.card.setLayoutParams(marginLayoutParams);
                        }
                    }
                    value.nicknameText.setText(user.getNickname());
                    ImageUtils.loadAvatar(user.getAvatar(), value.avatar.getContext(), value.avatar);
                    // The follow icon shows only for users other than the signed-in one whom the
                    // signed-in user does not already follow. Otherwise it is made INVISIBLE,
                    // keeping its space.
                    if (DYApplication.userInfo.getUid() != user.getUid() && !user.isConcerned()) {
                        if (value.followIcon.getVisibility() != View.VISIBLE) {
                            value.followIcon.setVisibility(View.VISIBLE);
                        }
                    } else if (value.followIcon.getVisibility() == View.VISIBLE) {
                        value.followIcon.setVisibility(View.INVISIBLE);
                    }
                    // Shows the age in whole years, computed from the birthday.
                    value.ageText.setText(String.valueOf(AppUtils.getAgeYears(user.getBirthday())));
                    // Gender code 1 selects the first badge palette and the male icon. Every other
                    // value, including unknown ones, gets the second palette and the female icon.
                    if (user.getGender() == 1) {
                        AppCompatActivity activity = UserListHolder.this.getSearchAdapter().getSearchActivity();
                        GradientDrawable drawable = new GradientDrawable();
                        // Rounds the badge corners to 3 dp using the activity's display density.
                        drawable.setCornerRadius(activity.getResources().getDisplayMetrics().density * 3.0F);
                        drawable.setColor(Color.parseColor("#335892DC"));
                        value.genderBadge.setBackground(drawable);
                        value.ageText.setTextColor(Color.parseColor("#5892DC"));
                        value.genderIcon.setImageDrawable(UserListHolder.this.getSearchAdapter().getSearchActivity().getResources().getDrawable(R.drawable.ico_male));
                    }
                    else {
                        AppCompatActivity activity = UserListHolder.this.getSearchAdapter().getSearchActivity();
                        GradientDrawable drawable = new GradientDrawable();
                        drawable.setCornerRadius(activity.getResources().getDisplayMetrics().density * 3.0F);
                        drawable.setColor(Color.parseColor("#33EC435E"));
                        value.genderBadge.setBackground(drawable);
                        value.ageText.setTextColor(Color.parseColor("#EC435E"));
                        value.genderIcon.setImageDrawable(UserListHolder.this.getSearchAdapter().getSearchActivity().getResources().getDrawable(R.drawable.ico_female));
                    }
                    // The first image entry is read without a check for its presence. The second
                    // is optional, and its absence hides the second photo.
                    final JSONArray latestPostImages = user.getLatestPostImages();
                    final String string = latestPostImages.optJSONObject(0).optString("cover");
                    final JSONObject optJSONObject = latestPostImages.optJSONObject(1);
                    String optString = null;
                    if (optJSONObject != null) {
                        optString = optJSONObject.optString("cover");
                    }
                    ImageUtils.loadUgcImage(UrlUtils.resolveUrl(string), value.photo1.getContext(), value.photo1, null);
                    // photo2 and the spacer are shown or hidden together, so the gap never appears
                    // without a second photo.
                    if (optString != null) {
                        if (value.photo2.getVisibility() != View.VISIBLE) {
                            value.photo2.setVisibility(View.VISIBLE);
                            value.spacer.setVisibility(View.VISIBLE);
                        }
                        ImageUtils.loadUgcImage(UrlUtils.resolveUrl(optString), value.photo2.getContext(), value.photo2, null);
                    }
                    else if (value.photo2.getVisibility() == View.VISIBLE) {
                        value.photo2.setVisibility(View.GONE);
                        value.spacer.setVisibility(View.GONE);
                    }
                }
                
                @Override
                public final int getItemCount() {
                    return this.users.size();
                }
            }
            
            final SearchAdapter getSearchAdapter() {
                return SearchAdapter.this;
            }
        }
        
        /**
         * Holds one topic row: a clickable header, an icon card, a post count and a horizontal
         * strip of cover images with its own adapter.
         */
        public final class FeedRowHolder extends RecyclerView.ViewHolder
        {
            public RelativeLayout headerLayout;
            public CardView card;
            public ImageView avatarImage;
            public TextView titleText;
            public FrameLayout imagesContainer;
            public RecyclerView imageList;
            public CoverImageAdapter imageAdapter;
            public TextView countText;
            public String lastTitle;
            
            public FeedRowHolder(final View view) {
                super(view);
                this.headerLayout = (RelativeLayout)view.findViewById(R.id.list_item_feed_row_header);
                this.card = (CardView)view.findViewById(R.id.list_item_feed_row_card);
                this.avatarImage = (ImageView)view.findViewById(R.id.list_item_feed_row_avatar);
                this.titleText = (TextView)view.findViewById(R.id.list_item_feed_row_title);
                this.imagesContainer = (FrameLayout)view.findViewById(R.id.list_item_feed_row_content);
                this.imageList = (RecyclerView)view.findViewById(R.id.list_item_feed_row_images);
                this.imageList.getContext();

                this.imageList.setLayoutManager(new LinearLayoutManager(this.imageList.getContext(), RecyclerView.HORIZONTAL, false));
                // Each row owns one CoverImageAdapter for its whole life. onBindViewHolder only
                // swaps the covers list inside it.
                this.imageList.setAdapter(this.imageAdapter = new CoverImageAdapter());
                final LinearLayout countLayout = (LinearLayout)view.findViewById(R.id.list_item_feed_row_count_layout);
                this.countText = (TextView)view.findViewById(R.id.list_item_feed_row_count);
                final FeedClickListener clickListener = new FeedClickListener();
                // Only the header is clickable; the count layout found above gets no listener.
                this.headerLayout.setOnClickListener(clickListener);
            }
            
            final SearchAdapter getSearchAdapter() {
                return SearchAdapter.this;
            }
            
            /**
             * Shows a topic's attached posts as cover images whose width follows each image's
             * aspect ratio.
             */
            public final class CoverImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
            {
                public List<SquarePost> covers;
                
                @Override
                public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int n) {
                    final CoverImageHolder coverImageHolder = (CoverImageHolder)holder;
                    final String cover = this.covers.get(n).getCover();
                    // Tags the view with the cover it is meant to show. The async callback
                    // compares against this tag, so a recycled holder does not receive an image
                    // for a cover it no longer shows.
                    coverImageHolder.coverImage.setTag(cover);
                    RequestBuilder m = Glide.with(coverImageHolder.coverImage.getContext()).asFile();


                    String url = "https://ugc.cdn.example/" + cover;

                    // Loads the image as a downloaded file rather than a decoded image, so its
                    // real size can be measured before a bitmap is built.
                    m.load(new GlideUrl(UrlUtils.resolveUrl(url), new DispatchCallback(9)));
                    RequestListener<File> adapter = new RequestListener<File>() {
                        @Override
                        public final boolean onResourceReady(File object, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                            File file = (File) object;
                            Pair<Integer, Integer> size = ImageUtils.getImageSize(Uri.fromFile(file));
                            // Sets the box height to 90 dp and scales the width by the image's
                            // aspect ratio, clamped to between 0.8 and 1.5 times the height. At
                            // density 2, maxSize is 180: a 400x300 image gives 240; a 1000x200
                            // image gives 900, capped at 270; a 100x400 image gives 45, raised to
                            // 144.
                            int maxSize = (int) (SearchActivity.this.density * 90.0f);
                            int width = Math.max((int) (maxSize * 0.8), Math.min((int) ((maxSize * 1.0f / size.second) * size.first), (int) (maxSize * 1.5)));

                            // Applies the width and bitmap only if the tag still matches. The
                            // bitmap is decoded from the file at the computed width.
                            if (cover.equals(coverImageHolder.coverImage.getTag())) {
                                ViewGroup.LayoutParams params = coverImageHolder.coverFrame.getLayoutParams();
                                params.width = width;
                                coverImageHolder.coverFrame.setLayoutParams(params);
                                Bitmap bitmap = ImageUtils.decodeSampledBitmap(SearchActivity.this.getResources(), Uri.fromFile(file), width);
                                coverImageHolder.coverImage.setImageBitmap(bitmap);
                            }
                            // Returning false lets Glide finish its normal handling; the image is
                            // set by this listener, not by a Glide target.
                            return false;
                        }

                        @Override
                        public final boolean onLoadFailed(GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                            return false;
                        }
                    };
                    m.listener(adapter);
                    // Preload starts the download without a target, so the listener above is the
                    // only place the result is used.
                    m.preload();



                    // The last cover gets no right margin and every other one gets 2 dp. Params
                    // are written only when the margin must change, since recycled holders can
                    // arrive with either value.
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)coverImageHolder.coverFrame.getLayoutParams();
                    if (n == this.covers.size() - 1) {
                        if (marginLayoutParams.rightMargin > 0) {
                            marginLayoutParams.rightMargin = 0;
                            coverImageHolder.coverFrame.setLayoutParams(marginLayoutParams);
                        }
                    }
                    else if (marginLayoutParams.rightMargin == 0) {
                        marginLayoutParams.rightMargin = (int)(SearchActivity.this.density * 2.0f);
                        coverImageHolder.coverFrame.setLayoutParams(marginLayoutParams);
                    }
                }
                
                @Override
                public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int n) {
                    return new CoverImageHolder(LayoutInflater.from(SearchActivity.this).inflate(R.layout.list_item_cover_image, viewGroup, false));
                }
                
                @Override
                public final int getItemCount() {
                    // A row that never received covers reports zero items.
                    return (this.covers == null) ? 0 : this.covers.size();
                }
                
                public final class CoverImageHolder extends RecyclerView.ViewHolder
                {
                    public final CoverImageAdapter coverImageAdapter = CoverImageAdapter.this;
                    public FrameLayout coverFrame;
                    public ImageView coverImage;
                    
                    public CoverImageHolder(final View view) {
                        super(view);
                        this.coverFrame = (FrameLayout)view.findViewById(R.id.list_item_cover_image_wrapper);
                        (this.coverImage = (ImageView)view.findViewById(R.id.list_item_cover_image)).setOnClickListener(new ClickHandler(9, this));
                    }
                }
            }
            
            /**
             * Opens the topic whose row was tapped. It reads the name through the holder's current
             * adapter position, so the click follows the item even after the list has moved.
             */
            public final class FeedClickListener extends BaseClickListener
            {
                @Override
                public final void onViewClick(final View view) {
                    if (view.getId() == R.id.list_item_feed_row_header) {
                        NavigationHelper.openTopic(((Topic) getSearchAdapter().items.get(FeedRowHolder.this.getAdapterPosition()).data).name);
                    }
                }
            }
        }
        
        public final class TitleViewHolder extends RecyclerView.ViewHolder
        {
            public final SearchAdapter adapter = SearchAdapter.this;
            public TextView titleText;
            public LinearLayout moreLayout;
            public TextView subtitleText;
            
            public TitleViewHolder(final View view) {
                super(view);
                this.titleText = (TextView)view.findViewById(R.id.list_item_title_name);
                this.moreLayout = (LinearLayout)view.findViewById(R.id.list_item_title_more_layout);
                this.subtitleText = (TextView)view.findViewById(R.id.list_item_title_more_text);
                // The "more" link is handled by a ClickHandler created with mode 8 and this
                // holder.
                this.moreLayout.setOnClickListener(new ClickHandler(8, this));
            }
        }
        
        /**
         * One list entry. type picks the holder, and data must match it: a Topic for 3, a List of
         * User for 2, a TitleItem for 1. A mismatch fails at the cast in onBindViewHolder.
         */
        public static final class ListItem
        {
            public int type;
            public Object data;
            
            public ListItem(final int type, final Object data) {
                this.type = type;
                this.data = data;
            }
            
            @Override
            public final String toString() {
                final StringBuilder builder = new StringBuilder("Item{type=");
                builder.append(this.type);
                builder.append(", data=");
                builder.append(this.data);
                builder.append('}');
                return builder.toString();
            }
        }
        
        public static final class TitleItem
        {
            public int type;
            public String name;
            public String moreText;
            public boolean showMore;
            
            public TitleItem() {
                // The no-argument form makes a type-1 title with a fixed name and the default link
                // text.
                this(1, "擦肩而过", null);
            }
            
            public TitleItem(final int type, final String name, final String moreText) {
                // The default link text is kept when moreText is null. Both constructors leave
                // showMore true, so the link is shown unless a caller clears the flag later.
                this.moreText = "更多";
                this.type = type;
                this.name = name;
                if (moreText != null) {
                    this.moreText = moreText;
                }
                this.showMore = true;
            }
            
            @Override
            public final String toString() {
                final StringBuilder builder = new StringBuilder("ItemDataTitle{type=");
                builder.append(this.type);
                builder.append(", name='");
                builder.append(this.name);
                builder.append('\'');
                builder.append('}');
                return builder.toString();
            }
        }
        
        /**
         * Footer holder. Creating it registers its view as the refresh view's bottom view and
         * binds the GIF to a mode-3 job, the same mode as the load-more check in onBindViewHolder.
         */
        public final class GifHolder extends RecyclerView.ViewHolder
        {
            public GifImageView gifImage;
            
            public GifHolder(final View view) {
                super(view);
                this.gifImage = (GifImageView)view.findViewById(R.id.list_footer_view);
                SearchAdapter.this.footer.setBottomView(view);
                SearchAdapter.this.footer.bindGifView(this.gifImage, new app.callbacks.SearchTaskRunnable(SearchAdapter.this, 3));
            }
        }
        
        /**
         * ArrayList of list entries that makes the protected removeRange public, so code outside
         * the class can drop a span of entries in one call.
         */
        public final class ItemList extends ArrayList<ListItem>
        {
            public ItemList(final int n) {
                super(n);
            }
            
            @Override
            public void removeRange(final int n, final int n2) {
                super.removeRange(n, n2);
            }
        }

        final SearchActivity getSearchActivity() {
            return SearchActivity.this;
        }
    }

    public final class ToolbarClickListener extends BaseClickListener
    {
        @Override
        public final void onViewClick(final View view) {
            // The create button opens CreateTopicActivity for a result with request code 0.
            // onActivityResult reacts only to the result code.
            switch (view.getId()) {
                case R.id.activity_search_toolbar_back_button: {
                    SearchActivity.this.finish();
                    break;
                }
                case R.id.activity_search_toolbar_create_button: {
                    final Intent intent = new Intent(SearchActivity.this, CreateTopicActivity.class);
                    intent.putExtra("action", 2);
                    intent.putExtra("canEditName", true);
                    SearchActivity.this.startActivityForResult(intent, 0);
                    break;
                }
                case R.id.activity_search_result_clear_button: {
                    // Clearing empties and unfocuses the input, hides the results panel (which
                    // clears each tab), hides the clear button and closes the keyboard.
                    searchInput.setText("");
                    searchInput.clearFocus();
                    setResultsVisible(false);
                    if (clearButton.getVisibility() == View.VISIBLE) {
                        clearButton.setVisibility(View.INVISIBLE);
                    }
                    ImageUtils.toggleKeyboard(SearchActivity.this.searchInput, false);
                    break;
                }
            }
        }
    }


    /**
     * Changes visibility only when it would actually change. Hiding uses INVISIBLE and also calls
     * clear() on every tab fragment, which therefore must each implement TextListener. Showing
     * leaves the fragments as they are.
     */
    public final void setResultsVisible(boolean visible) {
        if (visible && resultContainer.getVisibility() != View.VISIBLE) {
            resultContainer.setVisibility(View.VISIBLE);
        } else if (!visible && resultContainer.getVisibility() == View.VISIBLE) {
            resultContainer.setVisibility(View.INVISIBLE);
            for (Fragment fragment : (ArrayList<Fragment>) tabFragments) {
                ((TextListener) fragment).clear();
            }
        }
    }
}
