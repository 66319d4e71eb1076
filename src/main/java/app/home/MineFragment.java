package app.home;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;

import app.api.ApiClient;
import app.api.NavigationHelper;
import app.callbacks.AnimationEndTask;
import app.callbacks.AnimatorUpdateDispatcher;
import app.callbacks.AnimatorUpdateHandler;
import app.callbacks.DispatchCallback;
import app.callbacks.ItemMenuAction;
import app.im.sync.ActionStatsHandler;
import app.listener.BaseClickListener;
import app.model.SquarePost;
import app.model.User;
import app.net.AppUtils;
import app.net.HttpRequest;
import app.net.ImageUtils;
import app.post.SelfPostAdapter;
import app.post.ToggleTask;
import club.bradelix.dianjian.R;
import club.bradelix.dianjian.activity.BaseActivity;
import club.bradelix.dianjian.activity.ContactsActivity;
import club.bradelix.dianjian.activity.PostNoticeListActivity;
import club.bradelix.dianjian.activity.SettingsActivity;
import club.bradelix.dianjian.base.DYApplication;
import club.bradelix.dianjian.customview.RoundTextView;
import club.bradelix.dianjian.customview.StickyNavLayout;
import crash.report.UrlUtils;
import inputcontent.CallbackDispatcher;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * 我的: the signed-in user's card above their own posts. The header is pulled down to refresh the
 * posts and the list pulled up to load older ones; the notice icon carries the unread notice count.
 */
public class MineFragment extends VisibilityAwareFragment {
    public BaseActivity activity;
    public Context context;
    public float density;
    public User user;

    public StickyNavLayout stickyNavLayout;
    public FrameLayout headerFrame;
    /**
     * The user card: pulling the header down moves it down by its top margin.
     */
    public CardView pullContainer;
    public CardView pullCard;
    public ImageView pullArrow;
    public ImageView bgImage;
    public ImageView avatarView;
    public TextView nicknameView;
    public TextView uidView;
    public TextView sloganView;
    public LinearLayout genderLayout;
    public ImageView genderIcon;
    public TextView ageView;
    public TextView concernCountView;
    public TextView fanCountView;
    public TextView friendCountView;
    public TextView likeCountView;

    public View hiddenTitle;
    public ImageView moreImage;
    public ImageView settingsImage;
    public TextView titleNickname;
    public CardView countCard;
    public TextView countView;
    /**
     * The unread badge of the mine tab, set by the tab that holds this fragment.
     */
    public RoundTextView badgeRoundText;

    public RecyclerView contentRecyclerView;
    public SelfPostAdapter contentAdapter;
    public View bottomView;
    /**
     * A post just published (LayoutListenerTask), waiting to be put at the top of the list.
     */
    public SquarePost pendingPost;
    public boolean scrollToTop = false;
    /**
     * Set while the user info is being fetched, so a second fetch is not started meanwhile.
     */
    public volatile boolean loadingStarted = false;

    public LocalBroadcastManager broadcastManager;
    public BroadcastReceiver profileReceiver, imReceiver;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (BaseActivity) getActivity();
        context = activity;
        density = ImageUtils.getScreenDensity(activity);
        user = DYApplication.userInfo;
        View view = inflater.inflate(R.layout.fragment_mine, container, false);
        ClickHandler clickHandler = new ClickHandler();

        stickyNavLayout = view.findViewById(R.id.fgm_min_sticky_nav_layout);
        headerFrame = view.findViewById(R.id.fgm_mine_top_fl);
        bgImage = view.findViewById(R.id.fgm_mine_top_bg_iv);
        pullContainer = view.findViewById(R.id.fgm_mine_top_cv);
        pullCard = view.findViewById(R.id.fgm_mine_refresh_cv);
        pullArrow = view.findViewById(R.id.fgm_mine_refresh_icon_iv);
        avatarView = view.findViewById(R.id.fgm_mine_avatar_civ);
        nicknameView = view.findViewById(R.id.fgm_mine_nickname_tv);
        uidView = view.findViewById(R.id.fgm_mine_uid_tv);
        sloganView = view.findViewById(R.id.fgm_mine_slogan_tv);
        genderLayout = view.findViewById(R.id.fgm_mine_gender_age_ll);
        genderIcon = view.findViewById(R.id.fgm_mine_gender_icon_iv);
        ageView = view.findViewById(R.id.fgm_mine_age_tv);
        concernCountView = view.findViewById(R.id.fgm_mine_concern_count_tv);
        fanCountView = view.findViewById(R.id.fgm_mine_fan_count_tv);
        friendCountView = view.findViewById(R.id.fgm_mine_friend_count_tv);
        likeCountView = view.findViewById(R.id.fgm_mine_liked_count_tv);
        hiddenTitle = view.findViewById(R.id.fgm_mine_hidden_title_fl);
        moreImage = view.findViewById(R.id.fgm_mine_hidden_title_bg_iv);
        settingsImage = view.findViewById(R.id.fgm_mine_hidden_tb_avatar_iv);
        titleNickname = view.findViewById(R.id.fgm_mine_hidden_title_bar_nickname_tv);
        countCard = view.findViewById(R.id.fgm_mine_msg_count_cv);
        countView = view.findViewById(R.id.fgm_mine_msg_count_tv);

        uidView.setText("ID:" + user.getUid());
        nicknameView.setText(user.getNickname());
        titleNickname.setText(user.getNickname());
        sloganView.setText(user.getSlogan());
        ageView.setText(String.valueOf(AppUtils.getAgeYears(user.getBirthday())));
        refreshGender();
        loadAvatar();

        avatarView.setOnClickListener(clickHandler);
        view.findViewById(R.id.fgm_mine_settings_rl).setOnClickListener(clickHandler);
        view.findViewById(R.id.fgm_mine_hidden_settings_rl).setOnClickListener(clickHandler);
        view.findViewById(R.id.fgm_mine_msg_list_iv).setOnClickListener(clickHandler);
        view.findViewById(R.id.fgm_mine_concern_count_ll).setOnClickListener(clickHandler);
        view.findViewById(R.id.fgm_mine_fan_count_ll).setOnClickListener(clickHandler);
        view.findViewById(R.id.fgm_mine_friend_count_ll).setOnClickListener(clickHandler);

        contentRecyclerView = view.findViewById(R.id.fgm_mine_post_rcy);
        contentRecyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        contentAdapter = new SelfPostAdapter(this, contentRecyclerView, user);
        contentAdapter.adapter.initToolbar((ViewGroup) view);
        // The footer reports itself through kind 0, which installs the pull-up loader on it.
        contentAdapter.viewBoundListener = new ResultConsumer(this, 0);
        contentAdapter.loadMoreListener = new ResultConsumer(this, 1);
        contentRecyclerView.setAdapter(contentAdapter);
        // Sizes are read from the laid-out views: again whenever the layout's height changes, as
        // the tab is first laid out hidden, with no height.
        stickyNavLayout.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (bottom - top != oldBottom - oldTop) stickyNavLayout.post(this::setupHeader);
        });
        stickyNavLayout.setPullDownRefreshingController(new CardPullCallback());
        stickyNavLayout.getViewTreeObserver().addOnScrollChangedListener(new TitleBarFader());
        HttpRequest.runAsync(new ToggleTask(contentAdapter, 1));

        broadcastManager = LocalBroadcastManager.getInstance(activity);
        profileReceiver = new ProfileUpdateReceiver();
        broadcastManager.registerReceiver(profileReceiver, new IntentFilter("club.bradelix.dianjian.broadcast_local_update_user_info"));
        imReceiver = new ImReceiver();
        broadcastManager.registerReceiver(imReceiver, new IntentFilter("club.bradelix.dianjian.broadcast_local_im"));
        return view;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        broadcastManager.unregisterReceiver(profileReceiver);
        broadcastManager.unregisterReceiver(imReceiver);
    }

    @Override
    public final void onBecameVisible() {
        if (scrollToTop) {
            scrollToTop = false;
            contentRecyclerView.scrollToPosition(0);
            stickyNavLayout.scrollTo(0, 0);
        }
        // The counts are fetched every time the tab shows.
        if (!loadingStarted) {
            loadingStarted = true;
            ApiClient.fetchUserInfo(user.getUid(), new CallbackDispatcher(25, this), new ScrollTask(this, 1));
        }
    }

    @Override
    public final void onBecameHidden() {
        if (contentAdapter != null) contentAdapter.adapter.onLayoutReady();
    }

    /**
     * The header scrolls away up to the hidden title bar, and the list below fills the rest.
     */
    public final void setupHeader() {
        stickyNavLayout.setHeaderHeight(headerFrame.getHeight() - hiddenTitle.getHeight());
        View listBox = stickyNavLayout.findViewById(R.id.fgm_mine_post_rcy_ll);
        ViewGroup.LayoutParams params = listBox.getLayoutParams();
        params.height = stickyNavLayout.getHeight() - hiddenTitle.getHeight();
        listBox.setLayoutParams(params);
    }

    public final void loadAvatar() {
        String url = "https://ugc.cdn.example/" + UrlUtils.resolveUrl(user.getAvatar());
        Glide.with(this).load(new GlideUrl(url, new DispatchCallback(18))).into(new AvatarLoadTarget());
    }

    /**
     * 1 is the male style; any other value gets the female style, as on other profiles.
     */
    public final void refreshGender() {
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(3 * density);
        if (DYApplication.userInfo.getGender() == 1) {
            shape.setColor(Color.parseColor("#335892DC"));
            ageView.setTextColor(Color.parseColor("#327CDA"));
            genderIcon.setImageResource(R.drawable.male_icon);
        } else {
            shape.setColor(Color.parseColor("#33EC435E"));
            ageView.setTextColor(Color.parseColor("#EC435E"));
            genderIcon.setImageResource(R.drawable.female_icon_unselected);
        }
        genderLayout.setBackground(shape);
    }

    /**
     * Scrolls the header fully away, then runs action; at once when it is already away.
     */
    public static void runTask(MineFragment fragment, Runnable action) {
        int scroll = fragment.stickyNavLayout.getScrollY();
        int height = fragment.stickyNavLayout.getHeaderHeight();
        if (scroll != height) {
            ImageUtils.animateValue(150, new int[]{scroll, height}, new ScrollAnimListener(fragment, 0), new AnimationEndTask(action));
        } else {
            action.run();
        }
    }

    public final class ClickHandler extends BaseClickListener {
        @Override
        public final void onViewClick(View v) {
            switch (v.getId()) {
                case R.id.fgm_mine_avatar_civ: {
                    ArrayList<String> avatars = new ArrayList<>(1);
                    avatars.add(user.getAvatar());
                    NavigationHelper.openImageCarousel(activity, avatars, 0, null);
                    break;
                }
                case R.id.fgm_mine_settings_rl:
                case R.id.fgm_mine_hidden_settings_rl:
                    startActivity(new Intent(activity, SettingsActivity.class));
                    break;
                case R.id.fgm_mine_msg_list_iv:
                    startActivity(new Intent(activity, PostNoticeListActivity.class));
                    break;
                default: {
                    // The contacts pages are fans 0, concerned 1 and friends 2.
                    int position = v.getId() == R.id.fgm_mine_fan_count_ll ? 0 : v.getId() == R.id.fgm_mine_concern_count_ll ? 1 : 2;
                    Intent intent = new Intent(activity, ContactsActivity.class);
                    intent.putExtra("initialPosition", position);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Shows the hidden title bar while the header is scrolled away, fading it in over the last
     * title-bar height of the scroll.
     */
    public final class TitleBarFader implements ViewTreeObserver.OnScrollChangedListener {
        @Override
        public final void onScrollChanged() {
            int fadeStart = stickyNavLayout.getHeaderHeight() - hiddenTitle.getHeight();
            float alpha = Math.min(1f, Math.max(0f, (stickyNavLayout.getScrollY() - fadeStart) * 1f / hiddenTitle.getHeight()));
            hiddenTitle.setAlpha(alpha);
            hiddenTitle.setVisibility(alpha > 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Shows the avatar in the card and the title bar, then the blurred copy behind both
     * (ItemMenuAction 23 and DrawableTarget).
     */
    public final class AvatarLoadTarget extends CustomTarget<Drawable> {
        public final MineFragment fragment = MineFragment.this;

        @Override
        public final void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
            new ItemMenuAction(this, resource, 23).run();
        }

        @Override
        public final void onLoadCleared(Drawable placeholder) {
        }
    }

    /**
     * Pull-up to load older posts. Its initializers read bottomView, so it is built once the
     * footer has been bound.
     */
    public final class BottomPullCallback implements StickyNavLayout.PullUpLoadingMoreController {
        public final MineFragment owner = MineFragment.this;
        public final MineFragment fragment = MineFragment.this;
        public GifImageView loadingView;
        public GifDrawable loadingAnimation;
        public final ViewGroup.MarginLayoutParams containerParams = (ViewGroup.MarginLayoutParams) bottomView.getLayoutParams();
        public final int dragLimit = (int) (density * 60);

        @Override
        public final boolean isPulledEnough(float deltaY) {
            // Half the finger distance becomes the footer's bottom margin, and the list follows.
            int halfDelta = (int) (deltaY / 2f);
            if (deltaY <= 0) {
                containerParams.bottomMargin = -halfDelta;
                bottomView.setLayoutParams(containerParams);
                contentRecyclerView.scrollBy(0, containerParams.bottomMargin);
            } else if (containerParams.bottomMargin > 0) {
                containerParams.bottomMargin = 0;
                bottomView.setLayoutParams(containerParams);
            }
            return -halfDelta >= dragLimit;
        }

        @Override
        public final void cancelLoadMore() {
            int currentMargin = containerParams.bottomMargin;
            if (currentMargin > 0) {
                ImageUtils.animateValue(200, new int[]{currentMargin, 0}, new AnimatorUpdateDispatcher(20, this), null);
            }
        }

        @Override
        public final void onLoadMore() {
            if (loadingView == null) {
                loadingView = bottomView.findViewById(R.id.waitGIF);
                loadingAnimation = (GifDrawable) loadingView.getDrawable();
                loadingAnimation.stop();
            }
            loadingAnimation.start();
            loadingView.setVisibility(View.VISIBLE);
            cancelLoadMore();
            new Thread(new RefreshRunnable(this, 0)).start();
        }
    }

    /**
     * Pull-down of the header: the user card moves down and the refresh card follows, turning its
     * arrow. Its initializers read the card positions, so it is built after layout.
     */
    public final class CardPullCallback implements StickyNavLayout.PullDownRefreshingController {
        public final MineFragment owner = MineFragment.this;
        public final MineFragment outer = MineFragment.this;
        public final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) pullContainer.getLayoutParams();
        public final ViewGroup.MarginLayoutParams cardParams = (ViewGroup.MarginLayoutParams) pullCard.getLayoutParams();
        public final int baseTopMargin = params.topMargin;
        public final int cardBaseTop = cardParams.topMargin;
        public final int dragLimit = (int) (density * 80);
        public boolean collapsed = false;

        @Override
        public final void onRefresh() {
            animateHeaderToDefault();
            // One turn per second from 180 degrees, the arrow's angle at full pull.
            ValueAnimator rotator = ValueAnimator.ofFloat(180f, 180f + 359f);
            rotator.setInterpolator(new LinearInterpolator());
            rotator.setDuration(1000);
            rotator.setRepeatCount(ValueAnimator.INFINITE);
            rotator.addUpdateListener(new HeaderAnimatorListener(this, 1));
            rotator.start();
            new Thread(new AnimationRunnable(this, rotator, 0)).start();
        }

        @Override
        public final boolean canPullDown(float touchY, float totalDx, float totalDy) {
            return stickyNavLayout.getScrollY() == 0 && Math.abs(totalDy) > Math.abs(totalDx);
        }

        @Override
        public final boolean isPulledEnough(float deltaY) {
            int delta = (int) (deltaY / 2f);
            if (deltaY >= 0) {
                params.topMargin = baseTopMargin + delta;
                pullContainer.setLayoutParams(params);
                if (delta > dragLimit) {
                    if (!collapsed) {
                        collapsed = true;
                        pullCard.setAlpha(1.0f);
                        pullArrow.setRotation(180f);
                        cardParams.topMargin = cardBaseTop + dragLimit;
                        pullCard.setLayoutParams(cardParams);
                    }
                } else {
                    collapsed = false;
                    cardParams.topMargin = cardBaseTop + delta;
                    pullCard.setLayoutParams(cardParams);
                    pullArrow.setRotation(delta * 180f / dragLimit);
                    pullCard.setAlpha(delta * 1f / dragLimit);
                }
            } else {
                if (params.topMargin > baseTopMargin) {
                    params.topMargin = baseTopMargin;
                    pullContainer.setLayoutParams(params);
                }
                if (cardParams.topMargin > cardBaseTop) {
                    cardParams.topMargin = cardBaseTop;
                    pullCard.setLayoutParams(cardParams);
                    pullArrow.setRotation(0f);
                    pullCard.setAlpha(0);
                }
            }
            return delta >= dragLimit;
        }

        @Override
        public final void cancelRefresh() {
            animateHeaderToDefault();
            resetHeader(null, true);
        }

        public final void animateHeaderToDefault() {
            ImageUtils.animateValue(200, new int[]{params.topMargin, baseTopMargin}, new HeaderAnimatorListener(this, 0), new EndActionListener());
        }

        /**
         * Moves the refresh card back to its base; refreshTask (null or an AnimationRunnable)
         * runs at the end. highlightOnly also hides the card when it is already there.
         */
        public final void resetHeader(Runnable refreshTask, boolean highlightOnly) {
            int excessMargin = cardParams.topMargin - cardBaseTop;
            if (excessMargin > 0) {
                AnimatorUpdateHandler updateHandler = new AnimatorUpdateHandler(this, excessMargin, highlightOnly, pullArrow.getRotation(), pullCard.getAlpha(), 1);
                ImageUtils.animateValue(200, new int[]{cardParams.topMargin, cardBaseTop}, updateHandler, new EndActionListener2((AnimationRunnable) refreshTask));
            } else {
                pullArrow.setRotation(0f);
                if (highlightOnly) {
                    pullCard.setAlpha(0);
                }
                if (refreshTask != null) {
                    refreshTask.run();
                }
            }
        }
    }

    /**
     * Applies edits of the signed-in user, keyed by the "field" extra.
     */
    public final class ProfileUpdateReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String field = intent.getStringExtra("field");
            if (field == null) return;
            switch (field) {
                case "avatar" -> loadAvatar();
                case "nickname" -> {
                    nicknameView.setText(user.getNickname());
                    titleNickname.setText(user.getNickname());
                }
                case "slogan" -> sloganView.setText(user.getSlogan());
                case "age" -> ageView.setText(String.valueOf(AppUtils.getAgeYears(user.getBirthday())));
                case "gender" -> activity.runOnUiThread(new ScrollTask(MineFragment.this, 0));
                default -> {
                }
            }
        }
    }

    /**
     * Event 8 brings new notice counts, event 12 means the notices have been read.
     */
    public final class ImReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            int event = intent.getIntExtra("event", 0);
            if (event == 8) {
                HttpRequest.runAsync(new ScrollTask(MineFragment.this, 2));
            } else if (event == 12) {
                ActionStatsHandler.action1Count.set(0);
                ActionStatsHandler.action2Count.set(0);
                ActionStatsHandler.action3Count.set(0);
                ActionStatsHandler.action4Count.set(0);
                countCard.setVisibility(View.GONE);
                if (badgeRoundText != null) badgeRoundText.setVisibility(View.GONE);
            }
        }
    }
}
