/*
 * Shows a user's profile screen: the avatar header, an album pager with a thumbnail strip, a voice
 * intro, counts, and that user's posts inside a sticky nav layout. onCreate reads the profile
 * user, builds the views, registers a local broadcast receiver and starts the first post load. The
 * receiver later re-renders single fields from currentUser when it is told they changed. albumUrls
 * is the list both album adapters read, and currentAlbumIndex ties the pager to the highlighted
 * thumbnail. The inner pull controllers stretch the header on pull-down and show a loading GIF on
 * pull-up, reading view sizes captured when they are constructed.
 */
package club.bradelix.dianjian.activity;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.palette.graphics.Palette;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.account.AccountManager;
import app.listener.BaseClickListener;
import app.callbacks.ThirdPersonMineListener;
import app.callbacks.ItemMenuAction;
import app.callbacks.AnimationEndTask;
import app.callbacks.AnimationTask;
import app.callbacks.AnimatorUpdateDispatcher;
import app.callbacks.AnimatorUpdateHandler;
import app.callbacks.ThirdPersonMineClickHandler;
import app.callbacks.MineAnimUpdater;
import app.callbacks.RoundedAvatarCallback;
import app.callbacks.TaskRunnable;
import app.callbacks.ThirdPersonMineAnimListener;
import app.callbacks.ResultListener;
import app.callbacks.ThirdPersonMineTask;
import app.callbacks.ThirdPersonMineUiTask;
import app.callbacks.ThirdPersonMineUpdateTask;
import app.callbacks.DispatchCallback;
import app.api.AudioPlayer;
import app.api.NavigationHelper;
import app.api.ApiClient;
import crash.report.UrlUtils;
import inputcontent.CallbackDispatcher;
import app.model.Conversation;
import app.model.User;
import app.post.PostListController;
import app.post.SelfPostAdapter;
import app.ui.ActionSheetDialog;
import app.net.AppUtils;
import app.net.ImageUtils;
import app.net.HttpRequest;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.base.DYApplication;
import club.bradelix.dianjian.customview.CircleProgressView;
import club.bradelix.dianjian.customview.ShapeDrawableImageView;
import club.bradelix.dianjian.customview.StickyNavLayout;
import club.bradelix.dianjian.customview.TPMStickyNavLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * profileUser is the user being shown, while currentUser comes from the application. Comparing
 * their uids decides which buttons, menu items and voice name apply.
 */
public class ThirdPersonMineActivity extends BaseActivity {


    public static final int FLAG_NONE = 0;
    public static final int INITIAL_TAG = 0;
    /**
     * Set while the matching request runs, so repeated taps in the more sheet or on the voice
     * start no second request; the request's finally step clears it.
     */
    public volatile boolean deletingFriend, followRequesting, blacklistRequesting, voiceLoading;
    /**
     * The fixed title bar over the header; the fading header overlay is sized to its height.
     */
    public RelativeLayout tabLayout;
    /**
     * The nickname is narrowed to this width once laid out, so it does not run under the buttons.
     */
    public int maxNameWidth;

    /**
     * Screen density from ImageUtils; dp sizes are multiplied by it, so 120 dp at density 3
     * becomes 360 px.
     */
    public float density;
    /**
     * Screen width plus 120 dp, so 1080 + 360 = 1440 at density 3. It is passed to the sticky
     * layout, and it is the resting height the pull-down stretch returns to.
     */
    public int headerHeight;
    /**
     * Equal to the screen width; the media header is sized from it, and Glide loads the avatar at
     * this square size.
     */
    public int avatarSize;
    /**
     * Backs both the album pager and the thumbnail strip, so any change must be followed by
     * notifying both adapters. With no albums it holds the avatar URL alone.
     */
    public final ArrayList<String> albumUrls = new ArrayList<>();
    /**
     * PagerScrollCallback reads this view's layout params in its field initializer, so it must be
     * set before that callback is constructed.
     */
    public View gifContainer;

    public ImageView avatarImage;
    public ImageView blurredAvatar;
    public TextView nicknameText;
    public TextView sloganText;
    public TextView ageText;
    public LinearLayout genderLayout;
    public ImageView genderIcon;
    public ViewPager2 albumPager;
    public RecyclerView thumbList;
    //是否显示缩略图及缩略图背景
    public boolean overlayVisible = true;
    public ImageView coverMask;
    public FrameLayout headerOverlay;
    public User currentUser;
    public User profileUser;
    /**
     * URL of the last avatar request; loadAvatar returns early when the profile avatar equals it,
     * and stores the new URL before the image arrives.
     */
    public String cachedAvatarUrl;
    public LocalBroadcastManager broadcastManager;
    public ProfileUpdateReceiver profileUpdateReceiver;
    public volatile boolean loading = false;
    public CircleProgressView voiceProgress;
    /**
     * Created only by updateVoiceView for a user with a voice intro and left null otherwise, hence
     * the null checks in onPause, onDestroy and the receiver.
     */
    public AudioPlayer voicePlayer;
    public ImageView voiceIcon;
    /**
     * Built on first playback: 0 to 359 degrees every 5 s, linear and repeating, driving
     * MineAnimUpdater code 3.
     */
    public ValueAnimator rotateAnimator;
    public FrameLayout voiceContainer;
    /**
     * The player's data source is set once per voice. The receiver's voice case clears this flag
     * so that the next playback loads the new file.
     */
    public boolean voiceInitialized = false;
    /**
     * Pager page whose thumbnail is highlighted; the page callback updates it and rebinds the old
     * and new thumbnails.
     */
    public int currentAlbumIndex = 0;
    public RelativeLayout infoLayout;
    public FrameLayout bodyLayout;
    public CardView arrowCard;
    public ImageView arrowImage;

    public ShapeDrawableImageView bigAvatar;
    public TPMAlbumPagerAdapter albumPagerAdapter;
    public TPMThumbAdapter thumbAdapter;
    public SelfPostAdapter postController;
    public RecyclerView postRecycler;
    public volatile boolean refreshing = false;
    public TPMStickyNavLayout stickyNavLayout;
    public volatile boolean dirty = false;


    public volatile boolean running = false;


    @Override
    public final void onDestroy() {
        super.onDestroy();
        broadcastManager.unregisterReceiver(profileUpdateReceiver);
        if (voicePlayer != null) {
            voicePlayer.release();
        }

    }

    @Override
    public final void onPause() {
        super.onPause();
        if (voicePlayer != null && voicePlayer.isPlaying()) {
            voicePlayer.pause();
            rotateAnimator.pause();
            voiceIcon.setImageDrawable(getDrawable(R.drawable.icon_play));
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dy_third_person_mine_v_3);

        ImageUtils.makeStatusBarTransparent(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // The receiver is registered for this one local action and checks the action again on
        // receipt.
        IntentFilter filter = new IntentFilter("club.bradelix.dianjian.broadcast_local_update_user_info");
        profileUpdateReceiver = new ProfileUpdateReceiver();
        broadcastManager.registerReceiver(profileUpdateReceiver, filter);

        density = ImageUtils.getScreenDensity(this);
        headerHeight = ImageUtils.getScreenWidth(this) + (int) (120 * density);
        avatarSize = ImageUtils.getScreenWidth(this);


        ClickHandler clickHandler = new ClickHandler();
        // currentUser comes from the application object, and profileUser is the account entry
        // stored under KEY_CURRENT. The cached conversation copy is synced before any view reads
        // the profile.
        currentUser = DYApplication.userInfo;
        profileUser = (User) AccountManager.get(AccountManager.KEY_CURRENT);
        syncProfileToConversation();

        infoLayout = (RelativeLayout) findViewById(R.id.media_header);
        ViewGroup.LayoutParams layoutParams = infoLayout.getLayoutParams();
        // The media header is avatarSize / 0.75, which is four thirds of the screen width: 1080 px
        // gives 1440 px.
        layoutParams.height = (int) (avatarSize / 0.75);
        infoLayout.setLayoutParams(layoutParams);

        bodyLayout = (FrameLayout) findViewById(R.id.album_container);
        LinearLayout nestedBody = (LinearLayout) findViewById(R.id.nested_body);
        FrameLayout headerFrame = (FrameLayout) findViewById(R.id.header_frame);

        coverMask = (ImageView) findViewById(R.id.thumb_bg);

        // 返回按钮圆形背景
        GradientDrawable gradientDrawable = new GradientDrawable();
        // drawableSize is 15 dp in px, and the radius multiplies it by the display-metrics density
        // once more, so density 3 gives 45 and then 135.
        float metricsDensity = getResources().getDisplayMetrics().density;
        int drawableSize = (int) (15 * density);
        float radius = drawableSize * metricsDensity;
        gradientDrawable.setCornerRadius(radius);
        // This single drawable becomes the background of the back, more and message buttons.
        gradientDrawable.setColor(Color.parseColor("#1A000000"));


        // The cover mask is black at alpha 100 of 255.
        coverMask.setBackgroundColor(Color.argb(100, 0, 0, 0));

        // 用户头像
        bigAvatar = (ShapeDrawableImageView) findViewById(R.id.bg_avatar);
        // blurredAvatar and the smallAvatar looked up below resolve the same id, so both names
        // refer to one view.
        avatarImage = (ImageView) findViewById(R.id.avatar_image);
        blurredAvatar = (ImageView) findViewById(R.id.user_avatar);
        voiceContainer = (FrameLayout) findViewById(R.id.voice_container);
        voiceProgress = (CircleProgressView) findViewById(R.id.voice_progress);
        voiceIcon = (ImageView) findViewById(R.id.voice_icon);
        loadAvatar();

        nicknameText = (TextView) findViewById(R.id.nick_text);
        TextView bannerNick = (TextView) findViewById(R.id.banner_nick);
        nicknameText.setText(profileUser.getNickname());
        bannerNick.setText(profileUser.getNickname());
        // This one fixed uid gets a green nickname in both the header and the banner. The more
        // sheet also keeps that uid out of the friend and blacklist items.
        if (profileUser.getUid() == 10000001) {
            nicknameText.setTextColor(getResources().getColor(R.color.green));
            bannerNick.setTextColor(getResources().getColor(R.color.green));
        }

        // 小头像
        ImageView smallAvatar = (ImageView) findViewById(R.id.user_avatar);
        ImageUtils.loadAvatar(profileUser.getAvatar(), this, smallAvatar);

        TextView userId = (TextView) findViewById(R.id.user_id);
        userId.setText("ID:" + profileUser.getUid());

        sloganText = (TextView) findViewById(R.id.bio_text);
        // An empty slogan hides the line. The receiver's slogan case can show it again.
        if (AppUtils.isEmpty(profileUser.getSlogan())) {
            sloganText.setVisibility(View.GONE);
        } else {
            sloganText.setText(profileUser.getSlogan());
        }

        ageText = (TextView) findViewById(R.id.age_val);
        ageText.setText(String.valueOf(AppUtils.getAgeYears(profileUser.getBirthday())));
        genderLayout = (LinearLayout) findViewById(R.id.gender_box);
        genderIcon = (ImageView) findViewById(R.id.gender_mark);
        applyGenderStyle(profileUser.getGender());


        TextView fans = (TextView) findViewById(R.id.fans_num);
        fans.setText(AppUtils.formatCountWithUnit(profileUser.getFanCount()));
        // 点赞量
        TextView likes = (TextView) findViewById(R.id.like_num);
        likes.setText(AppUtils.formatCountWithUnit(profileUser.getLikeCount()));


        RelativeLayout backBg = (RelativeLayout) findViewById(R.id.back_bg);
        backBg.setBackground(gradientDrawable);
        RelativeLayout backArea = (RelativeLayout) findViewById(R.id.back_area);
        // Each button has a visible background and a larger tap area. Both go to the one
        // ClickHandler, which switches on the view id.
        backBg.setOnClickListener(clickHandler);
        backArea.setOnClickListener(clickHandler);

        RelativeLayout moreBtn = (RelativeLayout) findViewById(R.id.more_bg);
        moreBtn.setBackground(gradientDrawable);
        RelativeLayout moreArea = (RelativeLayout) findViewById(R.id.more_area);
        moreBtn.setOnClickListener(clickHandler);
        moreArea.setOnClickListener(clickHandler);
        tabLayout = (RelativeLayout) findViewById(R.id.title_bar);
        // Screen width minus 120 dp, for example 1080 - 360 = 720 px.
        maxNameWidth = avatarSize - (int) (120 * density);

        // 相册设置
        if (!AppUtils.isEmpty(profileUser.getAlbums())) {
            String[] albumsSplit = profileUser.getAlbums().split(",");
            albumUrls.addAll(Arrays.asList(albumsSplit));
        } else {
            albumUrls.add(profileUser.getAvatar());
        }
        albumPager = (ViewPager2) findViewById(R.id.album_pager);
        ViewPager2.OnPageChangeCallback pageChangeListener = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // The old index is kept before overwriting, so both the previously and newly
                // highlighted thumbnails rebind. Reselecting the same page does nothing.
                int current = currentAlbumIndex;
                if (current != position) {
                    currentAlbumIndex = position;
                    thumbAdapter.notifyItemChanged(current);
                    thumbAdapter.notifyItemChanged(currentAlbumIndex);
                    thumbList.smoothScrollToPosition(currentAlbumIndex);
                }
            }
        };
        albumPager.registerOnPageChangeCallback(pageChangeListener);

        // 缩略图列表
        thumbList = (RecyclerView) findViewById(R.id.thumb_scroll);
        GradientDrawable thumbBackBg = new GradientDrawable();
        float dp5 = 5 * getResources().getDisplayMetrics().density;
        thumbBackBg.setCornerRadius(dp5);
        thumbBackBg.setColor(Color.argb(80, 0, 0, 0));
        thumbList.setBackground(thumbBackBg);
        // Orientation 0 is LinearLayoutManager.HORIZONTAL, which lays the thumbnails out in a row.
        thumbList.setLayoutManager(new LinearLayoutManager(thumbList.getContext(), 0, false));
        thumbAdapter = new TPMThumbAdapter();
        thumbList.setAdapter(thumbAdapter);
        // INVISIBLE rather than GONE keeps the strip's space when there is only one image, so the
        // layout does not shift if the receiver shows it later.
        if (albumUrls.size() <= 1) {
            thumbList.setVisibility(View.INVISIBLE);
        }
        updateVoiceView(profileUser);
        voiceContainer.setOnClickListener(clickHandler);

        // 聊天按钮
        RelativeLayout msgBg = (RelativeLayout) findViewById(R.id.message_bg);
        msgBg.setBackground(gradientDrawable);
        RelativeLayout msgArea = (RelativeLayout) findViewById(R.id.msg_bg_area);
        // Chat buttons are removed on one's own profile, or when the profile's stranger-talk flag
        // is 0.
        if (currentUser.getUid() == profileUser.getUid() || profileUser.getCanStrangerTalk() == 0) {
            msgBg.setVisibility(View.GONE);
            msgArea.setVisibility(View.GONE);
        } else {
            msgBg.setOnClickListener(clickHandler);
            msgArea.setOnClickListener(clickHandler);
        }

        stickyNavLayout = (TPMStickyNavLayout) findViewById(R.id.root_layout);

        postRecycler = (RecyclerView) findViewById(R.id.post_scroll);
        // Orientation 1 is already VERTICAL; the next line sets the same value again.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, 1, false);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        postRecycler.setLayoutManager(layoutManager);
        postController = new SelfPostAdapter(this, postRecycler, profileUser);
        postRecycler.setAdapter(postController);

        postController.viewBoundListener = new ThirdPersonMineListener(this, 0);
        postController.loadMoreListener = new ThirdPersonMineListener(this, 1);

        // -1 means the intent asked for no target post. When a post is given, missing comment and
        // sub-comment sequences (-1) become null. The adapter is then pointed at the post, and the
        // controller records the targets with pointHandled false.
        int pointToPostSeq = getIntent().getIntExtra("pointToPostSeq", -1);
        if(pointToPostSeq != -1) {
            Integer pointToCommentSeq = getIntent().getIntExtra("pointToCommentSeq", -1);
            Integer pointToSubCommentSeq = getIntent().getIntExtra("pointToSubCommentSeq", -1);
            pointToCommentSeq = pointToCommentSeq == -1 ? null: pointToCommentSeq;
            pointToSubCommentSeq = pointToSubCommentSeq == -1 ? null: pointToSubCommentSeq;
            SelfPostAdapter adapter = postController;
            adapter.postList.pointTo(pointToPostSeq);
            PostListController pointState = adapter.controller;
            pointState.pointToPostSeq = pointToPostSeq;
            pointState.pointToCommentSeq = pointToCommentSeq;
            pointState.pointToSubCommentSeq = pointToSubCommentSeq;
            pointState.pointHandled = false;
        }

        arrowCard = (CardView) findViewById(R.id.arrow_card);
        arrowImage = (ImageView) findViewById(R.id.arrow_img);

        headerOverlay = (FrameLayout) findViewById(R.id.header_cover);

        stickyNavLayout.setViewPagerHeight(headerHeight);
        // The task is queued on the sticky layout's message queue, so it runs after the current
        // layout work rather than inside onCreate.
        stickyNavLayout.post(new TaskRunnable(this, headerFrame, nestedBody, pointToPostSeq, 2));
        SelfPostAdapter adapter = postController;
        ThirdPersonMineListener refreshFinish = new ThirdPersonMineListener(this, 2);
        PostListController controller = adapter.controller;
        controller.refreshFinishListener = refreshFinish;
        controller.loadFinishListener = new ThirdPersonMineListener(this, 3);
        ResultListener ct = new ResultListener(pointToPostSeq, 2, this);
        // 首次加载帖子，避免重复加载
        if (!adapter.loading) {
            adapter.loading = true;
            adapter.activity.showLoading();
            HttpRequest.runAsync(new ItemMenuAction(adapter, ct, 15));
        }
        avatarImage.setOnClickListener(clickHandler);
        smallAvatar.setOnClickListener(clickHandler);
    }


    /**
     * Loads the avatar into both header views through ImageTarget. A repeat call with an unchanged
     * URL returns at once, and the comparison calls equals on the profile's avatar string.
     */
    public final void loadAvatar() {
        if (profileUser.getAvatar().equals(cachedAvatarUrl)) {
            return;
        }
        cachedAvatarUrl = profileUser.getAvatar();

        // The request URL is a fixed CDN prefix plus the resolved avatar path. Glide decodes it at
        // avatarSize square.
        String url = "https://ugc.cdn.example/" + UrlUtils.resolveUrl(profileUser.getAvatar());
        Glide.with(this)
                .load(new GlideUrl(url, new DispatchCallback(10)))
                .override(avatarSize, avatarSize)
                .into(new ImageTarget());
    }

    /**
     * Shows the loaded avatar in both avatar views and, for users with a voice intro, colours the
     * voice ring from it.
     */
    public final class ImageTarget extends CustomTarget<Drawable> {
        public final ThirdPersonMineActivity outer = ThirdPersonMineActivity.this;

                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        // Both the large avatar and the user_avatar view show the same drawable.
                        avatarImage.setImageDrawable(resource);
                        blurredAvatar.setImageDrawable(resource);

                        // A palette is generated from the bitmap only when the profile has a voice
                        // intro; its result goes to CallbackDispatcher code 11.
                        if (profileUser.getVoice() != null) {
                            Bitmap bitmap = ImageUtils.drawableToBitmap(resource, null, null);
                            new Palette.Builder(bitmap).generate(new CallbackDispatcher(11, this));
                        }

                        // Queued on bodyLayout after the image is set; the receiver's slogan case
                        // posts the same task code.
                        bodyLayout.post(new ThirdPersonMineUiTask(ThirdPersonMineActivity.this, 1));
                    }

                    /**
                     * Glide calls this when the request is cleared; nothing is released here and
                     * the views keep their drawable.
                     */
                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
    }

    /**
     * If a stored conversation exists for this uid, it compares the avatar and nickname of the
     * conversation's cached user with the profile. Objects.equals treats two nulls as equal. On
     * any difference it copies both fields, saves the user, and broadcasts the updated-info action
     * with the uid as "cid".
     */
    private void syncProfileToConversation() {
        Conversation conv = UrlUtils.loadConversation(profileUser.getUid());
        if (conv != null) {
            User cu = conv.user;
            boolean avatarChanged = !Objects.equals(cu.getAvatar(), profileUser.getAvatar());
            boolean nickChanged = !Objects.equals(cu.getNickname(), profileUser.getNickname());

            if (avatarChanged || nickChanged) {
                cu.setAvatar(profileUser.getAvatar());
                cu.setNickname(profileUser.getNickname());
                UrlUtils.saveUser(cu);
                LocalBroadcastManager lb = LocalBroadcastManager.getInstance(DYApplication.appContext);
                Intent i = new Intent("club.bradelix.dianjian.broadcast_local_user_info_updated");
                i.putExtra("cid", profileUser.getUid());
                lb.sendBroadcast(i);
            }
        }
    }

    /**
     * Gender 1 gets the blue tint, text colour and male icon. Every other value, including unknown
     * ones, gets the pink tint and female icon. The badge background has 3 dp corners.
     */
    public final void applyGenderStyle(int gender) {
        GradientDrawable shape = new GradientDrawable();
        float dp = 3 * getResources().getDisplayMetrics().density;
        shape.setCornerRadius(dp);
        if (gender == 1) {
            shape.setColor(Color.parseColor("#335892DC"));
            genderLayout.setBackground(shape);
            ageText.setTextColor(Color.parseColor("#327CDA"));
            genderIcon.setImageDrawable(getResources().getDrawable(R.drawable.male_icon));
        } else {
            shape.setColor(Color.parseColor("#33EC435E"));
            genderLayout.setBackground(shape);
            ageText.setTextColor(Color.parseColor("#EC435E"));
            genderIcon.setImageDrawable(getResources().getDrawable(R.drawable.female_icon_unselected));
        }
    }

    /**
     * Reacts only to a change in visibility. A voice intro shows the container and sets the avatar
     * to 50 dp; no voice hides it and restores 55 dp. The player is created once, the first time a
     * voice is present.
     */
    public final void updateVoiceView(User info) {
        if (info.getVoice() != null) {
            if (voiceContainer.getVisibility() != View.VISIBLE) {
                voiceContainer.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams params = avatarImage.getLayoutParams();
                int newSize = (int) (50 * density);
                Object mutableParams = params;
                ((ViewGroup.LayoutParams) mutableParams).height = newSize;
                ((ViewGroup.LayoutParams) mutableParams).width = newSize;
                avatarImage.setLayoutParams((ViewGroup.LayoutParams) mutableParams);
            }
            if (voicePlayer == null) {
                voicePlayer = new AudioPlayer(voiceContainer, new ThirdPersonMineUiTask(this, 0));
                voicePlayer.setProgressListener(new ThirdPersonMineListener(this, 4), 60);
            }
        } else if (voiceContainer.getVisibility() == View.VISIBLE) {
            voiceContainer.setVisibility(View.GONE);
            ViewGroup.LayoutParams params = avatarImage.getLayoutParams();
            int smallSize = (int) (55 * density);
            Object mutableParams = params;
            ((ViewGroup.LayoutParams) mutableParams).height = smallSize;
            ((ViewGroup.LayoutParams) mutableParams).width = smallSize;
            avatarImage.setLayoutParams((ViewGroup.LayoutParams) mutableParams);
        }
    }

    /**
     * If the sticky layout is not scrolled exactly to its header height, it animates scrollY there
     * over 150 ms and runs the action when the animation ends. For example, scroll 200 with header
     * 900 animates 200 to 900. Otherwise the action runs at once.
     */
    public static void scrollToHeaderThen(ThirdPersonMineActivity activity, Runnable action) {
        int scroll = activity.stickyNavLayout.getScrollY();
        if (scroll != activity.stickyNavLayout.getHeaderHeight()) {
            int height = activity.stickyNavLayout.getHeaderHeight();
            int[] intervals = {scroll, height};
            MineAnimUpdater mineAnimUpdater = new MineAnimUpdater(activity, 1);
            AnimationEndTask listener = new AnimationEndTask(action);
            ImageUtils.animateValue(150, intervals, mineAnimUpdater, listener);
        } else {
            action.run();
        }
    }

    /**
     * The stream's descriptor becomes the data source only on the first play after a reset. An
     * IOException from getFD is rethrown unchecked. The spin animator is built once and reused,
     * and the icon switches to pause before play starts.
     */
    public static void startVoicePlayback(ThirdPersonMineActivity activity, FileInputStream stream) {
        // 数据源只设置一次
        if (!activity.voiceInitialized) {
            activity.voiceInitialized = true;
            activity.voicePlayer.reset();
            try {
                activity.voicePlayer.setSourceDescriptor(stream.getFD());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        if (activity.rotateAnimator == null) {
            activity.rotateAnimator = ValueAnimator.ofFloat(0f, 359f);
            activity.rotateAnimator.setInterpolator(new LinearInterpolator());
            activity.rotateAnimator.setDuration(5000);
            activity.rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
            activity.rotateAnimator.addUpdateListener(new MineAnimUpdater(activity, 3));
        }
        activity.voiceIcon.setImageDrawable(activity.getDrawable(R.drawable.ic_pause));
        activity.voicePlayer.play();
        activity.runOnUiThread(new ThirdPersonMineUiTask(activity, 4));
    }

    /**
     * The fade starts from the thumbnail strip's current alpha rather than 0 or 1, so reversing
     * midway does not jump. For example, hiding at alpha 0.4 animates 0.4 to 0 over 300 ms.
     */
    public static void setOverlayVisible(ThirdPersonMineActivity activity, boolean visible) {
        activity.overlayVisible = visible;
        float[] alphas = {activity.thumbList.getAlpha(), visible ? 1f : 0f};
        MineAnimUpdater updater = new MineAnimUpdater(activity, 2);
        ValueAnimator animator = ValueAnimator.ofFloat(alphas);
        animator.setDuration(300);
        animator.addUpdateListener(updater);
        animator.start();
    }

    /**
     * One listener serves every tappable view on the screen and dispatches on the view id; ids it
     * does not know fall through to the empty default.
     */
    public final class ClickHandler extends BaseClickListener {
        public final ThirdPersonMineActivity this$0 = ThirdPersonMineActivity.this;

        @Override
        public final void onViewClick(View v) {
            int id = v.getId();
            ThirdPersonMineActivity activity = ThirdPersonMineActivity.this;
            switch (id) {
                case R.id.avatar_image, R.id.user_avatar -> {
                    // Opens the image carousel with a one-item list holding the avatar, starting
                    // at index 0.
                    ArrayList<String> avatars = new ArrayList<>(1);
                    avatars.add(activity.profileUser.getAvatar());
                    NavigationHelper.openImageCarousel(activity, avatars, 0, null);
                }
                case R.id.message_bg, R.id.msg_bg_area -> {
                    Conversation conversation = new Conversation(activity.profileUser.getUid());
                    conversation.user = activity.profileUser;
                    NavigationHelper.openChat(conversation);
                }
                case R.id.back_area, R.id.back_bg -> activity.finish();
                // Back presses cannot dismiss the sheet, but a touch outside it can. Items are
                // added in a fixed order, and the report item is added in every case.
                case R.id.more_area, R.id.more_bg -> {
                    ActionSheetDialog dialog = new ActionSheetDialog(activity);
                    dialog.buildDialog();
                    dialog.dialog.setCancelable(false);
                    dialog.dialog.setCanceledOnTouchOutside(true);
                    // Editing is offered only when the viewer is looking at their own profile.
                    if (activity.currentUser.getUid() == activity.profileUser.getUid()) {
                        dialog.addItem("编辑个人信息", new ThirdPersonMineClickHandler(this, 0));
                    }

                    // The friend item needs another user who allows friends and is not the fixed
                    // uid. Its label flips with the current friend state.
                    if (activity.currentUser.getUid() != activity.profileUser.getUid() && activity.profileUser.getCanFriend() == 1 && activity.profileUser.getUid() != 10000001) {
                        String btnText = activity.profileUser.isFriend() ? "解除好友关系" : "加好友";
                        dialog.addItem(btnText, new ThirdPersonMineClickHandler(this, 1));
                    }

                    // Following is offered for any other user, including the fixed uid, and its
                    // label flips with isConcerned.
                    if (activity.currentUser.getUid() != activity.profileUser.getUid()) {
                        String btnText = activity.profileUser.isConcerned() ? "取消关注" : "关注";
                        dialog.addItem(btnText, new ThirdPersonMineClickHandler(this, 2));
                    }

                    // Blacklisting is offered for any other user except the fixed uid.
                    if (activity.currentUser.getUid() != activity.profileUser.getUid() && activity.profileUser.getUid() != 10000001) {
                        String btnText = activity.profileUser.isBlacklist() ? "解除拉黑" : "拉黑";
                        dialog.addItem(btnText, new ThirdPersonMineClickHandler(this, 3));
                    }

                    dialog.addItem(" 举报", new ThirdPersonMineClickHandler(this, 4));

                    dialog.show();
                }
                // A tap while playing pauses audio and spin and shows the play icon. Otherwise the
                // voice file is fetched by name through ApiClient with a set of callbacks.
                case R.id.voice_container -> {
                    if (activity.voicePlayer.isPlaying()) {
                        activity.voicePlayer.pause();
                        activity.rotateAnimator.pause();
                        activity.voiceIcon.setImageDrawable(activity.getDrawable(R.drawable.icon_play));
                    } else {
                        // On one's own profile the voice name comes from currentUser, which is the
                        // object the update receiver reads from; otherwise it comes from
                        // profileUser.
                        String voiceName = activity.profileUser.getUid() == activity.currentUser.getUid()
                                ? activity.currentUser.getVoiceName()
                                : activity.profileUser.getVoiceName();
                        ApiClient.loadImage(voiceName, new ThirdPersonMineListener(activity, 5),
                                new ThirdPersonMineClickHandler(this, 5), new CallbackDispatcher(12, activity),
                                new ThirdPersonMineClickHandler(this, 6), new ThirdPersonMineUpdateTask(this, 0));
                    }
                }
                default -> {
                }
            }
        }
    }

    /**
     * Each broadcast names one changed field in the "field" extra. The new value is read from
     * currentUser, not from the intent, and only the views for that field are updated.
     */
    public final class ProfileUpdateReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("club.bradelix.dianjian.broadcast_local_update_user_info")) {
                String field = intent.getStringExtra("field");
                switch (field) {
                    case "albums" -> {
                        // The current page is kept if it still exists, otherwise it is clamped to
                        // the last page: on page 4 with a new list of 3, it moves to page 2.
                        int currentItem = albumPager.getCurrentItem();
                        albumUrls.clear();
                        if (!AppUtils.isEmpty(currentUser.getAlbums())) {
                            albumUrls.addAll(Arrays.asList(currentUser.getAlbums().split(",")));
                            if (currentItem >= albumUrls.size()) {
                                currentItem = albumUrls.size() - 1;
                            }
                            albumPagerAdapter.notifyDataSetChanged();
                            albumPager.setCurrentItem(currentItem);
                            thumbAdapter.notifyDataSetChanged();
                            thumbList.smoothScrollToPosition(currentItem);
                        } else {
                            // With the albums cleared, the avatar becomes the single page again,
                            // matching onCreate.
                            albumUrls.add(currentUser.getAvatar());
                            albumPagerAdapter.notifyDataSetChanged();
                            thumbAdapter.notifyDataSetChanged();
                        }
                        if (albumUrls.size() > 1) {
                            thumbList.setVisibility(View.VISIBLE);
                        } else {
                            thumbList.setVisibility(View.INVISIBLE);
                        }
                    }
                    case "avatar" -> {
                        // The avatar fills page 0 only when there are no albums, so only then is
                        // that page replaced.
                        if (AppUtils.isEmpty(currentUser.getAlbums())) {
                            albumUrls.set(0, currentUser.getAvatar());
                            albumPagerAdapter.notifyDataSetChanged();
                        }
                        // Copying into profileUser first makes loadAvatar see a new URL and
                        // reload.
                        profileUser.setAvatar(currentUser.getAvatar());
                        loadAvatar();
                    }
                    case "gender" -> applyGenderStyle(currentUser.getGender());
                    case "slogan" -> {
                        if (AppUtils.isEmpty(currentUser.getSlogan())) {
                            if (sloganText.getVisibility() == View.VISIBLE) {
                                sloganText.setVisibility(View.GONE);
                            }
                        } else {
                            if (sloganText.getVisibility() != View.VISIBLE) {
                                sloganText.setVisibility(View.VISIBLE);
                            }
                            sloganText.setText(currentUser.getSlogan());
                        }
                        // The same UI task that runs after an avatar load is posted again, because
                        // the slogan's visibility or text may have changed the header height.
                        bodyLayout.post(new ThirdPersonMineUiTask(ThirdPersonMineActivity.this, 1));
                    }
                    case "age" -> ageText.setText(String.valueOf(AppUtils.getAgeYears(currentUser.getBirthday())));
                    case "nickname" -> {
                        nicknameText.setText(currentUser.getNickname());
                        ((TextView) findViewById(R.id.banner_nick)).setText(currentUser.getNickname());
                    }
                    // The voice view is refreshed first, which may create the player. The data
                    // source is then dropped and voiceInitialized cleared, so the next play loads
                    // the new file, and the spin and progress are reset.
                    case "voice" -> {
                        updateVoiceView(currentUser);
                        if (voicePlayer != null) {
                            voicePlayer.reset();
                            voiceInitialized = false;
                            if (rotateAnimator != null && rotateAnimator.isStarted()) {
                                rotateAnimator.end();
                            }
                            avatarImage.setRotation(0f);
                            voiceProgress.setProgress(0f);
                        }
                    }
                    default -> {
                    }
                }
            }
        }
    }


    /**
     * Thumbnail strip adapter over albumUrls; each item is loaded at 40 dp square, and the result
     * goes to RoundedAvatarCallback with the URL, holder and position.
     */
    public final class TPMThumbAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public final ThirdPersonMineActivity activity = ThirdPersonMineActivity.this;
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dy_item_thumb_v_2, parent, false);
            return new TPMThumbAdapter.ThumbnailViewHolder(view);
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            TPMThumbAdapter.ThumbnailViewHolder viewHolder = (TPMThumbAdapter.ThumbnailViewHolder) holder;

            int targetSize = (int) (40 * density);
            // The URL is set as the thumb's tag before the asynchronous load starts.
            String url = albumUrls.get(position);

            viewHolder.thumb.setTag(url);

            ImageUtils.loadRemoteBitmap(UrlUtils.resolveUrl(url),
                    ThirdPersonMineActivity.this, targetSize, targetSize,
                    new RoundedAvatarCallback(this, url, viewHolder, position));
        }

        @Override
        public int getItemCount() {
            return albumUrls.size();
        }

        /**
         * Holds one rounded thumbnail; taps go to the shared ClickHandler class with code 11 and
         * this holder.
         */
        public final class ThumbnailViewHolder extends RecyclerView.ViewHolder {
            public final TPMThumbAdapter adapter = TPMThumbAdapter.this;
            public ShapeDrawableImageView thumb;

            public ThumbnailViewHolder(View itemView) {
                super(itemView);

                thumb = (ShapeDrawableImageView) itemView.findViewById(R.id.cover_thumb);
                thumb.setOnClickListener(new app.callbacks.ClickHandler(11, this));
            }
        }
    }

    /**
     * Full-size album page adapter over albumUrls. Each page loads its resolved URL into the
     * holder's photo, and taps go to ClickHandler code 10.
     */
    public final class TPMAlbumPagerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public final ThirdPersonMineActivity activity = ThirdPersonMineActivity.this;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dy_item_photo_v_2, parent, false);
            return new TPMAlbumPagerAdapter.PhotoViewHolder(view);
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            TPMAlbumPagerAdapter.PhotoViewHolder viewHolder =
                    (TPMAlbumPagerAdapter.PhotoViewHolder) holder;
            String albumPath = albumUrls.get(position);
            String resolvedUrl = UrlUtils.resolveUrl(albumPath);
            ImageUtils.loadUgcImage(resolvedUrl, ThirdPersonMineActivity.this, viewHolder.photo, null);
        }

        @Override
        public int getItemCount() {
            return albumUrls.size();
        }

        public final class PhotoViewHolder extends RecyclerView.ViewHolder {
            public final TPMAlbumPagerAdapter adapter = TPMAlbumPagerAdapter.this;
            public ImageView photo;

            public PhotoViewHolder(View itemView) {
                super(itemView);
                photo = (ImageView) itemView.findViewById(R.id.cover_photo);
                photo.setOnClickListener(new app.callbacks.ClickHandler(10, this));
            }
        }
    }


    /**
     * Pull-up-to-load controller for the bottom of the post list. Half of an upward drag becomes
     * the GIF container's bottom margin, and the list scrolls by the same amount to keep its end
     * in view.
     */
    public final class PagerScrollCallback implements StickyNavLayout.PullUpLoadingMoreController {
        public final ThirdPersonMineActivity activity = ThirdPersonMineActivity.this;
        public GifImageView gifView;
        public GifDrawable gifDrawable;
        /**
         * Field initializers run when the callback is constructed, so gifContainer must already be
         * set.
         */
        public ViewGroup.MarginLayoutParams containerParams = (ViewGroup.MarginLayoutParams) gifContainer.getLayoutParams();
        public final int dragLimit = (int) (ThirdPersonMineActivity.this.density * 60);

        @Override
        public boolean isPulledEnough(float deltaY) {
            // deltaY is negative when dragging up. At density 3 the limit is 180 px, so a drag of
            // -400 gives a margin of 200 and counts as pulled enough. A downward move collapses
            // any margin to 0.
            int halfDelta = (int) (deltaY / 2f);
            if (deltaY <= 0) {
                containerParams.bottomMargin = -halfDelta;
                gifContainer.setLayoutParams(containerParams);
                postRecycler.scrollBy(0, containerParams.bottomMargin);
            } else if (containerParams.bottomMargin > 0) {
                containerParams.bottomMargin = 0;
                gifContainer.setLayoutParams(containerParams);
            }

            return -halfDelta >= dragLimit;
        }

        @Override
        public void cancelLoadMore() {
            int currentMargin = containerParams.bottomMargin;
            if (currentMargin > 0) {
                ImageUtils.animateValue(200, new int[]{currentMargin, 0},
                        new AnimatorUpdateDispatcher(6, this), null);
            }
        }

        @Override
        public void onLoadMore() {
            // The GIF view and drawable are looked up once and the drawable is stopped. Each load
            // then starts it again and shows the view.
            if (gifView == null) {
                gifView = (GifImageView) gifContainer.findViewById(R.id.gif_view);
                gifDrawable = (GifDrawable) gifView.getDrawable();
                gifDrawable.stop();
            }
            gifDrawable.start();
            gifView.setVisibility(View.VISIBLE);

            int bottomMargin = containerParams.bottomMargin;
            if (bottomMargin > 0) {
                ImageUtils.animateValue(200, new int[]{bottomMargin, 0},
                        new AnimatorUpdateDispatcher(6, this), null);
            }

            // The loading task runs on a new plain thread, not the UI thread.
            new Thread(new ThirdPersonMineTask(this, 0)).start();
        }
    }

    /**
     * 表头回弹回调
     */
    public final class StickyNavCallback implements StickyNavLayout.PullDownRefreshingController {
        public final ThirdPersonMineActivity activity = ThirdPersonMineActivity.this, outer = ThirdPersonMineActivity.this;
        /**
         * These params and cardBaseTop are read once, in field initializers, so they reflect the
         * layout at the time the callback is constructed.
         */
        public final ViewGroup.LayoutParams headerParams = infoLayout.getLayoutParams();
        public final ViewGroup.MarginLayoutParams cardParams = (ViewGroup.MarginLayoutParams) arrowCard.getLayoutParams();
        /**
         * Pull distance, after halving, at which a refresh triggers: 80 dp, or 240 px at density
         * 3.
         */
        public final int dragLimit = (int) (ThirdPersonMineActivity.this.density * 80);
        /**
         * Set once the drag passes dragLimit, so the arrow's final pose is applied once rather
         * than on every move.
         */
        public boolean collapsed = false;
        /**
         * Top margin of the arrow card at rest: the header's bottom minus the card height.
         */
        public final int cardBaseTop = infoLayout.getBottom() - arrowCard.getHeight();

        @Override
        public void onRefresh() {

            animateHeaderToDefault();

            ValueAnimator rotator = ValueAnimator.ofFloat(180f, 180f + 359f);
            rotator.setInterpolator(new LinearInterpolator());
            rotator.setDuration(1000);
            rotator.setRepeatCount(ValueAnimator.INFINITE);
            rotator.addUpdateListener(new ThirdPersonMineAnimListener(this, 0));
            rotator.start();

            Thread dataLoader = new Thread(new AnimationTask(this, rotator, 0));
            dataLoader.start();
        }

        @Override
        public boolean canPullDown(float touchY, float totalDx, float totalDy) {
            if (stickyNavLayout.getScrollY() == 0) {
                if (touchY > infoLayout.getBottom() - bodyLayout.getHeight()) {
                    return true;
                } else {
                    return Math.abs(totalDy) > Math.abs(totalDx);
                }
            }
            return false;
        }

        @Override
        public boolean isPulledEnough(float deltaY) {
            int delta = (int) (deltaY / 2f);
            if (deltaY >= 0) {
                headerParams.height = headerHeight + delta;
                infoLayout.setLayoutParams(headerParams);

                if (delta > dragLimit) {
                    if (!collapsed) {
                        collapsed = true;
                        arrowCard.setAlpha(1.0f);
                        arrowImage.setRotation(180f);

                        cardParams.topMargin = cardBaseTop + dragLimit;
                        arrowCard.setLayoutParams(cardParams);
                    }
                } else {
                    collapsed = false;
                    cardParams.topMargin = cardBaseTop + delta;
                    arrowCard.setLayoutParams(cardParams);

                    float angle = (delta * 1f / dragLimit) * 180;
                    arrowImage.setRotation(angle);
                    arrowCard.setAlpha(delta * 1f / dragLimit);
                }
            } else {
                // On an upward move the header and the arrow are snapped back, each only if it is
                // still displaced.
                if (headerParams.height > headerHeight) {
                    headerParams.height = headerHeight;
                    infoLayout.setLayoutParams(headerParams);
                }

                if (cardParams.topMargin > cardBaseTop) {
                    cardParams.topMargin = cardBaseTop;
                    arrowCard.setLayoutParams(cardParams);

                    arrowImage.setRotation(0f);
                    arrowCard.setAlpha(0);
                }
            }
            // The delta equal to the limit also returns true, although that case took the follow
            // branch above.
            return delta >= dragLimit;
        }

        @Override
        public void cancelRefresh() {
            animateHeaderToDefault();

            animateTopMarginReset(null, true);
        }

        /**
         * Animates the header height from its current value to headerHeight over 200 ms. For
         * example, a height of 1600 px returns to 1440 px.
         */
        public final void animateHeaderToDefault() {
            int[] heightRange = new int[]{headerParams.height, headerHeight};
            ThirdPersonMineAnimListener updater = new ThirdPersonMineAnimListener(this, 1);
            NullableAnimationEndListener stateReset = new NullableAnimationEndListener();
            ImageUtils.animateValue(200, heightRange, updater, stateReset);
        }

        /**
         * When the card sits below its base, the margin animates back over 200 ms. The handler
         * gets the starting excess, rotation and alpha, and refreshTask, which may be null, is
         * passed to the end listener. Otherwise the arrow is reset at once, and alpha is cleared
         * only when highlightOnly is true.
         */
        public final void animateTopMarginReset(Runnable refreshTask, boolean highlightOnly) {
            int excessMargin = cardParams.topMargin - cardBaseTop;
            if (excessMargin > 0) {
                float initialRotation = arrowImage.getRotation();
                float initialAlpha = arrowCard.getAlpha();
                int[] marginRange = new int[]{cardParams.topMargin, cardBaseTop};
                AnimatorUpdateHandler updateHandler = new AnimatorUpdateHandler(this, excessMargin, highlightOnly, initialRotation, initialAlpha, 0);
                AnimationEndListener endListener = new AnimationEndListener((AnimationTask) refreshTask);
                ImageUtils.animateValue(200, marginRange, updateHandler, endListener);
            } else {
                arrowImage.setRotation(0f);
                if (highlightOnly) {
                    arrowCard.setAlpha(0);
                }
            }
        }
    }
}
