/*
 * Builds the detail screen for one topic: onCreate reads the Topic held by AccountManager, fills
 * the header texts, loads a blurred cover through Glide, and sets up a two-page ViewPager of
 * PostListFragment instances driven by a TabTextIndicator. A single ClickHandler serves the header
 * buttons, the back buttons, the post button, the description toggle, the cover images and the
 * activity banner. Values that depend on layout (margin params, header and pager heights, status
 * bar height) live in public fields, so the helper objects built with this activity and the static
 * animation methods below can read and change them. computeHeaderRange measures on-screen
 * positions and so gives real numbers only after layout. The static helpers animate an indicator's
 * bottom margin, the avatar card's top margin and the content's top margin back to their rest
 * values over 200 ms.
 */
package club.bradelix.dianjian.activity;

import app.model.Topic;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import app.api.NavigationHelper;
import app.callbacks.ItemMenuAction;
import app.callbacks.AnimationEndListener;
import app.callbacks.AnimatorEndListener;
import app.callbacks.AnimatorUpdateDispatcher;
import app.callbacks.AnimatorUpdateHandler;
import app.callbacks.BlurredCoverTarget;
import app.callbacks.DispatchCallback;
import app.callbacks.ScrollFadeListener;
import app.callbacks.HeaderController;
import app.callbacks.TopicActionListener;
import app.callbacks.TopicDetailAnimTask;
import app.callbacks.TopicDetailBinder;
import app.callbacks.TopicDetailLayoutTask;
import app.callbacks.TopicDetailMarginAnimator;
import app.callbacks.TopicPullRefresh;
import app.home.PostListFragment;
import com.bumptech.glide.load.model.GlideUrl;
import app.net.AppUtils;
import app.net.ImageUtils;
import app.post.FragmentTabAdapter;
import app.ui.ActionSheetDialog;
import app.ui.PostMenu;
import app.ui.TabTextIndicator;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.customview.InterceptableViewPager;
import club.bradelix.dianjian.customview.StickyNavLayout;

import crash.report.UrlUtils;

import java.util.ArrayList;

import app.account.AccountManager;
import app.listener.BaseClickListener;

public class TopicDetailActivity extends BaseActivity {

    public static final int REQUEST_NONE = 0x0;
    public static final int DEFAULT_FLAG = 0;

    // 话题信息
    public Topic topic;

    /**
     * Volatile, so a write made on one thread is seen by reads on another.
     */
    public volatile boolean loading = false;

    /**
     * contentLayout's own params object; resetContentMargin animates its topMargin to 0.
     */
    public ViewGroup.MarginLayoutParams listMarginParams;
    /**
     * avatarCard's own params object; animateCardBack compares its topMargin with statusBarHeight.
     */
    public ViewGroup.MarginLayoutParams cardMarginParams;

    // UI 控件
    public StickyNavLayout stickyNavLayout;
    public InterceptableViewPager viewPager;
    public ImageView coverImage;
    public LinearLayout headerLayout;
    public LinearLayout tabHeaderLayout;
    public ImageView avatarImage;
    public CardView avatarCard;
    public LinearLayout contentLayout;
    public TextView descriptionView;
    public RelativeLayout topBar; // 顶栏
    public TextView expandToggle; // 展开或收起按钮
    /**
     * animateIndicatorBottom picks between these by currentTab: 0 selects the first indicator and
     * params, any other value selects the second.
     */
    public View firstTabIndicator, secondTabIndicator; // 第一个第二个指示器
    public ViewGroup.MarginLayoutParams firstIndicatorParams, secondIndicatorParams;

    // 状态标志 可以从外部改
    public boolean headerExpanded = false;
    public int currentTab = 0;
    /**
     * Copied from the local value in onCreate once the window is set up; animateCardBack shrinks
     * the card's top margin down to this value.
     */
    public int statusBarHeight ;
    /**
     * Boxed so that null means not measured yet; the expand branch of the toggle leaves the
     * heights alone while expandedHeaderHeight is null.
     */
    public Integer collapsedHeaderHeight, expandedHeaderHeight;
    public Integer collapsedPagerHeight, expandedPagerHeight;

    /**
     * One listener for every clickable view on the screen, dispatching on the view id; both fields
     * refer to the enclosing activity.
     */
    public final class ClickHandler extends BaseClickListener {
        public final TopicDetailActivity activity = TopicDetailActivity.this, owner = TopicDetailActivity.this;
        @Override
        public final void onViewClick(View v) {
            switch (v.getId()) {
                // The header action button and the more button open the same sheet. Its first
                // label is chosen by topic.concern, and each of the three items gets a
                // TopicActionListener with its own index, 0 to 2.
                case R.id.header_action_button:
                case R.id.header_more:
                    ActionSheetDialog actionSheetDialog = new ActionSheetDialog(TopicDetailActivity.this);
                    actionSheetDialog.buildDialog();
                    actionSheetDialog.dialog.setCancelable(false);
                    actionSheetDialog.dialog.setCanceledOnTouchOutside(true);
                    actionSheetDialog.addItem(topic.concern ? "取消关注" : "关注"
                            , new TopicActionListener(this, 0));
                    actionSheetDialog.addItem("举报"
                            , new TopicActionListener(this, 1));
                    actionSheetDialog.addItem("申请编辑话题信息"
                            , new TopicActionListener(this, 2));
                    actionSheetDialog.show();
                    break;
                // Either back button simply closes the activity.
                case R.id.cover_back_button:
                case R.id.back_button:
                    finish();
                    break;
                // The menu is given the topic name before the popup is shown, and the popup is
                // shown before the menu animation starts.
                case R.id.post_button:
                    PostMenu postMenu = new PostMenu(TopicDetailActivity.this);
                    postMenu.topic = topic.name;
                    postMenu.popup.show();
                    postMenu.animateMenu(null, true);
                    break;
                case R.id.expand_toggle: // 展开文本
                    // 展开文本后刷新
                    ViewGroup.LayoutParams params = viewPager.getLayoutParams();
                    // The current state is read from the button text: "展开" means collapsed, so
                    // this branch expands; any other text collapses.
                    if (expandToggle.getText().equals("展开")) {
                        // Expanded shows every line; collapsing restores the two-line limit.
                        descriptionView.setMaxLines(Integer.MAX_VALUE);
                        expandToggle.setText("收起");
                        if (expandedHeaderHeight != null) {
                            stickyNavLayout.setHeaderHeight(expandedHeaderHeight);
                            params.height = expandedPagerHeight;
                            viewPager.setLayoutParams(params);
                        }
                    } else {
                        descriptionView.setMaxLines(2);
                        expandToggle.setText("展开");
                        stickyNavLayout.setHeaderHeight(collapsedHeaderHeight);
                        params.height = collapsedPagerHeight;
                        viewPager.setLayoutParams(params);
                    }
                    // 请求布局
                    tabHeaderLayout.post(new ItemMenuAction(this, params, 6));
                    headerExpanded = true;
                    break;
                case R.id.topic_image:
                case R.id.topic_background:
                    ArrayList<String> images = new ArrayList<>(1);
                    // A leading underscore is stripped before the preview suffix is added, so
                    // "_abc" and "abc" both become "abc@preview".
                    images.add(topic.cover.startsWith("_") ? topic.cover.substring(1) + "@preview"
                            : topic.cover + "@" + "preview");
                    // The carousel gets a one-image list and opens at index 0.
                    NavigationHelper.openImageCarousel(TopicDetailActivity.this, images, 0, null);
                    break;
                case R.id.activity_image: // 活动
                    // Opens the activity page in a web view, keyed by the activity's id.
                    NavigationHelper.openWebView(TopicDetailActivity.this, "activity",
                            topic.activity.id.toString(), "index.html");
                    break;
            }
        }
    }

    /**
     * Runs the whole setup in order: views and texts, cover image, tabs and pager, description,
     * activity banner, layout-dependent fields, then the pull and scroll controllers.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.topic_detail);

        // Because the status bar is transparent, the content draws under it, so its height is read
        // next and kept for the card animation.
        ImageUtils.makeStatusBarTransparent(this);

        // The screen expects a Topic stored under AccountManager.TOPIC before it starts;
        // topic.name is read right away without a null check.
        topic = (Topic) AccountManager.get(AccountManager.TOPIC);
        float density = ImageUtils.getScreenDensity(TopicDetailActivity.this);
        int statusBarHeight = ImageUtils.getStatusBarHeight(getWindow()); // 状态栏高度

        TextView topicName = findViewById(R.id.topic_name);
        topicName.setText(topic.name);
        TextView postCount = findViewById(R.id.post_count);
        TextView followCount = findViewById(R.id.follow_count);
        // Counts are shown as the number followed by a fixed suffix, e.g. 12 becomes "12动态".
        postCount.setText(topic.postCount + "动态");
        followCount.setText(topic.followCount + "关注");
        topicName.setSelected(true);

        headerLayout = findViewById(R.id.header_layout);
        tabHeaderLayout = findViewById(R.id.tab_header_layout);
        contentLayout = findViewById(R.id.content_layout);
        coverImage = findViewById(R.id.cover_image);
        ImageView topicImage = findViewById(R.id.topic_image);
        RelativeLayout backBtn = findViewById(R.id.back_button);

        FrameLayout coverFrame = findViewById(R.id.cover_frame);
        // 顶部封面图背景
        ImageView topicBackground = findViewById(R.id.topic_background);
        ImageView coverBackground = findViewById(R.id.cover_background);

        // 设置标题
        TextView titleText = findViewById(R.id.title_text);

        titleText.setText(topic.name);

        RelativeLayout coverBackButton = findViewById(R.id.cover_back_button);
        LinearLayout followButton = findViewById(R.id.header_action_button);

        avatarCard = findViewById(R.id.avatar_card);
        avatarImage = findViewById(R.id.avatar_image);

        // 加载顶部封面
        Glide.with(this)
            .load(new GlideUrl("https://ugc.cdn.example/" + UrlUtils.resolveUrl(topic.cover)
                , new DispatchCallback(12)))
            .into(new BlurredCoverTarget(this, density, topicImage, topicBackground, coverBackground));

        // 监听器
        ClickHandler clickHandler = new ClickHandler();
        topicImage.setOnClickListener(clickHandler);
        followButton.setOnClickListener(clickHandler);
        backBtn.setOnClickListener(clickHandler);
        coverBackButton.setOnClickListener(clickHandler);
        LinearLayout moreButton = findViewById(R.id.header_more);
        moreButton.setOnClickListener(clickHandler);

        // 第一个和第二个 Tab
        TextView[] tabs = new TextView[2];
        tabs[0] = findViewById(R.id.first_tab);
        tabs[1] = findViewById(R.id.second_tab);

        float tabSize = getResources().getDimension(R.dimen.size_m);
        float tabTextSize = getResources().getDimension(R.dimen.text_size_l);
        int selectedColor = getResources().getColor(R.color.tab_text_color);
        int normalColor = getResources().getColor(R.color.tab_text_normal);
        // Each color is split into components in the order alpha, red, green, blue before being
        // passed to TabTextIndicator.
        int[] selectedColorArgb = new int[] {
                Color.alpha(selectedColor),
                Color.red(selectedColor),
                Color.green(selectedColor),
                Color.blue(selectedColor),
        };
        int[] normalColorArgb = new int[] {
                Color.alpha(normalColor),
                Color.red(normalColor),
                Color.green(normalColor),
                Color.blue(normalColor),
        };

        View tabIndicator = findViewById(R.id.tab_indicator);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabIndicator.getLayoutParams();
        // 水平指示器要和第一个文字居中对齐
        float firstWidth = tabs[0].getPaint().measureText(tabs[0].getText().toString());
        // Centers the indicator under the first tab, treating size_s as the indicator width: text
        // 80 px wide and size_s 20 px give leftMargin = 40 - 10 = 30.
        params.leftMargin = (int) (firstWidth / 2 - getResources().getDimension(R.dimen.size_s) / 2);
        tabIndicator.setLayoutParams(params);

        viewPager = findViewById(R.id.view_pager);

        ArrayList<Fragment> fragmentList = new ArrayList<>(2);
        // The first fragment gets 1 and the second gets 2; list order matches tabs[0] and tabs[1],
        // so a page index and its tab always line up.
        PostListFragment firstTabFragment = new PostListFragment(viewPager, topic.name, 1);
        fragmentList.add(firstTabFragment);
        PostListFragment secondTabFragment = new PostListFragment(viewPager, topic.name, 2);
        fragmentList.add(secondTabFragment);
        FragmentTabAdapter adapter = new FragmentTabAdapter(getSupportFragmentManager(), fragmentList);
        viewPager.setAdapter(adapter);
        // The indicator object is not kept; the only reference kept is its pageListener, set to a
        // TopicDetailBinder with selector 0.
        new TabTextIndicator(viewPager, tabs,
                tabSize, tabTextSize, selectedColorArgb, normalColorArgb, tabIndicator, 0)
                .pageListener = new TopicDetailBinder(this, 0);
        // 文本行布局
        LinearLayout descriptionLayout = findViewById(R.id.description_layout);
        // 处理描述信息
        expandToggle = findViewById(R.id.expand_toggle);

        descriptionView = findViewById(R.id.description);
        // The description row is made visible only when topic.info is not empty. The posted task,
        // selector 5 with clickHandler, runs after the text has been laid out.
        if (!AppUtils.isEmpty(topic.info)) {
            descriptionView.setText(topic.info);
            descriptionLayout.setVisibility(View.VISIBLE);

            descriptionView.post(new ItemMenuAction(this, clickHandler, 5));
        }
        // 显示活动封面
        ImageView actionImage = findViewById(R.id.activity_image);
        if (topic.activity != null) {
            actionImage.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams actionImageParams = actionImage.getLayoutParams();
            // 16:9 banner sized from screen width: a width of 1080 gives 9 × 1080 / 16 = 607.5,
            // truncated to 607.
            actionImageParams.height = (int) (9f * ImageUtils.getScreenWidth(this) / 16f);
            actionImage.setLayoutParams(actionImageParams);
            // The "_169" suffix is added to the activity cover before the URL is resolved.
            String actionUrl = topic.activity.cover + "_169";
            ImageUtils.loadUgcImage(UrlUtils.resolveUrl(actionUrl)
                    , this, actionImage, null);
            actionImage.setOnClickListener(clickHandler);
        }

        // topBar and stickyNavLayout are assigned before the layout task posted just below can
        // run, since posted tasks run only after onCreate returns.
        topBar = findViewById(R.id.top_bar);

        stickyNavLayout = findViewById(R.id.sticky_nav_layout);

        // 在布局完成后再取得高度等参数
        tabHeaderLayout.post(new TopicDetailLayoutTask(this, 0));

        // Selectors 1 and 2 bind the recycler-ready callbacks of the first and second tab; 3 and 4
        // bind the view-ready callbacks.
        firstTabFragment.onRecyclerReady = new TopicDetailBinder(this, 1);
        secondTabFragment.onRecyclerReady = new TopicDetailBinder(this, 2);
        firstTabFragment.onViewReady = new TopicDetailBinder(this, 3);
        secondTabFragment.onViewReady = new TopicDetailBinder(this, 4);

        // getLayoutParams gives the views' live params, so the static helpers change these objects
        // when they animate margins.
        listMarginParams = (ViewGroup.MarginLayoutParams) contentLayout.getLayoutParams();
        cardMarginParams = (ViewGroup.MarginLayoutParams) avatarCard.getLayoutParams();
        this.statusBarHeight = statusBarHeight;

        // The pull-down controller gets 80 dp in pixels, e.g. 240 at density 3.
        stickyNavLayout.setPullDownRefreshingController(new HeaderController(
                TopicDetailActivity.this, (int)(density * 80)));
        stickyNavLayout.setPullUpLoadingMoreController(new TopicPullRefresh(TopicDetailActivity.this, density));
        // Listens for every scroll change in the view tree of stickyNavLayout and passes
        // coverFrame and density to ScrollFadeListener.
        stickyNavLayout.getViewTreeObserver().addOnScrollChangedListener(new ScrollFadeListener(
                TopicDetailActivity.this, coverFrame, density));

        // 发帖按钮
        CardView postButton = findViewById(R.id.post_button);
        postButton.setOnClickListener(clickHandler);

        topicImage.setOnClickListener(clickHandler);
        // Tapping the blurred background opens the same cover preview as tapping topicImage.
        topicBackground.setOnClickListener(clickHandler);
    }

    /**
     * 根据顶栏、header 和 ViewPager 的位置计算 header 高度
     * @return 折叠和展开的 header 高度
     */
    public final Pair<Integer, Integer> computeHeaderRange() {
        // this.topBar 距离屏幕顶部的距离和高度
        int[] exes = new int[2];
        // getLocationOnScreen writes x and y into the array; only index 1, the y value, is used
        // here and for the pager below.
        topBar.getLocationOnScreen(exes);
        // This local hides the topBar field, which is why the next line uses this.topBar.
        int topBar = exes[1]; // 距离顶部距离
        int topBarHeight = this.topBar.getHeight();

        int headerHeight = headerLayout.getHeight();
        // 标签距离顶部距离, 然后可以求得剩下的可滚动距离
        viewPager.getLocationOnScreen(exes);
        int tabHeight = exes[1];
        int sniHeight = stickyNavLayout.getHeight();
        // Pager height minus the part of the pager's top above which is not header, minus the top
        // bar's bottom edge. Example: top bar y 60 and height 120 (bottom 180), header 600, pager
        // top 700, sticky layout 2000 gives 2000 - 100 - 180 = 1720.
        int remainingHeight = sniHeight - (tabHeight - headerHeight) - (topBar + topBarHeight);

        // 折叠的 Header 高度
        int collapsedHeaderHeight = headerHeight - (topBar + topBarHeight);

        int expandedHeaderHeight = remainingHeight;

        // With the same numbers the collapsed height is 600 - 180 = 420, so the pair is (420,
        // 1720); first is collapsed, second is expanded.
        return new Pair<>(collapsedHeaderHeight, expandedHeaderHeight);
    }

    /**
     * Slides the current tab's indicator back to a bottom margin of 0 over 200 ms, with no end
     * listener.
     */
    public static void animateIndicatorBottom(TopicDetailActivity activity) {
        View animateIndicator = activity.currentTab == 0 ? activity.firstTabIndicator : activity.secondTabIndicator;
        ViewGroup.MarginLayoutParams animateParams = activity.currentTab == 0 ? activity.firstIndicatorParams
                : activity.secondIndicatorParams;
        int animateMarginFrom = animateParams.bottomMargin;

        // A margin of 0 or less means there is nothing to animate, so the view is left as it is.
        if (animateMarginFrom > 0) {
            ImageUtils.animateValue(200, new int[] {animateMarginFrom, 0}
                    , new TopicDetailMarginAnimator(
                            activity, animateParams, animateIndicator), null);
        }
    }

    /**
     * 卡片的缩小动画
     * @param resetAlpha 是否要重置 Avatar 透明度
     * @param onComplete 动画结束后通知
     */
    public static void animateCardBack(TopicDetailActivity activity, boolean resetAlpha
            , TopicDetailAnimTask onComplete) {
        // How far the card sits below the status bar: a top margin of 300 with a status bar of 72
        // gives 228.
        int availableShink = activity.cardMarginParams.topMargin - activity.statusBarHeight;

        // When there is room, the top margin is animated from its current value to the status bar
        // height over 200 ms. The handler is given the distance, the reset flag, and the avatar's
        // starting rotation and alpha, and onComplete runs through the end listener.
        if (availableShink > 0) {
            float srcDegree = activity.avatarImage.getRotation();
            float srcAlpha = activity.avatarCard.getAlpha();

            ImageUtils.animateValue(200, new int[] {activity.cardMarginParams.topMargin
                            , activity.statusBarHeight},
                    new AnimatorUpdateHandler(
                            activity, availableShink, resetAlpha, srcDegree, srcAlpha, 1),
                    new AnimationEndListener(onComplete));
        } else {
            // With no room left, rotation and alpha are set at once; onComplete is only handed to
            // the animation, so it is not called from this branch.
            activity.avatarImage.setRotation(0f);
            if (resetAlpha) activity.avatarCard.setAlpha(0);
        }
    }

    // 内容区上边距归零的动画
    public static void resetContentMargin(TopicDetailActivity activity) {
        // Always starts an animation, even when topMargin is already 0, running from the current
        // top margin to 0 over 200 ms.
        ImageUtils.animateValue(200, new int[] {activity.listMarginParams.topMargin, 0}
                , new AnimatorUpdateDispatcher(10, activity), new AnimatorEndListener());
    }
}
