/*
 * Turns a paged list of square posts into RecyclerView rows through plain createViewHolder and
 * bindViewHolder methods rather than by extending RecyclerView.Adapter. The constructor fixes card
 * and video sizes from the screen width; createViewHolder picks one holder class per view type,
 * and bindViewHolder fills the shared header, counters, topics and latest comments before
 * branching on reposts versus the post type. Video posts share one player, playingId, progressMap
 * and the tip toolbar, which initToolbar must build before any playback or slide call. targetSeq
 * marks a post to highlight on bind, and replySeq and replyPid feed the next comment dialog.
 */
package app.post;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.activity.BaseActivity;
import club.bradelix.dianjian.activity.RecTopicActivity;
import club.bradelix.dianjian.activity.ThirdPersonMineActivity;
import club.bradelix.dianjian.base.DYApplication;
import club.bradelix.dianjian.customview.CircleProgressView;
import club.bradelix.dianjian.customview.CircularImageView;
import club.bradelix.dianjian.customview.CommentInputLayer;
import club.bradelix.dianjian.customview.FlowLayout;
import club.bradelix.dianjian.customview.ImageViewWithCallbacks;
import club.bradelix.dianjian.customview.VPFrameLayoutWithElasticEdge;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import club.bradelix.dianjian.customview.ViewpagerCarouselIndicator;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.ApiClient;
import app.api.AudioPlayer;
import app.api.EmojiParser;
import app.api.NavigationHelper;
import app.listener.BaseClickListener;
import app.account.AccountManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.callbacks.ActionConsumer;
import app.callbacks.ItemMenuAction;
import app.callbacks.ActionTask2;
import app.callbacks.AnimatorUpdateDispatcher;
import app.callbacks.ClickHandler;
import app.callbacks.DispatchCallback;
import app.callbacks.MultiActionCallback;
import inputcontent.CallbackDispatcher;
import app.home.MineFragment;
import app.util.IdGenerator;
import com.bumptech.glide.load.model.GlideUrl;
import app.model.Callback;
import app.model.Pair2;
import app.model.PairConsumer;
import app.model.Post;
import app.model.SquarePost;
import app.model.Topic;
import app.model.User;
import crash.report.UrlUtils;
import app.tasks.ProgressUpdater;
import app.ui.ActionSheetDialog;
import app.ui.ClickableUserSpan;
import app.ui.CommentInputOverlay;
import app.ui.CommentPanel;
import app.ui.CommentUpdateTask;
import app.ui.SpanTouchListener;
import app.ui.SwipeTouchHandler;
import app.net.AppUtils;
import app.net.ImageUtils;

public final class SquareFeedAdapter {
    /**
     * Static, so one pending like blocks like taps in every instance. The like click sets it and
     * returns early while it is true; nothing in this class clears it.
     */
    public static volatile boolean likeBusy;
    public static volatile boolean tapLocked;
    /**
     * Part of the tip toolbar. Tapping it opens the profile of the post whose audio is selected,
     * and only when playingId is set.
     */
    public ImageView floatAvatar;
    /**
     * Marks that the banner row has been given its topic list. bindViewHolder skips reassigning
     * topics while it is true and the banner adapter already holds a list; setTopicBannerShown
     * resets it.
     */
    public boolean topicsLoaded;
    /**
     * When non-null, a comment tap hands it a deferred ItemMenuAction instead of opening the
     * comment dialog directly.
     */
    public Callback<Runnable> pendingComment;
    /**
     * When non-null, a forward tap hands it a deferred DeleteTask instead of opening the repost
     * input directly.
     */
    public Callback<Runnable> pendingRepost;
    public int clickedIndex;
    public PairConsumer<RecyclerView.Adapter, MotionEvent> touchRouter;
    /**
     * Seq of the post to highlight on bind. It is compared with SquarePost.getSeq through equals,
     * so a null value highlights nothing; a forward tap clears it.
     */
    public Integer targetSeq;
    /**
     * Reply target consumed by showCommentDialog, which passes it to the CommentPanel and then
     * nulls it. showRepostDialog also nulls it, and a highlighted bind schedules ItemUpdateTask
     * only while it is set.
     */
    public Integer replySeq;
    /**
     * Passed with replySeq to the next CommentPanel and cleared right after, so it applies to one
     * dialog only.
     */
    public Integer replyPid;
    /**
     * Created by the first startPlayback call and reused for every video post after that. It is
     * null until then, which the click and stop paths check before use.
     */
    public AudioPlayer player;
    /**
     * The toolbar and the three views below are assigned only in initToolbar. slideToolbar,
     * onLayoutReady and the playback listeners dereference them, so initToolbar must run before
     * any of those.
     */
    public LinearLayout toolbar;
    public ViewGroup.MarginLayoutParams toolbarParams;
    public FrameLayout slidePanel;
    public ImageView playIcon;
    public boolean highlightShown = false;
    /**
     * Id of the post whose audio was last selected, or -1 when none. It is set in the video click
     * handler and read by startPlayback, recordProgress, findPlayingHolder and binding.
     */
    public volatile long playingId = -1L;
    /**
     * Per post id, holds the last saved playback position in milliseconds and its fraction of the
     * duration, for example (30000, 0.25f) for a 120 s track. Bind restores the progress ring from
     * the fraction, and startPlayback seeks to the position.
     */
    public final HashMap<Long, Pair2<Integer, Float>> progressMap = new HashMap<>();
    public volatile boolean prepared = false;
    /**
     * Blocks overlapping toolbar slides: slideToolbar sets it and returns at once while it is
     * true.
     */
    public boolean animating = false;
    /**
     * Whether the topic banner row is present. bindViewHolder hides the divider of position 2
     * while it is true.
     */
    public boolean topicBannerShown = false;
    public int scrollTarget = -1;
    public final RecyclerView recyclerView;
    /**
     * Top margin read from R.dimen.square_topic_cell_top_y. It is applied to a post's topic row
     * only when that post has topics.
     */
    public final int itemTopMargin;
    public final BaseActivity activity;
    /**
     * True when hosted by MineFragment or ThirdPersonMineActivity. PostHolder then hides the
     * avatar and name and restyles the time.
     */
    public final boolean isThirdPerson;
    public final float density;
    public final int screenWidth;
    public final List<SquarePost> posts;
    public final User currentUser;
    /**
     * The card, thumbnail, text and video sizes below are fixed once in the constructor from the
     * screen width and density, and every holder shares them.
     */
    public final int thumbCardWidth;
    public final int thumbCardHeight;
    public final int thumbImageHeight;
    public final int collapsedTextHeight;
    public final int expandedTextHeight;
    public final int videoWidth;
    public final int videoHeight;

    /**
     * Fragment variant: the activity comes from fragment.getActivity() and the tip toolbar is not
     * built, so the caller must call initToolbar with a parent.
     */
    public SquareFeedAdapter(Fragment fragment, RecyclerView recyclerView, PagedList squarePosts, User currentUser) {
        this(fragment, null, recyclerView, squarePosts, currentUser);
    }

    /**
     * The list must be a PagedList at runtime; any other ArrayList makes the cast throw
     * ClassCastException.
     */
    public SquareFeedAdapter(BaseActivity activity, RecyclerView recyclerView, ArrayList squarePosts, User currentUser) {
        this(null, activity, recyclerView, (PagedList) squarePosts, currentUser);
    }

    /**
     * When both fragment and activity are given, the activity supplies the context and the
     * fragment decides isThirdPerson. When both are null, the fragment dereference throws.
     */
    public SquareFeedAdapter(Fragment fragment, BaseActivity activity, RecyclerView recyclerView, PagedList posts, User currentUser) {
        this.recyclerView = recyclerView;
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        itemTopMargin = recyclerView.getContext().getResources().getDimensionPixelSize(R.dimen.square_topic_cell_top_y);
        this.activity = activity != null ? activity : (BaseActivity) fragment.getActivity();
        if (fragment != null) {
            isThirdPerson = fragment instanceof MineFragment;
        } else {
            isThirdPerson = activity instanceof ThirdPersonMineActivity;
        }
        density = ImageUtils.getScreenDensity(this.activity);
        screenWidth = ImageUtils.getScreenWidth(this.activity);
        this.posts = posts;
        this.currentUser = currentUser;
        // Worked example at 1080 px width and density 3. The card is 723 by 1169 (0.67 of the
        // width, then width divided by 0.618) and the thumbnail is 446 high. With 150 px of bottom
        // space, text gets 573 px beside a thumbnail or 1019 px without one. The video card is 604
        // by 785.
        double width = screenWidth;
        thumbCardWidth = (int) (0.67 * width);
        thumbCardHeight = (int) (thumbCardWidth / 0.618);
        thumbImageHeight = (int) (thumbCardHeight * 0.382);
        int bottomSpace = (int) (density * 50.0F);
        collapsedTextHeight = thumbCardHeight - thumbImageHeight - bottomSpace;
        expandedTextHeight = thumbCardHeight - bottomSpace;
        videoWidth = (int) (width * 0.56);
        videoHeight = (int) (videoWidth * 1.3);
        // Registers two PostRefreshTask instances in the activity's callback lists: mode 0 for
        // pause and mode 1 for destroy.
        this.activity.pauseCallbacks.add(new PostRefreshTask(this, 0));
        this.activity.destroyCallbacks.add(new PostRefreshTask(this, 1));
        // Only the activity path builds the tip toolbar here, and it does so with no parent view.
        if (fragment == null) {
            initToolbar(null);
        }
    }

    /**
     * Creates the tip toolbar through the activity and caches its margin params for sliding. One
     * PlaybackControlListener is wired to the slide cover, the body and the floating cover.
     */
    public final void initToolbar(ViewGroup vp) {
        LinearLayout layout = toolbar = activity.createTipLayout(vp);
        PlaybackControlListener listener = new PlaybackControlListener();
        toolbarParams = ((ViewGroup.MarginLayoutParams) layout.getLayoutParams());
        slidePanel = ((FrameLayout) toolbar.findViewById(R.id.post_tip_slide_cover));
        View tipBody = (FrameLayout) toolbar.findViewById(R.id.post_tip_body);
        playIcon = ((ImageView) toolbar.findViewById(R.id.post_tip_play_icon));
        floatAvatar = ((ImageView) toolbar.findViewById(R.id.post_tip_float_cover));
        slidePanel.setOnClickListener(listener);
        tipBody.setOnClickListener(listener);
        floatAvatar.setOnClickListener(listener);
    }

    /**
     * Animates the toolbar's right margin over 180 ms. Collapsing moves it to minus the width not
     * covered by the slide panel, leaving only the panel on screen; for a 600 px toolbar with a
     * 120 px panel the target is -480. Expanding returns it to 0. AnimatorEndListener receives
     * endCallback, which may be null.
     */
    public final void slideToolbar(ViewTask endCallback, boolean toLeft) {
        if (animating) return;
        animating = true;
        ImageUtils.animateValue(180, new int[]{toolbarParams.rightMargin, toLeft ? 0 : -(toolbar.getWidth() - slidePanel.getWidth())}, new AnimatorUpdateDispatcher(14, this), new AnimatorEndListener(this, endCallback));
    }

    /**
     * Runs only once the toolbar has a measured width, because the collapse target depends on that
     * width. It stops any playing audio and then collapses the toolbar.
     */
    public final void onLayoutReady() {
        if (toolbar.getWidth() != 0) {
            stopPlayerIfActive();
            slideToolbar(null, false);
        }
    }

    /**
     * Stops playback only when a post is selected and the player is playing. If that post's row is
     * not laid out, findPlayingHolder yields null and nothing is paused.
     */
    public final void stopPlayerIfActive() {
        AudioPlayer player = this.player;
        if (player != null && player.isPlaying() && this.player.isPlaying() && playingId != -1L) {
            VideoPostHolder playingHolder = findPlayingHolder();
            if (playingHolder != null) VideoPostHolder.stopPlayback(playingHolder);
        }
    }

    /**
     * Handles the three tip toolbar targets. The floating cover opens the playing post's author,
     * the body toggles play and pause, and the slide cover toggles the toolbar between collapsed
     * and expanded.
     */
    public final class PlaybackControlListener implements View.OnClickListener {
        public final SquareFeedAdapter adapter = SquareFeedAdapter.this;
        @Override
        public final void onClick(View v) {
            switch (v.getId()) {
                case R.id.post_tip_float_cover -> {
                    if (playingId == -1L) return;
                    SquarePost post = posts.get(indexOfPost(playingId));
                    NavigationHelper.loadUser(post.getUid(), post.getSeq(), null, null);
                }
                case R.id.post_tip_body -> {
                    if (playingId != -1L) {
                        // With the row on screen, pausing goes through stopPlayback, which pauses
                        // the disc, saves progress and sets the play icon; the toolbar then
                        // collapses. Resuming resumes a paused disc or starts it.
                        VideoPostHolder vh = findPlayingHolder();
                        // 更新holder对应的video状态信息
                        if (vh != null) {
                            if (player.isPlaying()) {
                                VideoPostHolder.stopPlayback(vh);
                                slideToolbar(new ViewTask(this, 0), false);
                                playIcon.setImageDrawable(activity.getDrawable(R.drawable.post_icon_play));
                            } else {
                                player.play();
                                if (vh.rotateAnimator.isPaused()) vh.rotateAnimator.resume();
                                else vh.rotateAnimator.start();
                                playIcon.setImageDrawable(activity.getDrawable(R.drawable.post_icon_pause));
                            }
                            return;
                        }
                        // 更新holder的player
                        if (player.isPlaying()) {
                            player.pause();
                            playIcon.setImageDrawable(activity.getDrawable(R.drawable.post_icon_play));
                            slideToolbar(new ViewTask(this, 1), false);
                        } else {
                            player.play();
                            playIcon.setImageDrawable(activity.getDrawable(R.drawable.post_icon_pause));
                        }
                    }
                }
                // A non-zero right margin means the toolbar is collapsed, so this expands it;
                // otherwise it collapses.
                case R.id.post_tip_slide_cover -> slideToolbar(null, toolbarParams.rightMargin != 0);
                default -> {
                }
            }
        }
    }

    /**
     * Maps view types to holders: 0 repost, 1 images, 3 video, 4 text card, 5 plain text, and 1025
     * topic banner. Any other type, including 2, yields null.
     */
    public final RecyclerView.ViewHolder createViewHolder(RecyclerView parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        switch (viewType) {
            case 0:
                viewHolder = new ForwardPostHolder(inflate(R.layout.view_post_mod_forward, parent));
                break;
            case 1:
                viewHolder = new ImagesPostHolder(inflate(R.layout.view_post_mod_image, parent));
                break;
            case 3:
                viewHolder = new VideoPostHolder(inflate(R.layout.view_post_mod_video, parent));
                break;
            case 4:
                viewHolder = new SimpleCardHolder(inflate(R.layout.view_post_mod_text_card, parent));
                break;
            case 5:
                viewHolder = new TextPostHolder(inflate(R.layout.view_post_mod_text, parent));
                break;
            case 1025:
                viewHolder = new TopicBannerHolder(inflate(R.layout.view_square_header_topic_banner, parent));
                break;
            default:
                viewHolder = null;
                break;
        }
        return viewHolder;
    }

    /**
     * Linear search by post id. Negative ids, including playingId's -1, return -1 without
     * scanning, and null entries in the paged list are skipped.
     */
    public final int indexOfPost(long postId) {
        if (postId < 0L) return -1;
        for (int i = 0; i < posts.size(); i++) {
            SquarePost p = posts.get(i);
            if (p != null && p.getId() == postId)
                return i;
        }
        return -1;
    }

    /**
     * Hands a repost to the publisher under KEY_POST, like the post screens. A non-null prevForwardList is sent as the existing chain.
     * Otherwise a snapshot of the original post and its author is embedded. put can throw
     * JSONException.
     */
    public final void postForward(long forwardPid, String txt, JSONObject prevForwardList, SquarePost post) throws JSONException {
        Intent intent = new Intent("club.bradelix.dianjian.broadcast_local_post_square_post");
        JSONObject message = new JSONObject();
        message.put("forwardPid", forwardPid);
        message.put("type", 1);
        message.put("txt", txt);
        // 取出输入框中记录的@用户并清空
        HashMap atMap = activity.commentInput.commentInput.getSoftKeyboardController().mentionHelper.atMap;
        HashMap atMapCopy = new HashMap<>(atMap);
        atMap.clear();
        if (atMapCopy.size() > 0) {
            message.put("atMap", new JSONObject(atMapCopy));
        }
        // Each message gets a fresh client sequence from IdGenerator.
        message.put("clientSeq", IdGenerator.nextId());
        if (prevForwardList != null) {
            message.put("prevForwardListObj", prevForwardList);
        } else {
            // Without an existing chain, the original post's fields are embedded, with time as
            // epoch milliseconds. For the author, only avatar, nickname and uid are included.
            JSONObject originPost = new JSONObject();
            originPost.put("id", post.getId());
            originPost.put("uid", post.getUid());
            originPost.put("txt", post.getTxt());
            originPost.put("files", post.getFiles());
            originPost.put("extra", post.getExtra());
            originPost.put("type", post.getType());
            originPost.put("time", post.getTime().getTime());
            User user = post.getUser();
            JSONObject userObj = new JSONObject();
            userObj.put("avatar", user.getAvatar());
            userObj.put("nickname", user.getNickname());
            userObj.put("uid", user.getUid());
            originPost.put("user", userObj);
            message.put("originPost", originPost);
        }
        AccountManager.put(message, AccountManager.KEY_POST);
        // The local broadcast carries no extras and goes out after the draft is stored.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        // After sending, the input layer is hidden and its keyboard panel is switched to 0.
        CommentInputLayer inputLayer = activity.commentInput.commentInput;
        inputLayer.hide();
        inputLayer.getSoftKeyboardController().switchPanel(0);
    }

    /**
     * Binds one row. The holder must match the post's kind as produced by createViewHolder, or the
     * casts below throw ClassCastException.
     */
    public final void bindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SquarePost post = posts.get(position);
        // A post without an author is shown as the current user's, and the post object keeps that
        // user.
        if (post.getUser() == null) post.setUser(currentUser);
        // Types below 1024 are posts that share PostHolder; 1025 is the topic banner.
        if (post.getType() < 1024) {
            PostHolder ph = (PostHolder) holder;
            ph.nameView.setText(post.getUser().getNickname());
            Date now = new Date();
            // The time is formatted relative to the moment of binding.
            ph.timeView.setText(AppUtils.formatChatTime(now, post.getTime()));
            ImageUtils.loadAvatar(post.getUser().getAvatar(), activity, ph.avatarView);
            // Status 1 hides the follow button and any other status shows it. Visibility is
            // written only when it changes, here and throughout this method.
            if (post.getStatus() == 1) {
                if (ph.followButton.getVisibility() == View.VISIBLE) {
                    ph.followButton.setVisibility(View.GONE);
                }
            } else if (ph.followButton.getVisibility() != View.VISIBLE) {
                ph.followButton.setVisibility(View.VISIBLE);
            }
            // 点赞按钮状态
            ph.likeCountView.setText(String.valueOf(post.getLikeCount()));
            // A liked value of 1 shows the liked icon; any other value shows the plain one.
            if (post.getLiked() == 1) {
                ph.likeIcon.setImageDrawable(activity.getDrawable(R.drawable.post_icon_explode));
            } else {
                ph.likeIcon.setImageDrawable(activity.getDrawable(R.drawable.post_icon_mini_like));
            }
            // 评论按钮
            ph.commentCountView.setText(String.valueOf(post.getCommentCount()));
            ph.forwardCountView.setText(String.valueOf(post.getForwardCount()));
            // 地址条目
            if (AppUtils.isEmpty(post.getAddress())) {
                if (ph.addressBox.getVisibility() == View.VISIBLE) {
                    ph.addressBox.setVisibility(View.GONE);
                }
            } else {
                if (ph.addressBox.getVisibility() != View.VISIBLE) {
                    ph.addressBox.setVisibility(View.VISIBLE);
                }
                ph.addressView.setText(post.getAddress());
            }
            //分割线
            if (position == 2) {
                if (topicBannerShown && ph.dividerView.getVisibility() == View.VISIBLE) {
                    ph.dividerView.setVisibility(View.GONE);
                } else if (!topicBannerShown && ph.dividerView.getVisibility() != View.VISIBLE) {
                    ph.dividerView.setVisibility(View.VISIBLE);
                }
            } else if (ph.dividerView.getVisibility() != View.VISIBLE) {
                ph.dividerView.setVisibility(View.VISIBLE);
            }
            // topic条目
            bindTopics(ph.topicFlow, post.getTopicList());
            //最新评论条目
            bindLatestComments(ph.commentsBox, post.getLatestComments());

            // -----------------------------------各类动态区分化处理-----------------------------------
            /* 转发动态 */
            if (post.getForwardPid() != null) {
                try {
                    ForwardPostHolder fph = ((ForwardPostHolder) ph);
                    JSONObject forwardList = post.getForwardList();
                    JSONArray forwardArr = forwardList.getJSONArray("list");
                    JSONObject atList = new JSONObject();
                    ArrayList<Pair2<Integer, Integer>> errPos = new ArrayList<>(forwardArr.length());
                    ArrayList<StringBuilder> contents = new ArrayList<>(forwardArr.length());
                    // Builds one text segment per chain entry. Entries after the first get a
                    // //@nickname： prefix. An entry with a negative id, or a uid not above
                    // 10,000,000, becomes // plus a deletedPostHint message, and its index and
                    // hint length are kept in errPos.
                    for (int i = 0; i < forwardArr.length(); i++) {
                        StringBuilder builder = new StringBuilder();
                        JSONObject cursor = forwardArr.getJSONObject(i);
                        long id = cursor.optLong("id", 0L);
                        long uid = cursor.optLong("uid", 0L);
                        if (id < 0L || uid <= 10_000_000L) {
                            // id为负数或者作者为异常值,转为明文并加上"//"分隔
                            String errTxt = deletedPostHint(id, uid);
                            builder.append("//");
                            errPos.add(new Pair2<>(i, errTxt.length()));
                            contents.add(builder.append(errTxt));
                        } else {
                            if (i > 0) {
                                builder.append("//@").append(cursor.getString("nickname")).append("：");
                            }
                            String content = cursor.getString("txt");
                            // An empty text is shown as the repost label instead.
                            builder.append("".equals(content) ? "转发" : content);
                            // atList的拼接
                            if (cursor.has("atList")) {
                                JSONObject atListInner = cursor.getJSONObject("atList");
                                Iterator<String> atIt = atListInner.keys();
                                while (atIt.hasNext()) {
                                    String key = atIt.next();
                                    atList.put(key, atListInner.getLong(key));
                                }
                            }
                            contents.add(builder);
                        }
                    }
                    // 构建转发文本
                    SpannableStringBuilder forwardContentBuilder = new SpannableStringBuilder();
                    int off = 0;
                    for (int i = 0; i < contents.size(); i++) {
                        if (errPos.size() > off && errPos.get(off).first == i) {
                            errPos.get(off).first = forwardContentBuilder.length() + 2;
                            off++;
                        }
                        String content = contents.get(i).toString();
                        forwardContentBuilder.append(buildMentionText(ImageUtils.getFontHeight(fph.forwardText), content, atList));
                    }
                    // When truncated, " ......" is appended, and its last six characters (the
                    // dots) are grayed.
                    boolean hasOmission = forwardList.getBoolean("truncate");
                    if (hasOmission) forwardContentBuilder.append(" ......");
                    if (hasOmission)
                        forwardContentBuilder.setSpan(new ForegroundColorSpan(Color.GRAY), forwardContentBuilder.length() - 6, forwardContentBuilder.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    for (Pair2<Integer, Integer> range : errPos) {
                        forwardContentBuilder.setSpan(new ForegroundColorSpan(Color.rgb(0xaa, 0xaa, 0xaa)), range.first, range.first + range.second, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                    // Max lines are lifted before setText so that a first measurement counts every
                    // line.
                    fph.forwardText.setMaxLines(Integer.MAX_VALUE);
                    fph.forwardText.setText(forwardContentBuilder);
                    fph.forwardTouchRouter.setText(forwardContentBuilder);
                    // 判断是否隐藏展开按钮
                    if (post.getTxtLineCount() == null) {
                        fph.forwardText.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        post.setTxtLineCount(fph.forwardText.getLineCount());
                    }
                    // A null txtOpen means the reader never toggled this post. Over six lines, it
                    // starts collapsed at six with the expand label; otherwise the button is
                    // hidden. Example: 9 lines show 6 with the expand label. Once toggled, the
                    // button always shows and the saved state decides the limit and label.
                    if (post.getTxtOpen() == null) {
                        if (post.getTxtLineCount() > 6) {
                            if (fph.forwardExpandButton.getVisibility() != View.VISIBLE)
                                fph.forwardExpandButton.setVisibility(View.VISIBLE);
                            fph.forwardText.setMaxLines(6);
                            fph.forwardExpandButton.setText("展开");
                        } else if (fph.forwardExpandButton.getVisibility() == View.VISIBLE)
                            fph.forwardExpandButton.setVisibility(View.GONE);
                    } else {
                        if (fph.forwardExpandButton.getVisibility() != View.VISIBLE)
                            fph.forwardExpandButton.setVisibility(View.VISIBLE);
                        if (post.getTxtOpen()) {
                            if (fph.forwardText.getMaxLines() != Integer.MAX_VALUE)
                                fph.forwardText.setMaxLines(Integer.MAX_VALUE);
                            fph.forwardExpandButton.setText("收起");
                        } else {
                            if (fph.forwardText.getMaxLines() == Integer.MAX_VALUE)
                                fph.forwardText.setMaxLines(6);
                            fph.forwardExpandButton.setText("展开");
                        }
                    }
                    // 被转发的动态
                    JSONObject innerPost = new JSONObject(forwardList.getString("post"));
                    // Without both id and uid, the real card is swapped for the hint card. Both
                    // visibilities change together, and only when the hint card is not yet
                    // visible.
                    if (!innerPost.has("id") || !innerPost.has("uid")) {
                        if (fph.forwardCardInner.getVisibility() != View.VISIBLE) {
                            fph.forwardCard.setVisibility(View.GONE);
                            fph.forwardCardInner.setVisibility(View.VISIBLE);
                        }
                        // 转发的内容不可用,显示提示文字
                        String errTxt = deletedPostHint(innerPost.optLong("id", 0L), innerPost.optLong("uid", 0L));
                        fph.forwardNameText.setText(errTxt);
                    } else {
                        if (fph.forwardCard.getVisibility() != View.VISIBLE) {
                            fph.forwardCard.setVisibility(View.VISIBLE);
                            fph.forwardCardInner.setVisibility(View.GONE);
                        }
                        JSONObject user = innerPost.getJSONObject("user");
                        ImageUtils.loadAvatar(user.getString("avatar"), activity, fph.forwardAvatar);
                        fph.forwardAuthorText.setText(user.getString("nickname"));
                        String formatTime = AppUtils.formatChatTime(new Date(), new Date(innerPost.getLong("time")));
                        fph.forwardTimeText.setText(formatTime);
                        // 根据被转发动态的类型来进行显示
                        switch (innerPost.getInt("type")) {
                            case 1 /* Type-图片动态 */ -> {
                                if (fph.forwardImageBox.getVisibility() != View.VISIBLE)
                                    fph.forwardImageBox.setVisibility(View.VISIBLE);
                                if (fph.forwardTextBox.getVisibility() == View.VISIBLE)
                                    fph.forwardTextBox.setVisibility(View.GONE);
                                if (fph.forwardVideoBox.getVisibility() == View.VISIBLE)
                                    fph.forwardVideoBox.setVisibility(View.GONE);
                                if (fph.forwardImage.getVisibility() != View.VISIBLE)
                                    fph.forwardImage.setVisibility(View.VISIBLE);
                                // 图片动态可能有文本内容
                                if (innerPost.has("txt")) {
                                    if (fph.forwardQuoteText.getVisibility() != View.VISIBLE)
                                        fph.forwardQuoteText.setVisibility(View.VISIBLE);
                                    JSONObject atListInner = innerPost.has("atList") ? new JSONObject(innerPost.getString("atList")) : null;
                                    fph.forwardQuoteText.setText(buildMentionText(ImageUtils.getFontHeight(fph.forwardQuoteText), innerPost.getString("txt"), atListInner));
                                } else if (fph.forwardQuoteText.getVisibility() == View.VISIBLE) {
                                    fph.forwardQuoteText.setVisibility(View.GONE);
                                }
                                // 显示第一张图
                                ViewGroup.LayoutParams imageParams = fph.forwardImage.getLayoutParams();
                                // The image height is 0.618 of the screen width minus 12 dp on
                                // each side. At 1080 px and density 3 that is (1080 - 72) x 0.618
                                // = 622 px.
                                imageParams.height = (int) ((screenWidth - density * 12.0F * 2.0F) * 0.618);
                                JSONArray innerFiles = new JSONArray(innerPost.getString("files"));
                                // Only the first image of the reposted post is shown.
                                String imageUrl = UrlUtils.resolveUrl(innerFiles.getJSONObject(0).getString("name"));
                                ImageUtils.loadUgcImage(imageUrl, activity, fph.forwardImage, null);
                            }
                            case 3 /* Type-视频动态 */ -> {
                                if (fph.forwardVideoBox.getVisibility() != View.VISIBLE)
                                    fph.forwardVideoBox.setVisibility(View.VISIBLE);
                                if (fph.forwardTextBox.getVisibility() == View.VISIBLE)
                                    fph.forwardTextBox.setVisibility(View.GONE);
                                if (fph.forwardImageBox.getVisibility() == View.VISIBLE)
                                    fph.forwardImageBox.setVisibility(View.GONE);
                                fph.forwardCoverTitle.setText(innerPost.optString("txt"));
                                // 清空旧图片
                                fph.forwardCoverImage.setImageDrawable(null);
                                fph.forwardCoverBadge.setImageDrawable(null);
                                JSONArray files = new JSONArray(innerPost.optString("files"));
                                // The cover is the second file when there are at least two;
                                // otherwise it is the author's avatar.
                                String coverUrl = files.length() > 1 ? files.optJSONObject(1).optString("name") : null;
                                if (coverUrl == null) coverUrl = user.optString("avatar");
                                String finalCoverUrl = coverUrl;
                                loadVideoCover(finalCoverUrl, fph.forwardCoverImage, fph.forwardCoverProgressView, fph.forwardCoverAvatar, fph.forwardCoverBadge);
                            }
                            case 4 /* Type-卡片动态 */ -> {
                                if (fph.forwardTextBox.getVisibility() != View.VISIBLE)
                                    fph.forwardTextBox.setVisibility(View.VISIBLE);
                                if (fph.forwardImageBox.getVisibility() == View.VISIBLE)
                                    fph.forwardImageBox.setVisibility(View.GONE);
                                if (fph.forwardVideoBox.getVisibility() == View.VISIBLE)
                                    fph.forwardVideoBox.setVisibility(View.GONE);
                                try {
                                    JSONObject innerExtra = new JSONObject(innerPost.getString("extra"));
                                    // Missing extra keys default to no full image, an opaque black
                                    // title and gravity tag 1 (left).
                                    boolean full = innerExtra.optBoolean("full", false);
                                    int titleColor = innerExtra.optInt("color", 0xFF000000);
                                    int gravity = innerExtra.optInt("gravity", 1);
                                    String innerFiles = innerPost.optString("files");
                                    // The thumbnail is the first file's name, or null when files
                                    // is empty; bindTextAndMedia treats null as no image.
                                    String thumbName = !AppUtils.isEmpty(innerFiles) ? (new JSONArray(innerFiles)).getJSONObject(0).getString("name") : null;
                                    fph.forwardThumb.setImageDrawable(null);
                                    fph.forwardThumbIcon.setImageDrawable(null);
                                    bindTextAndMedia(post, fph.forwardThumbText, fph.forwardThumb, fph.forwardThumbIcon, innerPost.getString("txt"), thumbName, full, titleColor, gravity);
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }
                            }
                            // Text reposts reuse the image box with the image hidden and only the
                            // quote text shown.
                            case 5 /* Type-文字动态 */ -> {
                                if (fph.forwardImageBox.getVisibility() != View.VISIBLE)
                                    fph.forwardImageBox.setVisibility(View.VISIBLE);
                                if (fph.forwardTextBox.getVisibility() == View.VISIBLE)
                                    fph.forwardTextBox.setVisibility(View.GONE);
                                if (fph.forwardVideoBox.getVisibility() == View.VISIBLE)
                                    fph.forwardVideoBox.setVisibility(View.GONE);
                                if (fph.forwardQuoteText.getVisibility() != View.VISIBLE)
                                    fph.forwardQuoteText.setVisibility(View.VISIBLE);
                                if (fph.forwardImage.getVisibility() == View.VISIBLE)
                                    fph.forwardImage.setVisibility(View.GONE);
                                JSONObject atListInner = innerPost.has("atList") ? new JSONObject(innerPost.getString("atList")) : null;
                                fph.forwardQuoteText.setText(buildMentionText(ImageUtils.getFontHeight(fph.forwardQuoteText), innerPost.getString("txt"), atListInner));
                            }
                            default -> {
                            }
                        }
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            } else {
                switch (post.getType()) {
                    case 1 /* Type-图片动态 */ -> {
                        ImagesPostHolder iph = (ImagesPostHolder) ph;
                        // 图片下方的文字
                        if (AppUtils.isEmpty(post.getTxt())) {
                            iph.captionView.setVisibility(View.GONE);
                        } else {
                            TextView captionView = iph.captionView;
                            captionView.setVisibility(View.VISIBLE);
                            captionView.setMaxLines(Integer.MAX_VALUE);
                            String txt = post.getTxt();
                            JSONObject atList = post.getAtMap();
                            SpannableStringBuilder sb = buildMentionText(ImageUtils.getFontHeight(captionView), txt, atList);
                            iph.captionTouchRouter.setText(sb);
                            captionView.setText(sb);
                            if (post.getTxtLineCount() == null) {
                                captionView.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                                post.setTxtLineCount(captionView.getLineCount());
                            }
                            if (post.getTxtOpen() == null) {
                                if (post.getTxtLineCount() > 6) {
                                    if (iph.captionExpandButton.getVisibility() != View.VISIBLE)
                                        iph.captionExpandButton.setVisibility(View.VISIBLE);
                                    captionView.setMaxLines(6);
                                    iph.captionExpandButton.setText("展开");
                                } else if (iph.captionExpandButton.getVisibility() == View.VISIBLE)
                                    iph.captionExpandButton.setVisibility(View.GONE);
                            } else if (post.getTxtOpen()) {
                                if (iph.captionExpandButton.getVisibility() != View.VISIBLE)
                                    iph.captionExpandButton.setVisibility(View.VISIBLE);
                                if (captionView.getMaxLines() != Integer.MAX_VALUE)
                                    captionView.setMaxLines(Integer.MAX_VALUE);
                                iph.captionExpandButton.setText("收起");
                            } else {
                                if (iph.captionExpandButton.getVisibility() != View.VISIBLE)
                                    iph.captionExpandButton.setVisibility(View.VISIBLE);
                                if (captionView.getMaxLines() == Integer.MAX_VALUE)
                                    captionView.setMaxLines(6);
                                iph.captionExpandButton.setText("展开");
                            }
                        }
                        // 动态配图的处理,采用自定义轮播ViewPager2
                        List<String> images = post.getImages();
                        if (images == null) {
                            JSONArray files = post.getFiles();
                            ArrayList<String> list = new ArrayList<>(files.length());
                            // 等比缩放图片,取最小值
                            int minHeight = Integer.MAX_VALUE;
                            // Each file needs info.width and info.height, and any missing key
                            // throws. The loop computes each image's height when scaled to the
                            // screen width and keeps the smallest.
                            for (int i = 0, fLen = files.length(); i < fLen; i++) {
                                int w, h;
                                try {
                                    JSONObject file = files.getJSONObject(i);
                                    JSONObject info = file.getJSONObject("info");
                                    w = info.getInt("width");
                                    h = info.getInt("height");
                                    list.add(file.getString("name"));
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }
                                // Example at 1080 px width: a 1200 by 800 image gives 720 and a
                                // 1000 by 2000 image gives 2160, so the pager is 720 high. A
                                // minimum above 1420 is capped at 1420. A zero width yields
                                // infinity or NaN in float, which the int cast turns into
                                // Integer.MAX_VALUE or 0.
                                int confHeight = (int) (screenWidth * h / (w * 1.0f));
                                if (confHeight < minHeight)
                                    minHeight = confHeight;
                            }
                            post.setMinImageHeight(minHeight > 1420 ? 1420 : minHeight);
                            post.setImages(list);
                            post.setImageCarouseCurPosition(0);
                            images = list;
                        }
                        // 配置动态布局
                        ViewGroup.LayoutParams vph = iph.imageViewPager.getLayoutParams();
                        vph.height = post.getMinImageHeight();
                        iph.imageViewPager.setLayoutParams(vph);
                        ViewPager2 pager = iph.imageViewPager;
                        // A new pager adapter is created on every bind. The indicator and current
                        // page are then restored from the saved carousel position.
                        pager.setAdapter(new ImagePagerAdapter(pager, images));
                        iph.pageIndicator.bindViewPager(iph.imageViewPager, post.getImages().size(), post.getImageCarouseCurPosition(), new ActionConsumer(18, post));
                        iph.imageViewPager.setCurrentItem(post.getImageCarouseCurPosition(), false);
                        // The indicator shows only when there is more than one image.
                        if (post.getImages().size() > 1) {
                            if (iph.pageIndicator.getVisibility() != View.VISIBLE)
                                iph.pageIndicator.setVisibility(View.VISIBLE);
                        } else if (iph.pageIndicator.getVisibility() == View.VISIBLE)
                            iph.pageIndicator.setVisibility(View.GONE);
                    }
                    case 3 /* Type-视频动态 */ -> {
                        VideoPostHolder vph = ((VideoPostHolder) ph);
                        // A null text shows as an empty title.
                        String title = post.getTxt() != null ? post.getTxt() : "";
                        vph.videoTitle.setText(title);
                        if (post.getAtMap() != null) {
                            if (vph.videoDesc.getVisibility() != View.VISIBLE)
                                vph.videoDesc.setVisibility(View.VISIBLE);
                            // The description is "@" plus the first key of the mention map, which
                            // buildMentionText then resolves.
                            String desc = "@" + post.getAtMap().keys().next();
                            vph.videoDesc.setText(buildMentionText(ImageUtils.getFontHeight(vph.videoDesc), desc, post.getAtMap()));
                        } else if (vph.videoDesc.getVisibility() == View.VISIBLE)
                            vph.videoDesc.setVisibility(View.GONE);

                        vph.videoCover.setImageDrawable(null);
                        vph.videoBlur.setImageDrawable(null);
                        // As for reposted videos, the cover is the second file when present and
                        // otherwise the author's avatar.
                        String coverUrl = post.getFiles().length() > 1 ? post.getFiles().optJSONObject(1).optString("name") : null;
                        if (coverUrl == null) coverUrl = post.getUser().getAvatar();
                        String finalCoverUrl = coverUrl;
                        loadVideoCover(finalCoverUrl, vph.videoCover, vph.progressView, vph.authorAvatar, vph.videoBlur);
                        // A saved fraction restores the progress ring. Without one, the ring is
                        // set to 0 and the disc goes back to 10 degrees, the start angle of
                        // rotateAnimator.
                        Pair2<Integer, Float> pair = progressMap.get(post.getId());
                        if (pair != null) vph.progressView.setProgress(pair.second);
                        else {
                            vph.progressView.setProgress(0.0F);
                            if (Float.compare(vph.discImage.getRotation(), 10.0F) != 0) {
                                vph.discImage.setRotation(10.0F);
                            }
                        }
                        // Only the selected post's disc may run, and only while the player plays;
                        // a recycled holder for another post gets its disc paused. A paused
                        // animator is resumed here, but one that never started is not started.
                        if (playingId == post.getId()) {
                            if (player != null && player.isPlaying()) {
                                if (vph.rotateAnimator != null && vph.rotateAnimator.isPaused()) vph.rotateAnimator.resume();
                            } else {
                                if (vph.rotateAnimator != null && vph.rotateAnimator.isRunning()) vph.rotateAnimator.pause();
                            }
                        } else {
                            if (vph.rotateAnimator != null && vph.rotateAnimator.isRunning()) vph.rotateAnimator.pause();
                        }
                    }
                    case 4 /* Type-卡片动态 */ -> {
                        SimpleCardHolder ch = ((SimpleCardHolder) ph);
                        try {
                            if (post.getAtMap() != null) {
                                if (ch.sourceText.getVisibility() != View.VISIBLE)
                                    ch.sourceText.setVisibility(View.VISIBLE);
                                String mentions = "@" + post.getAtMap().keys().next();
                                ch.sourceText.setText(buildMentionText(ImageUtils.getFontHeight(ch.sourceText), mentions, post.getAtMap()));
                            } else if (ch.sourceText.getVisibility() == View.VISIBLE) {
                                ch.sourceText.setVisibility(View.GONE);
                            }
                            // The card's layout comes from the post's extra JSON, with the same
                            // defaults as reposted cards.
                            JSONObject extra = new JSONObject(post.getExtra());
                            boolean full = extra.optBoolean("full", false);
                            int titleColor = extra.optInt("color", 0xFF000000);
                            int gravityTag = extra.optInt("gravity", 1);
                            // A null files array means the card has no image.
                            String imageName = post.getFiles() != null ? post.getFiles().getJSONObject(0).getString("name") : null;
                            ch.thumbnailImage.setImageDrawable(null);
                            ch.thumbnailIcon.setImageDrawable(null);
                            bindTextAndMedia(post, ch.titleText, ch.thumbnailImage, ch.thumbnailIcon, post.getTxt(), imageName, full, titleColor, gravityTag);
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                    case 5 /* Type-文字动态 */ -> {
                        TextPostHolder tph = (TextPostHolder) ph;
                        // 构建文本的style
                        TextView contentView = tph.textView;
                        // Text posts follow the same reset, measure-once and expand rules as the
                        // repost text.
                        contentView.setMaxLines(Integer.MAX_VALUE);
                        String txt = post.getTxt();
                        JSONObject atList = post.getAtMap();
                        SpannableStringBuilder sb = buildMentionText(ImageUtils.getFontHeight(contentView), txt, atList);
                        tph.textTouchRouter.setText(sb);
                        contentView.setText(sb);
                        // 测量文字内容的行数
                        if (post.getTxtLineCount() == null) {
                            contentView.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                            post.setTxtLineCount(contentView.getLineCount());
                        }
                        if (post.getTxtOpen() == null) {
                            if (post.getTxtLineCount() > 6) {
                                if (tph.expandButton.getVisibility() != View.VISIBLE)
                                    tph.expandButton.setVisibility(View.VISIBLE);
                                contentView.setMaxLines(6);
                                tph.expandButton.setText("展开");
                            } else if (tph.expandButton.getVisibility() == View.VISIBLE)
                                tph.expandButton.setVisibility(View.GONE);
                        } else {
                            if (tph.expandButton.getVisibility() != View.VISIBLE)
                                tph.expandButton.setVisibility(View.VISIBLE);
                            if (post.getTxtOpen()) {
                                if (contentView.getMaxLines() != Integer.MAX_VALUE)
                                    contentView.setMaxLines(Integer.MAX_VALUE);
                                tph.expandButton.setText("收起");
                            } else {
                                if (contentView.getMaxLines() == Integer.MAX_VALUE)
                                    contentView.setMaxLines(6);
                                tph.expandButton.setText("展开");
                            }
                        }
                    }
                    default -> {
                    }
                }
            }
            // The targeted post gets a light overlay (black at alpha 0x14) and a targeted tag,
            // which the forward click uses to find it. The delayed actions are posted only on the
            // first such bind: ItemMenuAction after 800 ms, and ItemUpdateTask after 300 ms only
            // when replySeq is set.
            if (post.getSeq().equals(targetSeq)) {
                ph.highlightOverlay.setBackgroundColor(Color.argb(0x14, 0x00, 0x00, 0x00));
                ph.highlightOverlay.setTag("targeted");
                if (!highlightShown) {
                    highlightShown = true;
                    ph.highlightOverlay.postDelayed(new ItemMenuAction(this, ph, 13), 800L);
                    if (replySeq != null) ph.commentCountView.postDelayed(new ItemUpdateTask(this, post, 0), 300L);
                }
            } else if ("targeted".equals(ph.highlightOverlay.getTag())) {
                ph.highlightOverlay.setTag(null);
                ph.highlightOverlay.setBackgroundColor(0);
            }
        } else if (post.getType() == 0b10000000001) {
            /* Type-话题横幅 */
            TopicBannerHolder tBannerHolder = (TopicBannerHolder) holder;
            // A saved horizontal scroll position is restored before the topics are checked.
            if (tBannerHolder.pendingScrollState != null) {
                tBannerHolder.bannerList.getLayoutManager().onRestoreInstanceState(tBannerHolder.pendingScrollState);
            }
            // Topics are assigned once per load cycle, or when the banner adapter has none, so
            // notifyDataSetChanged does not run on every rebind. The post's link holds the topic
            // list.
            if (!topicsLoaded || TopicBannerHolder.TopicBannerAdapter.getTopics(tBannerHolder.bannerAdapter) == null) {
                topicsLoaded = true;
                TopicBannerHolder.TopicBannerAdapter.setTopics(tBannerHolder.bannerAdapter, (List) post.getLink());
            }
        }
    }

    /**
     * attachToRoot is false because RecyclerView and ViewPager2 attach item views themselves; the
     * parent still supplies the layout params.
     */
    private View inflate(int layout, ViewGroup vp) {
        return LayoutInflater.from(vp.getContext()).inflate(layout, vp, false);
    }

    /**
     * An id of -1 gives the deleted-post hint, and other negative ids give the
     * temporarily-invisible hint. For non-negative ids, uid 1 gives the author-deactivated hint
     * and any other uid gives the author-not-visible hint.
     */
    public static String deletedPostHint(long id, long uid) {
        String err;
        if (id < 0L) {
            err = id == -1L ? "原动态已删除" : "原动态暂时不可见";
        } else {
            err = uid == 1L ? "原动态作者已注销" : "原动态作者不可见";
        }
        return err;
    }

    /**
     * Opens the comment input as a repost box after clearing replySeq. The RecyclerView's parent
     * is passed to the overlay and height callbacks along with the row's view, its highlight
     * overlay and its position.
     */
    public static void showRepostDialog(int position, View view, FrameLayout highlightOverlay, SquareFeedAdapter owner) {
        SquarePost post = owner.posts.get(position);
        owner.replySeq = null;
        View sv = (View) owner.recyclerView.getParent();
        owner.activity.showCommentInput("转发", "转发，可不输入内容", new MultiActionCallback(owner, post, 5), new OverlayToggleConsumer(position, highlightOverlay, view, sv, owner), new InputHeightRunnable(owner, view, position, sv, 0));
    }

    public static SpannableStringBuilder buildMentionText(int height, String txt, JSONObject atList) {
        SpannableStringBuilder sb;
        if (atList != null) {
            // 替换被@用户的显示名称
            Iterator<String> it = atList.keys();
            LinkedList<Pair<Integer, Integer>> highlightPos = null;
            StringBuilder finalTxt = null;
            while (it.hasNext()) {
                String key = it.next();
                // Keys without a leading space are left for the span pass. An empty key throws at
                // charAt, and a non-numeric remainder throws NumberFormatException.
                if (key.charAt(0) != ' ') continue;
                if (finalTxt == null) finalTxt = new StringBuilder(txt);
                if (highlightPos == null) highlightPos = new LinkedList<>();
                long atUid = Long.parseLong(key.substring(1));
                String nickname = User.getVisibilityExceptionStrWithAt(atList.optInt(key, 0));
                String atUser = "@" + atUid;
                int off = 0;
                int idx;
                while ((idx = finalTxt.indexOf(atUser, off)) != -1) {
                    finalTxt.replace(idx, idx + atUser.length(), nickname);
                    off += nickname.length();
                    highlightPos.add(new Pair<>(idx, idx + nickname.length()));
                }
            }
            // 被@的文字高亮的遍历
            if (highlightPos != null && highlightPos.size() > 0) {
                sb = new SpannableStringBuilder(finalTxt);
                for (Pair<Integer, Integer> pair : highlightPos) {
                    sb.setSpan(new ForegroundColorSpan(Color.rgb(0xaa, 0xaa, 0xaa)), pair.first, pair.second, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } else {
                sb = new SpannableStringBuilder(txt);
            }
            // 遍历构建SpannableString
            it = atList.keys();
            // Every key, rewritten or not, gets a ClickableUserSpan holding its numeric value,
            // placed on each "@key" found in the built text. A non-numeric value throws here.
            String shownTxt = sb.toString();
            while (it.hasNext()) {
                String key = it.next();
                long val;
                try {
                    val = atList.getLong(key);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                String atKey = "@" + key;
                int idx = 0;
                int start;
                while ((start = shownTxt.indexOf(atKey, idx)) != -1) {
                    idx += atKey.length();
                    sb.setSpan(new ClickableUserSpan(val, 0), start, start + atKey.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        } else {
            sb = new SpannableStringBuilder(txt);
        }
        // 添加emoji标签
        ArrayList<Pair<Integer, String>> pairList = EmojiParser.findEmojiTags(sb.toString());
        // Emoji tags are located in the built text. Each span covers the tag name plus two more
        // characters. Example: a 5-letter tag at offset 4 spans 4 to 11.
        for (Pair<Integer, String> pair : pairList) {
            int start = pair.first;
            String emoji = pair.second;
            sb.setSpan(EmojiParser.createEmojiDrawable(height, emoji), start, start + emoji.length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    /* 动态话题条目,用于显示图标和标题 */
    public final void bindTopics(FlowLayout flow, List<Topic> topicList) {
        if (topicList == null || topicList.size() == 0) {
            flow.removeAllViews();
            LinearLayout.LayoutParams topicLP = (LinearLayout.LayoutParams) flow.getLayoutParams();
            topicLP.topMargin = 0;
            flow.setLayoutParams(topicLP);
        } else {
            flow.removeAllViews();
            LinearLayout.LayoutParams flowLP = (LinearLayout.LayoutParams) flow.getLayoutParams();
            flowLP.topMargin = itemTopMargin;
            flow.setLayoutParams(flowLP);
            for (int i = 0; i < topicList.size(); i++) {
                final Topic topic = topicList.get(i);
                FrameLayout topicContainer = new FrameLayout(activity);
                LinearLayout.LayoutParams topic_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) (density * 20.0F));
                if (i > 0) topic_lp.leftMargin = (int) (density * 10.0F);
                topicContainer.setLayoutParams(topic_lp);
                flow.addView(topicContainer);
                LinearLayout layout = new LinearLayout(activity);
                layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
                layout.setOrientation(LinearLayout.HORIZONTAL);
                layout.setGravity(Gravity.CENTER_VERTICAL);
                layout.setOnClickListener(new BaseClickListener() {
                    @Override
                    public void onViewClick(View v) {
                        NavigationHelper.openTopic(topic.name);
                    }
                });
                topicContainer.addView(layout);
                ImageView iconView;
                LinearLayout.LayoutParams iconLP = new LinearLayout.LayoutParams((int) (density * 14.0F), (int) (density * 14.0F));
                iconLP.leftMargin = (int) (density * 3.0F);
                // 显示图标图片或者背景色
                if (topic.activity != null) {
                    CircularImageView circularImageView = new CircularImageView(activity, null);
                    String avatarUrl = topic.activity.cover + "_11";
                    circularImageView.setTag(avatarUrl);
                    ImageUtils.loadRemoteBitmap(UrlUtils.resolveUrl(avatarUrl), activity, iconLP.width, iconLP.height, new AvatarLoadCallback(this, avatarUrl, circularImageView, topicContainer, topic_lp));
                    iconView = circularImageView;
                } else {
                    GradientDrawable bg = new GradientDrawable();
                    float density = activity.getResources().getDisplayMetrics().density;
                    bg.setCornerRadius(density * 10.0F);
                    bg.setColor(Color.argb(0x28, 0x00, 0x00, 0x00));
                    topicContainer.setBackground(bg);
                    iconView = new ImageView(activity);
                    iconView.setImageDrawable(activity.getDrawable(R.drawable.post_topic));
                }
                iconView.setLayoutParams(iconLP);
                iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                layout.addView(iconView);
                TextView textView = new TextView(activity);
                LinearLayout.LayoutParams textLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                textLP.leftMargin = (int) (density * 3.0F);
                textLP.rightMargin = (int) (density * 6.0F);
                textView.setLayoutParams(textLP);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0F);
                // Text is white on activity chips and dark gray otherwise.
                if (topic.activity != null) textView.setTextColor(Color.WHITE);
                else textView.setTextColor(Color.rgb(0x3C, 0x3C, 0x3C));
                textView.setText(topic.name);
                layout.addView(textView);
            }
        }
    }

    /* 最新评论条目,用于显示评论 */
    public final void bindLatestComments(LinearLayout commentsBox, Post[] comments) {
        String nickname, toUserNnStr;
        if (comments.length == 0) {
            commentsBox.setVisibility(View.GONE);
        } else {
            commentsBox.removeAllViews();
            for (Post comment : comments) {
                TextView lcView = new TextView(activity);
                SpanTouchListener listener = null;
                // Only comments with a mention map get a SpanTouchListener, which later receives
                // the finished text so taps reach its spans.
                if (comment.extra != null) {
                    listener = new SpanTouchListener();
                    lcView.setOnTouchListener(listener);
                }
                lcView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                lcView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
                lcView.setTextColor(activity.getResources().getColor(R.color.post_text_gray_morden));
                lcView.setGravity(Gravity.CENTER_VERTICAL);
                lcView.setEllipsize(TextUtils.TruncateAt.END);
                lcView.setMaxLines(2);
                User user = comment.author;
                if (comment.parentId > 10000000L) nickname = user.getNickname();
                else nickname = User.getVisibilityExceptionStr((int) user.getUid());
                User toUserObj = comment.target;
                if (toUserObj != null) {
                    if (toUserObj.getUid() > 10_000_000L) toUserNnStr = toUserObj.getNickname();
                    else toUserNnStr = User.getVisibilityExceptionStr((int) toUserObj.getUid());
                } else {
                    toUserNnStr = "";
                }
                String innerStr = nickname + "："; // comment.parentId > 10000000 采用用户的名称,反之采用匿名名称
                boolean hasReplyUser = false;
                if (!"".equals(toUserNnStr)) {
                    hasReplyUser = true;
                    innerStr = nickname + "回复" + toUserNnStr + "：";
                }
                // The name prefix is inserted in front of the mention text, and the existing
                // mention and emoji spans shift with it.
                SpannableStringBuilder sb = buildMentionText(ImageUtils.getFontHeight(lcView), comment.content, comment.extra);
                sb.insert(0, innerStr);
                int endIndex;
                // Bold covers the author name only: without a reply, innerStr minus its colon;
                // with a reply, nickname.length() characters. Example: author Tom and target Ann
                // give Tom回复Ann： (9 chars), with bold spans 0 to 3 and 5 to 8, skipping the
                // two-character reply word and the colon.
                sb.setSpan(new StyleSpan(Typeface.BOLD), 0, endIndex = (hasReplyUser ? nickname.length() : innerStr.length() - 1), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                // The author name is also grayed when the comment's parentId is not above
                // 10,000,000, and the target name when the target's uid is not above it.
                if (comment.parentId <= 10000000L) sb.setSpan(new ForegroundColorSpan(Color.rgb(0xaa, 0xaa, 0xaa)), 0, endIndex, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                int index;
                if (!"".equals(toUserNnStr)) {
                    sb.setSpan(new StyleSpan(Typeface.BOLD), index = (nickname.length() + 2), innerStr.length() - 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    if (toUserObj.getUid() <= 10_000_000L) sb.setSpan(new ForegroundColorSpan(Color.rgb(0xaa, 0xaa, 0xaa)), index, innerStr.length() - 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                }
                lcView.setText(sb);
                if (listener != null) listener.text = sb;
                commentsBox.addView(lcView);
            }
            commentsBox.setVisibility(View.VISIBLE);
        }
    }

    /* 卡片动态的文字与配图 */
    public final void bindTextAndMedia(SquarePost post, TextView titleView, ImageView thumbView, ImageView fullImageView, String txt, String imageName, boolean full, int titleColor, int gravityTag) {
        titleView.setText(txt);
        titleView.setTextColor(titleColor);
        switch (gravityTag) {
            case 1 -> titleView.setGravity(Gravity.LEFT);
            case 2 -> titleView.setGravity(Gravity.CENTER);
            case 3 -> titleView.setGravity(Gravity.RIGHT);
            case 4 -> titleView.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
            case 5 -> titleView.setGravity(Gravity.BOTTOM | Gravity.LEFT);
            default -> {
            }
        }
        int textHeight;
        if (!AppUtils.isEmpty(imageName)) {
            if (full) {
                textHeight = expandedTextHeight;
                if (thumbView.getVisibility() == View.VISIBLE) {
                    thumbView.setVisibility(View.GONE);
                }
                ImageUtils.loadUgcImage(UrlUtils.resolveUrl(imageName), activity, fullImageView, null);
            } else {
                textHeight = collapsedTextHeight;
                if (thumbView.getVisibility() != View.VISIBLE) {
                    thumbView.setVisibility(View.VISIBLE);
                }
                ImageUtils.loadUgcImage(UrlUtils.resolveUrl(imageName), activity, thumbView, null);
            }
        } else {
            if (thumbView.getVisibility() == View.VISIBLE) {
                thumbView.setVisibility(View.GONE);
            }
            textHeight = expandedTextHeight;
        }
        // The line limit is lifted before measuring so the measured layout contains every line.
        titleView.setMaxLines(Integer.MAX_VALUE);
        titleView.setText(buildMentionText(ImageUtils.getFontHeight(titleView), txt, null));
        // 按可用高度计算最大行数
        if (post.getCardTxtLineCount() == null) {
            // Measured once per post at card width and exactly the available height.
            // getLineAtY turns that into a line count, which is cached in
            // cardTxtLineCount. Later changes to full or imageName for the same post do not
            // re-measure.
            titleView.measure(View.MeasureSpec.makeMeasureSpec(thumbCardWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(textHeight, View.MeasureSpec.EXACTLY));
            post.setCardTxtLineCount(ImageUtils.getLineAtY(titleView, titleView.getMeasuredHeight()));
        }
        // The cached count caps the visible lines, so text beyond the card's space is cut off.
        titleView.setMaxLines(post.getCardTxtLineCount());
    }

    /**
     * Loads a video cover by prefixing the name with a fixed base address and resolving it with
     * UrlUtils. Glide requests it with headers supplied by DispatchCallback(13), and
     * ImageLoadTarget receives the progress ring, avatar, cover and badge views.
     */
    public final void loadVideoCover(String name, ImageViewWithCallbacks coverView, CircleProgressView progressView, CircularImageView avatarView, ImageView badgeView) {
        Glide.with(activity)
                .load(new GlideUrl(UrlUtils.resolveUrl("https://ugc-cdn.example/" + name), new DispatchCallback(13)))
                .into(new ImageLoadTarget(this, progressView, avatarView, coverView, badgeView));
    }

    /**
     * Records whether the banner is present. With refresh set and at least three posts whose index
     * 2 is loaded, row 2 is rebound so its divider follows the flag. topicsLoaded is reset so the
     * next banner bind reassigns the topics.
     */
    public final void setTopicBannerShown(boolean shown, boolean refresh) {
        topicBannerShown = shown;
        int size = posts.size();
        if (refresh && size >= 3 && posts.get(2) != null) {
            recyclerView.getAdapter().notifyItemChanged(2);
        }
        topicsLoaded = false;
    }

    /**
     * Opens the comment panel for a post with the current reply target, then clears replySeq and
     * replyPid so they apply once. The panel gets a CommentPanelCallback for the post id and is
     * set replying with an empty input. The activity's swipe helper, when present, is marked
     * swiping.
     */
    public final void showCommentDialog(SquarePost post) {
        BaseActivity host;
        CommentPanel panel = new CommentPanel(host = activity, post.getId(), post.getUser().getNickname(), post.getCommentCount(), replySeq, replyPid);
        replyPid = null;
        replySeq = null;
        long id = post.getId();
        panel.pendingAction = new CommentPanelCallback(this, id, 0);
        SwipeTouchHandler tip = host.swipeHelper;
        if (tip != null) {
            tip.swiping = true;
        }
        panel.isReplying = true;
        panel.inputLayer.clearInput();
        panel.show(new CommentUpdateTask(panel, 0), true);
    }

    /**
     * Base holder with the header, action row, topics, comments, address and highlight views that
     * every post kind shares. The three owner fields all reference the same adapter.
     */
    public class PostHolder extends RecyclerView.ViewHolder {
        public final SquareFeedAdapter adapter = SquareFeedAdapter.this, owner = SquareFeedAdapter.this, outer = SquareFeedAdapter.this;

        public CircularImageView avatarView;
        public TextView nameView;
        public TextView timeView;
        public LinearLayout actionBar;
        public ImageView followButton;
        public ImageView likeIcon;
        public TextView likeCountView;
        public TextView commentCountView;
        public TextView forwardCountView;
        public FlowLayout topicFlow;
        public LinearLayout commentsBox;
        public FrameLayout highlightOverlay;
        public LinearLayout addressBox;
        public TextView addressView;
        public View dividerView;

        public PostHolder(View itemView) {
            super(itemView);
            avatarView = (CircularImageView) itemView.findViewById(R.id.post_avatar);
            LinearLayout nameSlot = (LinearLayout) itemView.findViewById(R.id.post_name_slot);
            nameView = (TextView) itemView.findViewById(R.id.post_name_view);
            timeView = (TextView) itemView.findViewById(R.id.post_time_view);
            actionBar = (LinearLayout) itemView.findViewById(R.id.post_follow_slot);
            followButton = (ImageView) itemView.findViewById(R.id.post_follow_button);
            View likeSlot = (LinearLayout) itemView.findViewById(R.id.post_like_button_slot);
            likeIcon = (ImageView) itemView.findViewById(R.id.post_like_button);
            ImageView commentButton = (ImageView) itemView.findViewById(R.id.post_comment_button);
            View commentSlot = (LinearLayout) itemView.findViewById(R.id.post_comment_button_slot);
            ImageView forwardButton = (ImageView) itemView.findViewById(R.id.post_forward_button);
            View forwardSlot = (LinearLayout) itemView.findViewById(R.id.post_forward_button_slot);
            likeCountView = (TextView) itemView.findViewById(R.id.post_like_count_view);
            commentCountView = (TextView) itemView.findViewById(R.id.post_comment_count_view);
            forwardCountView = (TextView) itemView.findViewById(R.id.post_forward_count_view);
            topicFlow = (FlowLayout) itemView.findViewById(R.id.post_flow_slot);
            commentsBox = (LinearLayout) itemView.findViewById(R.id.post_comments_box);
            highlightOverlay = (FrameLayout) itemView.findViewById(R.id.post_highlight_overlay);
            LinearLayout addressLayout = addressBox = (LinearLayout) itemView.findViewById(R.id.post_address_box);

            // The address box gets a light gray background with 10 dp corners, built in code.
            Context context = activity;
            GradientDrawable gd = new GradientDrawable();
            // 获取屏幕的密度倍率
            float density = context.getResources().getDisplayMetrics().density;

            // 设置颜色 浅灰色背景
            gd.setColor(Color.parseColor("#f6f7f8"));

            // 设置圆角半径为10dp转换为像素
            gd.setCornerRadius(10.0F * density);
            addressLayout.setBackground(gd);
            addressView = (TextView) itemView.findViewById(R.id.post_address_view);
            dividerView = itemView.findViewById(R.id.post_divider_line);
            // In third-person mode the header shows only the time, restyled gray at 12 sp, and the
            // name slot's left margin is removed.
            if (isThirdPerson) {
                avatarView.setVisibility(View.GONE);
                nameView.setVisibility(View.GONE);
                timeView.setTextColor(Color.rgb(0x78, 0x78, 0x78));
                timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F);
                nameSlot.setGravity(Gravity.CENTER_VERTICAL);
                ViewGroup.MarginLayoutParams nameLP = (ViewGroup.MarginLayoutParams) nameSlot.getLayoutParams();
                nameLP.leftMargin = 0;
                nameSlot.setLayoutParams(nameLP);
            }
            // One listener serves the like, comment, forward, avatar, name and follow targets.
            PostActionListener listener = new PostActionListener();
            likeSlot.setOnClickListener(listener);
            commentSlot.setOnClickListener(listener);
            avatarView.setOnClickListener(listener);
            nameView.setOnClickListener(listener);
            actionBar.setOnClickListener(listener);
            forwardSlot.setOnClickListener(listener);
        }

        final SquareFeedAdapter owner() {
            return SquareFeedAdapter.this;
        }

        /**
         * Routes header and action clicks. The post is looked up by the holder's adapter position
         * at click time rather than captured at bind.
         */
        public final class PostActionListener extends BaseClickListener {

            public final PostHolder outerHolder;
            public PostHolder holderRef = PostHolder.this;

            public PostActionListener() {
                super();
                outerHolder = PostHolder.this;
            }

            @Override
            public final void onViewClick(View v) {
                int pos = holderRef.getAdapterPosition();
                SquarePost post = outerHolder.owner().posts.get(pos);
                switch (v.getId()) {
                    case R.id.post_comment_button_slot -> {
                        CommentInputOverlay inputOverlay = outerHolder.owner().activity.commentInput;
                        // The comment button marks the shared input's keyboard controller as
                        // suppressed before any dialog opens.
                        if (inputOverlay != null) inputOverlay.commentInput.getSoftKeyboardController().suppressed = true;
                        SquareFeedAdapter owner = outerHolder.owner();
                        Callback<Runnable> pendingComment = owner.pendingComment;
                        if (pendingComment == null) owner.showCommentDialog(post);
                        else pendingComment.accept(new ItemMenuAction(this, post, 14));
                    }
                    case R.id.post_forward_button_slot -> {
                        // 清除目标高亮
                        Integer target = outerHolder.owner().targetSeq;
                        if (target != null) {
                            int int_target = target;
                            outerHolder.owner().targetSeq = null;
                            if (int_target != post.getSeq().intValue()) {
                                View highlight = outerHolder.owner().recyclerView.findViewWithTag("targeted");
                                if (highlight != null) highlight.setBackgroundColor(0);
                            }
                        }
                        PostHolder holder = outerHolder;
                        SquareFeedAdapter owner = holder.owner();
                        Callback<Runnable> pendingRepost = owner.pendingRepost;
                        if (pendingRepost == null) showRepostDialog(pos, holder.itemView, holder.highlightOverlay, owner);
                        else pendingRepost.accept(new DeleteTask(this, pos, 0));
                    }
                    case R.id.post_like_button_slot -> {
                        // The like is applied optimistically: the flag and count flip and the icon
                        // changes before the request is sent, and LikeResultHandler gets the old
                        // count. Example: a count of 12, not liked, becomes liked with 13.
                        if (likeBusy) return;
                        likeBusy = true;
                        int oldLike = post.getLikeCount();
                        if (post.getLiked() == 1) {
                            post.setLiked(0);
                            post.setLikeCount(post.getLikeCount() - 1);
                            outerHolder.likeIcon.setImageDrawable(outerHolder.owner().activity.getDrawable(R.drawable.post_icon_mini_like));
                        } else {
                            post.setLiked(1);
                            post.setLikeCount(post.getLikeCount() + 1);
                            outerHolder.likeIcon.setImageDrawable(outerHolder.owner().activity.getDrawable(R.drawable.post_icon_explode));
                        }
                        outerHolder.likeCountView.setText(String.valueOf(post.getLikeCount()));
                        outerHolder.owner().activity.dismissTip();
                        // The request carries the post id, a fresh client id and the author's
                        // nickname.
                        ApiClient.likePost(outerHolder.owner().activity, post.getId(), null, IdGenerator.nextId(), post.getUser().getNickname(), new LikeResultHandler(this, post, oldLike), new MultiActionCallback(this, post, 6));
                    }
                    case R.id.post_avatar, R.id.post_name_view -> NavigationHelper.loadUser(outerHolder.owner().posts.get(holderRef.getAdapterPosition()).getUser().getUid(), null, null, null);
                    // Everyone gets a report item. The post's own author also gets a delete item
                    // and a visibility switch: status 1 offers the only-me option with new state
                    // -2, and any other status offers the everyone option with new state 1.
                    case R.id.post_follow_slot -> {
                        long uid = post.getUser().getUid();
                        ActionSheetDialog dialog = new ActionSheetDialog(outerHolder.owner().activity);
                        dialog.buildDialog();
                        dialog.dialog.setCancelable(false);
                        dialog.dialog.setCanceledOnTouchOutside(true);
                        dialog.addItem("举报", new CallbackDispatcher(21, post));
                        if (DYApplication.userInfo.getUid() == uid) {
                            // Delete reuses LikeResultHandler, here passing the row position where
                            // the like path passes the old count.
                            dialog.addItem("删除", new LikeResultHandler(this, post, pos));
                            String str;
                            int newState;
                            if (post.getStatus().intValue() == 1) {
                                str = "设为仅自己可见";
                                newState = -2;
                            } else {
                                str = "设为所有人可见";
                                newState = 1;
                            }
                            dialog.addItem(str, new DeleteConfirmListener(this, str, post, newState, pos));
                        }
                        dialog.show();
                    }
                    default -> {
                    }
                }
            }
        }
    }

    /**
     * Looks up the on-screen holder of the selected post; the cast assumes that row is a
     * VideoPostHolder.
     */
    public final VideoPostHolder findPlayingHolder() {
        return (VideoPostHolder) recyclerView.findViewHolderForAdapterPosition(indexOfPost(playingId));
    }

    /**
     * Holder for video posts. The post's first file plays through the shared player while a disc
     * spins inside the progress ring.
     */
    public final class VideoPostHolder extends PostHolder {

        public CardView videoCard;
        public ImageViewWithCallbacks videoCover;
        public ImageView videoBlur;
        public TextView videoTitle;
        public FrameLayout progressContainer;
        public CircularImageView authorAvatar;
        public ImageView discImage;
        public CircleProgressView progressView;
        public TextView videoDesc;
        public ValueAnimator rotateAnimator;

        public VideoPostHolder(View itemView) {
            super(itemView);
            videoCard = (CardView) itemView.findViewById(R.id.post_video_card);
            ViewGroup.LayoutParams lp = videoCard.getLayoutParams();
            // The card is sized from the constructor's video width and height.
            lp.width = videoWidth;
            lp.height = videoHeight;
            videoCard.setLayoutParams(lp);
            videoCover = (ImageViewWithCallbacks) itemView.findViewById(R.id.post_video_cover);
            FrameLayout coverBox = (FrameLayout) itemView.findViewById(R.id.post_video_cover_box);
            videoBlur = ((ImageView) itemView.findViewById(R.id.post_video_small_cover));
            videoTitle = (TextView) itemView.findViewById(R.id.post_video_title);
            videoTitle.setSelected(true);
            progressContainer = (FrameLayout) itemView.findViewById(R.id.post_video_progress_container);
            authorAvatar = (CircularImageView) itemView.findViewById(R.id.post_video_progress_avatar);
            discImage = (ImageView) itemView.findViewById(R.id.post_video_progress_disc);
            progressView = ((CircleProgressView) itemView.findViewById(R.id.post_video_progress_bar));
            videoDesc = (TextView) itemView.findViewById(R.id.post_mod_text_source);
            // LinkMovementMethod lets clickable spans in the description receive taps.
            videoDesc.setMovementMethod(LinkMovementMethod.getInstance());

            if (rotateAnimator == null) {
                rotateAnimator = ValueAnimator.ofFloat(10f, 360 + 9);
                rotateAnimator.setInterpolator(new LinearInterpolator());
                rotateAnimator.setDuration(5000L);
                rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
                rotateAnimator.addUpdateListener(new PullLoadState(this, 0));
            }
            // 重建旋转动画
            float[] range = {10f, 360 + 9};
            ValueAnimator oldAnimator = rotateAnimator;
            if (oldAnimator != null) {
                oldAnimator.end();
                rotateAnimator = null;
            }
            // The disc turns from 10 to 369 degrees every 5 s, linearly and without end, about 72
            // degrees per second. Updates go to PullLoadState(this, 1).
            rotateAnimator = ValueAnimator.ofFloat(range);
            rotateAnimator.setInterpolator(new LinearInterpolator());
            rotateAnimator.setDuration(5000L);
            rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
            rotateAnimator.addUpdateListener(new PullLoadState(this, 1));
            VideoClickListener listener = new VideoClickListener();
            progressContainer.setOnClickListener(listener);
            videoTitle.setOnClickListener(listener);
        }

        private SquareFeedAdapter videoOwner() {
            return SquareFeedAdapter.this;
        }

        /**
         * Pauses the disc and the shared player, saves the position to progressMap and resets the
         * toolbar icon. The player must already exist.
         */
        public static void stopPlayback(VideoPostHolder holder) {
            holder.rotateAnimator.pause();
            holder.videoOwner().player.pause();
            recordProgress(holder.videoOwner());
            SquareFeedAdapter owner = holder.videoOwner();
            owner.playIcon.setImageDrawable(owner.activity.getDrawable(R.drawable.post_icon_play));
        }

        /**
         * Creates the shared player on first use, with this holder's callbacks. A non-null stream
         * resets the player and sets that file as the source; null keeps the current source. The
         * method then posts VideoHolderCallback(holder, 1) to the UI thread, seeks to any saved
         * position for playingId, and plays.
         */
        public static void startPlayback(VideoPostHolder holder, FileInputStream fd) {
            SquareFeedAdapter owner = holder.videoOwner();
            if (owner.player == null) {
                owner.player = new AudioPlayer(owner.recyclerView, new VideoHolderCallback(holder, 0));
                holder.videoOwner().player.setProgressListener(new VideoProgressCallback(holder, 0), 60);
            }
            if (fd != null) {
                holder.videoOwner().player.reset();
                try {
                    holder.videoOwner().player.setSourceDescriptor(fd.getFD());
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            // Saved progress is looked up by playingId, not by this holder's own post.
            Pair2<Integer, Float> pair = holder.videoOwner().progressMap.get(holder.videoOwner().playingId);
            holder.videoOwner().activity.runOnUiThread(new VideoHolderCallback(holder, 1));
            if (pair != null && pair.first != null)
                holder.videoOwner().player.player.seekTo(pair.first);
            holder.videoOwner().player.play();
        }

        /**
         * A title tap reselects the title. A tap on the progress ring either toggles the selected
         * post or switches to a new one: the current post is stopped (through its holder when on
         * screen, directly otherwise), playingId is set to the new post, and its first file is
         * requested through ApiClient.loadImage with the download callbacks.
         */
        public final class VideoClickListener extends BaseClickListener {
            public final VideoPostHolder holder = VideoPostHolder.this;
            public final VideoPostHolder section = VideoPostHolder.this;
            @Override
            public final void onViewClick(View v) {
                switch (v.getId()) {
                    case R.id.post_video_title -> videoTitle.setSelected(true);
                    case R.id.post_video_progress_container -> {
                        int queryIndex = getAdapterPosition();
                        SquarePost post = posts.get(queryIndex);
                        // The first file is the media to play; the cover comes from the second.
                        String fileName = post.getFiles().optJSONObject(0).optString("name");
                        // 暂停或者启动播放器
                        if (playingId == post.getId()) {
                            if (player == null) return;
                            // 检测播放器是否正在播放
                            if (player.isPlaying()) {
                                stopPlayback(VideoPostHolder.this);
                                playIcon.setImageDrawable(activity.getDrawable(R.drawable.post_icon_play));
                            } else {
                                player.play();
                                if (rotateAnimator.isPaused()) {
                                    rotateAnimator.resume();
                                } else {
                                    rotateAnimator.start();
                                }
                                playIcon.setImageDrawable(activity.getDrawable(R.drawable.post_icon_pause));
                                // Resuming also reveals the toolbar if it is hidden.
                                if (toolbar.getVisibility() != View.VISIBLE) {
                                    toolbar.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            if (playingId != -1L && player != null && player.isPlaying()) {
                                // 找到之前的holder,暂停之前的播放
                                VideoPostHolder holder = findPlayingHolder();
                                if (holder != null) {
                                    stopPlayback(holder);
                                } else {
                                    AudioPlayer current = player;
                                    if (current != null) {
                                        current.pause();
                                        recordProgress(SquareFeedAdapter.this);
                                    }
                                }
                            }
                            // playingId is set before the download starts, so from here on
                            // progressMap lookups keyed by it refer to the new post.
                            playingId = post.getId();
                            VideoPostHolder self = VideoPostHolder.this;
                            ApiClient.loadImage(fileName, new VideoProgressCallback(self, 1), new VoiceDownloadCallback(this), new CallbackDispatcher(22, self), new VoiceDownloadCallback(this), new ActionTask2(8, this));
                        }
                    }
                    default -> {
                    }
                }
            }
        }
    }

    /**
     * Saves the player's position for playingId, creating the entry if needed. Example: 30000 ms
     * of a 120000 ms track stores (30000, 0.25). The player must exist, and a zero duration yields
     * infinity or NaN.
     */
    public static void recordProgress(SquareFeedAdapter ownerAdapter) {
        Pair2<Integer, Float> pair = ownerAdapter.progressMap.get(ownerAdapter.playingId);
        if (pair == null) ownerAdapter.progressMap.put(ownerAdapter.playingId, (pair = new Pair2<>(null, null)));
        pair.first = ownerAdapter.player.getCurrentPosition();
        pair.second = ownerAdapter.player.getCurrentPosition() * 1.0f / ownerAdapter.player.player.getDuration();
    }

    /**
     * Holder for reposts. It shows the repost text with its own expand button, a hint card for
     * unavailable originals, and a preview card showing the original as an image, text card or
     * video.
     */
    public final class ForwardPostHolder extends PostHolder {

        /* 转发自己的布局 */
        public CardView forwardCard;
        public CardView forwardCardInner;
        public TextView forwardText;
        public TextView forwardExpandButton;
        public SpanTouchListener forwardTouchRouter;
        public TextView forwardNameText;
        public CircularImageView forwardAvatar;
        public TextView forwardAuthorText;
        public TextView forwardTimeText;
        /* 被转发动态的布局 */
        public LinearLayout forwardImageBox;
        public RelativeLayout forwardTextBox;
        public ImageView forwardImage;
        public TextView forwardQuoteText;
        public ImageView forwardThumb;
        public TextView forwardThumbText;
        public ImageView forwardThumbIcon;
        public RelativeLayout forwardVideoBox;
        public CardView forwardCover;
        public ImageViewWithCallbacks forwardCoverImage;
        public ImageView forwardCoverBadge;
        public TextView forwardCoverTitle;
        public CircularImageView forwardCoverAvatar;
        public CircleProgressView forwardCoverProgressView;

        public ForwardPostHolder(View itemView) {
            super(itemView);

            /* 转发后的布局 --start */
            forwardCard = (CardView) itemView.findViewById(R.id.post_mod_forward_card);
            forwardCardInner = (CardView) itemView.findViewById(R.id.post_mod_forward_card_inner);
            forwardText = (TextView) itemView.findViewById(R.id.post_mod_forward_text);
            forwardExpandButton = (TextView) itemView.findViewById(R.id.post_mod_forward_expand_button);
            // Starts collapsed at six lines. forwardTouchRouter gets the same text on bind so taps
            // reach its spans.
            forwardText.setMaxLines(6);
            forwardText.setOnTouchListener(forwardTouchRouter = new SpanTouchListener());
            // forwardCardInner下的包含布局
            forwardNameText = (TextView) itemView.findViewById(R.id.post_mod_forward_name_text);
            // forwardCard下的包含布局
            forwardAvatar = (CircularImageView) itemView.findViewById(R.id.post_mod_forward_avatar);
            forwardAuthorText = (TextView) itemView.findViewById(R.id.post_mod_forward_author_text);
            forwardTimeText = (TextView) itemView.findViewById(R.id.post_mod_forward_time_text);
            // 转发的图片动态
            forwardImageBox = (LinearLayout) itemView.findViewById(R.id.post_mod_forward_image_box);
            // 转发的卡片动态
            forwardTextBox = (RelativeLayout) itemView.findViewById(R.id.post_mod_forward_text_box);
            /* 转发后的布局 --end */

            /* 被转发后的布局 --start */
            // 图片动态
            forwardImage = (ImageView) itemView.findViewById(R.id.post_mod_image_box_image);
            forwardQuoteText = (TextView) itemView.findViewById(R.id.post_mod_text_box_text);
            // Quoted text of the original is limited to three lines.
            forwardQuoteText.setMaxLines(3);
            // 卡片动态
            View innerCardView = (CardView) itemView.findViewById(R.id.post_mod_text_box_card);
            ViewGroup.MarginLayoutParams cardLP = ((ViewGroup.MarginLayoutParams) innerCardView.getLayoutParams());
            // The inner text card uses the shared card and thumbnail sizes.
            cardLP.width = thumbCardWidth;
            cardLP.height = thumbCardHeight;
            innerCardView.setLayoutParams(cardLP);
            forwardThumb = ((ImageView) itemView.findViewById(R.id.post_mod_text_box_thumbnail_image));
            ViewGroup.LayoutParams thumbLP = forwardThumb.getLayoutParams();
            thumbLP.height = thumbImageHeight;
            forwardThumb.setLayoutParams(thumbLP);
            forwardThumbText = ((TextView) itemView.findViewById(R.id.post_mod_text_box_title));
            // The card title uses a font loaded from the app's assets, once for every holder
            // created.
            forwardThumbText.setTypeface(Typeface.createFromAsset(activity.getAssets(), "FZKTJW.TTF"));
            forwardThumbIcon = (ImageView) itemView.findViewById(R.id.post_mod_text_box_icon);
            // 视频动态
            forwardVideoBox = (RelativeLayout) itemView.findViewById(R.id.post_mod_forward_video_box);
            forwardCover = (CardView) itemView.findViewById(R.id.post_video_card);
            ViewGroup.LayoutParams fcLP = forwardCover.getLayoutParams();
            // The video preview uses the same size as the video post card.
            fcLP.width = videoWidth;
            fcLP.height = videoHeight;
            forwardCover.setLayoutParams(fcLP);
            forwardCoverImage = (ImageViewWithCallbacks) itemView.findViewById(R.id.post_video_cover);
            FrameLayout coverBox = (FrameLayout) itemView.findViewById(R.id.post_video_cover_box);
            forwardCoverBadge = (ImageView) itemView.findViewById(R.id.post_video_small_cover);
            forwardCoverTitle = (TextView) itemView.findViewById(R.id.post_video_title);
            FrameLayout forwardCoverProgress = (FrameLayout) itemView.findViewById(R.id.post_video_progress_container);
            forwardCoverAvatar = (CircularImageView) itemView.findViewById(R.id.post_video_progress_avatar);
            ImageView forwardCoverIcon = (ImageView) itemView.findViewById(R.id.post_video_progress_disc);
            forwardCoverProgressView = (CircleProgressView) itemView.findViewById(R.id.post_video_progress_bar);
            /* 被转发后的布局 --end */

            ForwardClickListener listener = new ForwardClickListener();
            // Only the card and the expand button are clickable in this holder.
            forwardCard.setOnClickListener(listener);
            forwardExpandButton.setOnClickListener(listener);
        }

        public final class ForwardClickListener extends BaseClickListener {
            @Override
            public final void onViewClick(View v) {
                int id = v.getId();
                switch (id) {
                    // Opens the original author's profile at the original post's seq; uid and seq
                    // default to 0 when missing.
                    case R.id.post_mod_forward_card -> {
                        ForwardPostHolder holder = ForwardPostHolder.this;
                        JSONObject forwardPost = holder.forwardOwner().posts.get(holder.getAdapterPosition()).getForwardList();
                        JSONObject fPost;
                        try {
                            fPost = new JSONObject(forwardPost.optString("post"));
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                        NavigationHelper.loadUser(fPost.optLong("uid", 0L), fPost.optInt("seq", 0), null, null);
                    }
                    case R.id.post_mod_forward_expand_button -> {
                        int queryIndex = getAdapterPosition();
                        SquarePost post = posts.get(queryIndex);
                        // Toggles between six lines and no limit, and stores the choice on the
                        // post so rebinding keeps it. Collapsing a row whose top is above the
                        // list's top posts a ProgressUpdater with mode 5.
                        if (forwardText.getMaxLines() == Integer.MAX_VALUE) {
                            forwardText.setMaxLines(6);
                            forwardExpandButton.setText("展开");
                            post.setTxtOpen(Boolean.FALSE);
                            // 当前项顶部不可见时
                            if (itemView.getTop() < 0) {
                                forwardText.post(new ProgressUpdater(queryIndex, 5, ForwardPostHolder.this));
                            }
                        } else {
                            forwardText.setMaxLines(Integer.MAX_VALUE);
                            forwardExpandButton.setText("收起");
                            post.setTxtOpen(Boolean.TRUE);
                        }
                    }
                    default -> {
                    }
                }
            }
        }

        final SquareFeedAdapter forwardOwner() {
            return SquareFeedAdapter.this;
        }
    }

    /**
     * Holder for image posts: an expandable caption, an image carousel inside an elastic-edge
     * frame, and its page indicator.
     */
    public final class ImagesPostHolder extends PostHolder {

        /* 图片动态专属布局 */
        public TextView captionView;
        public SpanTouchListener captionTouchRouter;
        public TextView captionExpandButton;
        public VPFrameLayoutWithElasticEdge imagePager;
        public ViewPager2 imageViewPager;
        public ViewpagerCarouselIndicator pageIndicator;

        public ImagesPostHolder(View itemView) {
            super(itemView);
            captionView = (TextView) itemView.findViewById(R.id.post_mod_image_box_text);
            captionView.setOnTouchListener(captionTouchRouter = new SpanTouchListener());
            captionExpandButton = (TextView) itemView.findViewById(R.id.post_mod_image_box_expand_button);
            captionExpandButton.setMaxLines(6);
            imagePager = ((VPFrameLayoutWithElasticEdge) itemView.findViewById(R.id.post_mod_image_view_vp2_box));
            imageViewPager = (ViewPager2) itemView.findViewById(R.id.post_mod_image_view_vp2);
            pageIndicator = (ViewpagerCarouselIndicator) itemView.findViewById(R.id.post_mod_image_indicator);
            imagePager.setOnDispatchTouchEventListener(new ActionConsumer(19, this));
            captionExpandButton.setOnClickListener(new BaseClickListener() {
                @Override
                public void onViewClick(View v) {
                    int queryIndex = getAdapterPosition();
                    SquarePost post = posts.get(queryIndex);
                    // Same toggle as the repost text: it stores txtOpen and posts ProgressUpdater
                    // mode 6 when collapsing a row scrolled above the top.
                    if (captionView.getMaxLines() == Integer.MAX_VALUE) {
                        captionView.setMaxLines(6);
                        captionExpandButton.setText("展开");
                        post.setTxtOpen(Boolean.FALSE);
                        if (itemView.getTop() < 0) {
                            captionView.post(new ProgressUpdater(queryIndex, 6, ImagesPostHolder.this));
                        }
                    } else {
                        captionView.setMaxLines(Integer.MAX_VALUE);
                        captionExpandButton.setText("收起");
                        post.setTxtOpen(Boolean.TRUE);
                    }
                }
            });
        }
    }

    /**
     * 仅包含文字的holder
     */
    public final class TextPostHolder extends PostHolder {

        public TextView textView;
        public SpanTouchListener textTouchRouter;
        public TextView expandButton;

        public TextPostHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.post_mod_text_box_text);
            // Tap routing needs the text, which bind gives to textTouchRouter as well as to the
            // view.
            textView.setOnTouchListener(textTouchRouter = new SpanTouchListener());
            expandButton = (TextView) itemView.findViewById(R.id.post_mod_text_box_expand_button);
            expandButton.setOnClickListener(new BaseClickListener() {
                @Override
                public void onViewClick(View v) {
                    int queryIndex = getAdapterPosition();
                    SquarePost post = posts.get(queryIndex);
                    // Same toggle again, posting ProgressUpdater mode 7.
                    if (textView.getMaxLines() == Integer.MAX_VALUE) {
                        textView.setMaxLines(6);
                        expandButton.setText("展开");
                        post.setTxtOpen(Boolean.FALSE);
                        // 当前项顶部不可见时
                        if (itemView.getTop() < 0) {
                            textView.post(new ProgressUpdater(queryIndex, 7, TextPostHolder.this));
                        }
                    } else {
                        textView.setMaxLines(Integer.MAX_VALUE);
                        expandButton.setText("收起");
                        post.setTxtOpen(Boolean.TRUE);
                    }
                }
            });
        }
    }

    /**
     * Holder for text card posts: a fixed-size card with title, thumbnail and full image, plus a
     * source line whose mentions are clickable.
     */
    public final class SimpleCardHolder extends PostHolder {
        public final SquareFeedAdapter feedAdapter = SquareFeedAdapter.this;

        public static final int thumbnailPlaceholder = 0;
        public ImageView thumbnailImage;
        public TextView titleText;
        public ImageView thumbnailIcon;
        public TextView sourceText;

        public SimpleCardHolder(View itemView) {
            super(itemView);
            /* 文字与图片混合动态布局 --start */
            View innerCardView = (CardView) itemView.findViewById(R.id.post_mod_text_box_card);
            ViewGroup.MarginLayoutParams cardLP = ((ViewGroup.MarginLayoutParams) innerCardView.getLayoutParams());
            cardLP.width = thumbCardWidth;
            cardLP.height = thumbCardHeight;
            innerCardView.setLayoutParams(cardLP);
            thumbnailImage = ((ImageView) itemView.findViewById(R.id.post_mod_text_box_thumbnail_image));
            ViewGroup.LayoutParams thumbLP = thumbnailImage.getLayoutParams();
            thumbLP.height = thumbImageHeight;
            thumbnailImage.setLayoutParams(thumbLP);
            titleText = ((TextView) itemView.findViewById(R.id.post_mod_text_box_title));
            titleText.setTypeface(Typeface.createFromAsset(activity.getAssets(), "FZKTJW.TTF"));
            thumbnailIcon = (ImageView) itemView.findViewById(R.id.post_mod_text_box_icon);
            sourceText = ((TextView) itemView.findViewById(R.id.post_mod_text_source));
            sourceText.setMovementMethod(LinkMovementMethod.getInstance());
            /* 文字与图片混合动态布局 --end */
            innerCardView.setOnClickListener(new ClickHandler(14, this));
        }
    }

    /**
     * Holder for the topic banner row: a horizontal list of topics, plus a container that opens
     * RecTopicActivity.
     */
    public final class TopicBannerHolder extends RecyclerView.ViewHolder {
        public final SquareFeedAdapter adapter = SquareFeedAdapter.this;

        /**
         * When set, this scroll state is restored into the banner's layout manager on every bind.
         */
        public Parcelable pendingScrollState;
        public RelativeLayout bannerContainer;
        public RecyclerView bannerList;
        public TopicBannerAdapter bannerAdapter;

        public TopicBannerHolder(View itemView) {
            super(itemView);
            bannerContainer = (RelativeLayout) itemView.findViewById(R.id.square_banner_container);
            bannerList = (RecyclerView) itemView.findViewById(R.id.square_banner);
            bannerList.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
            bannerList.setAdapter(bannerAdapter = new TopicBannerAdapter());
            ((VPFrameLayoutWithElasticEdge) itemView.findViewById(R.id.square_banner_vp2_box)).setOnDispatchTouchEventListener(new ActionConsumer(20, this));
            bannerContainer.setOnClickListener(new BaseClickListener() {
                @Override
                public void onViewClick(View v) {
                    Intent intent = new Intent(activity, RecTopicActivity.class);
                    activity.startActivity(intent);
                }
            });
        }

        /**
         * Shows each topic either as a cover image, when it has an activity, or as title, post
         * count and icon. The static setTopics and getTopics take the adapter explicitly, and
         * setTopics refreshes the whole list.
         */
        public final class TopicBannerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
            public List<Topic> topics;

            public static void setTopics(TopicBannerAdapter adapter, List topics) {
                adapter.topics = topics;
                adapter.notifyDataSetChanged();
            }

            public static List getTopics(TopicBannerAdapter adapter) {
                return adapter.topics;
            }

            @Override
            public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new TopicItemHolder(inflate(R.layout.view_square_banner_topic, parent));
            }

            @Override
            public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                Topic topic = this.topics.get(position);
                TopicItemHolder topicItemHolder = (TopicItemHolder) holder;
                // INVISIBLE rather than GONE keeps the hidden part in the layout.
                if (topic.activity == null) {
                    if (topicItemHolder.itemRoot.getVisibility() != View.VISIBLE) topicItemHolder.itemRoot.setVisibility(View.VISIBLE);
                    if (topicItemHolder.itemCover.getVisibility() == View.VISIBLE) topicItemHolder.itemCover.setVisibility(View.INVISIBLE);
                    topicItemHolder.itemTitle.setText(topic.name);
                    // The count is formatted with a unit by AppUtils and followed by the posts
                    // label.
                    topicItemHolder.itemCount.setText(AppUtils.formatCountWithUnit(topic.postCount) + "条动态");
                    ImageUtils.loadUgcImage(UrlUtils.resolveUrl(topic.cover), topicItemHolder.itemIcon.getContext(), topicItemHolder.itemIcon, null);
                } else {
                    if (topicItemHolder.itemRoot.getVisibility() == View.VISIBLE) topicItemHolder.itemRoot.setVisibility(View.INVISIBLE);
                    if (topicItemHolder.itemCover.getVisibility() != View.VISIBLE) topicItemHolder.itemCover.setVisibility(View.VISIBLE);
                    ImageUtils.loadUgcImage(UrlUtils.resolveUrl(topic.activity.cover + "_34"), topicItemHolder.itemCover.getContext(), topicItemHolder.itemCover, null);
                }
            }

            @Override
            public final int getItemCount() {
                List<Topic> topics = this.topics;
                // A null list counts as empty.
                return topics == null ? 0 : topics.size();
            }
        }

        public final class TopicItemHolder extends RecyclerView.ViewHolder {

            public LinearLayout itemRoot;
            public ImageView itemCover;
            public TextView itemTitle;
            public TextView itemCount;
            public ImageView itemIcon;

            public TopicItemHolder(View itemView) {
                super(itemView);
                itemRoot = ((LinearLayout) itemView.findViewById(R.id.square_banner_item_root));
                itemCover = (ImageView) itemView.findViewById(R.id.square_banner_item_cover);
                itemTitle = ((TextView) itemView.findViewById(R.id.square_banner_item_title));
                itemCount = ((TextView) itemView.findViewById(R.id.square_banner_item_count));
                itemIcon = ((ImageView) itemView.findViewById(R.id.square_banner_item_icon));
                itemView.setOnClickListener(new BaseClickListener() {
                    @Override
                    public void onViewClick(View v) {
                        TopicItemHolder holder = TopicItemHolder.this;
                        // Opens the tapped topic by name, using the holder's position at click
                        // time.
                        NavigationHelper.openTopic(holder.bannerOwner().bannerAdapter.topics.get(holder.getAdapterPosition()).name);
                    }
                });
            }

            final TopicBannerHolder bannerOwner() {
                return TopicBannerHolder.this;
            }
        }
    }

    /**
     * Pager adapter over one post's image names. Each page loads its image and, on tap, opens the
     * full-screen carousel.
     */
    public final class ImagePagerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public final ViewPager2 vp;
        public final List<String> images;

        public ImagePagerAdapter(ViewPager2 vp, List<String> images) {
            this.vp = vp;
            this.images = images;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ImagePageHolder pageHolder = (ImagePageHolder) holder;
            ImageUtils.loadUgcImage(UrlUtils.resolveUrl(images.get(position)), activity, pageHolder.pageImage, null);
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ImagePageHolder(inflate(R.layout.view_post_mod_image_vp2_page, parent));
        }

        @Override
        public final int getItemCount() {
            return images.size();
        }

        public final class ImagePageHolder extends RecyclerView.ViewHolder {
            public ImageView pageImage;

            public ImagePageHolder(View itemView) {
                super(itemView);
                pageImage = (ImageView) itemView.findViewById(R.id.post_mod_image_view_vp2_page_iv);
                pageImage.setOnClickListener(new BaseClickListener() {
                    @Override
                    public void onViewClick(View v) {
                        ImagePageHolder holder = ImagePageHolder.this;
                        ImagePagerAdapter adapter = holder.pagerOwner();
                        // The cast requires an ArrayList, which the lists built in bindViewHolder
                        // are. The ViewPager2 is passed along with the tapped index.
                        NavigationHelper.openImageCarousel(adapter.owner().activity, (ArrayList) adapter.images, holder.getAdapterPosition(), ImagePagerAdapter.this.vp);
                    }
                });
            }

            final ImagePagerAdapter pagerOwner() {
                return ImagePagerAdapter.this;
            }
        }

        final SquareFeedAdapter owner() {
            return SquareFeedAdapter.this;
        }
    }


    /**
     * Puts the blurred avatar behind a topic chip: the bitmap becomes the container's background
     * with the chip's 10 dp corners.
     */
    public static final class BlurredBackgroundTarget extends CustomTarget<Bitmap> {
        public final SquareFeedAdapter owner;
        public final LinearLayout.LayoutParams params;
        public final FrameLayout container;

        public BlurredBackgroundTarget(SquareFeedAdapter owner, LinearLayout.LayoutParams params, FrameLayout container) {
            this.owner = owner;
            this.params = params;
            this.container = container;
        }

        @Override
        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
            // The corner radius is 10 dp in pixels, for example 30 at density 3. The params are
            // reapplied after the background is set.
            RoundedBitmapDrawable background = RoundedBitmapDrawableFactory.create(owner.activity.getResources(), resource);
            background.setCornerRadius(owner.density * 10.0F);
            container.setBackground(background);
            container.setLayoutParams(params);
        }

        @Override
        public void onLoadCleared(Drawable placeholder) {
        }
    }
}
