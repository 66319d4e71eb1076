/*
 * Shows the current user's interaction notices (likes, comments, forwards and mentions) in a paged
 * list, and lets the user filter them, open profiles or posts, and act on each entry. onCreate
 * wires a local broadcast receiver, the toolbar listener and NoticeAdapter. The adapter fetches
 * pages from an endpoint chosen by noticeType and binds each JSON notice into one of three holder
 * layouts picked in getItemViewType. A broadcast with event 8 calls tryRefresh, which uses
 * loadState and delayUntil to animate the postCard's top margin from its layout value to
 * cardOffset. DelayHandler waits until delayUntil has passed, then sets loadState to 2 and
 * animates the margin back. Holder click listeners read the same dataList by adapter position and
 * hand off to NavigationHelper, ApiClient or action sheets.
 */
package club.bradelix.dianjian.activity;

import app.model.Callback;
import app.model.KeyedValue;
import app.model.User;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import app.api.ApiClient;
import app.api.NavigationHelper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.listener.BaseClickListener;
import app.net.AppUtils;
import app.net.ImageUtils;
import app.post.PagedAdapter;
import app.post.SquareFeedAdapter;
import app.callbacks.NoticeFilterListener;
import app.callbacks.PostNoticeAnimatorListener;
import app.callbacks.PostNoticeMarginListener;
import app.callbacks.CommentDeleteCallback;
import app.callbacks.CommentInputTask;
import app.callbacks.NoticeActionCallback;
import app.callbacks.CommentTypeCallback;
import app.ui.ActionSheetDialog;
import app.ui.ClickableUserSpan;
import app.ui.RunOnDismissListener;
import app.ui.RunOnShowListener;
import app.ui.SpanTouchListener;
import crash.report.UrlUtils;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.base.DYApplication;
import club.bradelix.dianjian.customview.CircularImageView;
import club.bradelix.dianjian.customview.PullRefreshView;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostNoticeListActivity extends BaseActivity {
    public TextView countText;
    public CardView postCard;
    public NoticeAdapter noticeAdapter;
    public ViewGroup.MarginLayoutParams cardLayoutParams;
    /**
     * Active filter. 0 means all notices, and each item's own type field decides how it is bound.
     * 1 to 4 force that type for every row, and fetchPosts picks the endpoint from this value.
     */
    public int noticeType = 0;
    public LocalBroadcastManager localBroadcastManager;
    public LocalImReceiver imReceiver;
    public int cardTopMargin;
    public int cardOffset;
    /**
     * Set only by tryRefresh when a refresh arrives while loadState is 2, and cleared at the start
     * of every tryRefresh call.
     */
    public boolean pendingLoad = false;
    /**
     * State of the card animation. -1 lets tryRefresh start the margin animation and move to 0,
     * and 0 makes tryRefresh do nothing. 1 makes tryRefresh push delayUntil back. 2 is set by
     * DelayHandler when the return animation starts and makes tryRefresh only flag pendingLoad.
     */
    public int loadState = -1;
    public DelayHandler delayHandler;
    /**
     * Wall-clock milliseconds before which DelayHandler keeps re-posting itself instead of running
     * the return animation.
     */
    public long delayUntil;
    /**
     * One-shot callback fed the next window focus change, then dropped.
     */
    public Callback<Boolean> pendingFocusCallback;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);

        ImageUtils.makeStatusBarTransparent(this);
        Context appCtx = DYApplication.appContext;
        // The same manager is used to send, register and, in onDestroy, unregister, so all three
        // act on one local channel.
        localBroadcastManager = LocalBroadcastManager.getInstance(appCtx);

        // Event 12 is sent before this screen's receiver is registered, and that receiver reacts
        // only to event 8 in any case.
        Intent intent = new Intent("club.bradelix.dianjian.broadcast_local_im");
        intent.putExtra("event", 12);
        localBroadcastManager.sendBroadcast(intent);

        IntentFilter intentFilter = new IntentFilter("club.bradelix.dianjian.broadcast_local_im");
        imReceiver = new LocalImReceiver();
        localBroadcastManager.registerReceiver(imReceiver, intentFilter);

        ToolbarClickListener listener = new ToolbarClickListener();
        findViewById(R.id.toolbarFilterFrame).setOnClickListener(listener);
        countText = findViewById(R.id.noticeCountText);

        PullRefreshView pullRefreshView = findViewById(R.id.noticePullRefreshView);
        RecyclerView recyclerView = findViewById(R.id.noticeRecycleView);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.VERTICAL, false));
        noticeAdapter = new NoticeAdapter(this, pullRefreshView, recyclerView);
        recyclerView.setAdapter(noticeAdapter);
        // Starts the first fetch as soon as the adapter is attached, using the noticeType default
        // of 0, which is all notices.
        noticeAdapter.loadFirstPage(null);

        float scale = ImageUtils.getScreenDensity(this);
        postCard = findViewById(R.id.noticePostCard);
        cardLayoutParams = (ViewGroup.MarginLayoutParams) postCard.getLayoutParams();
        // Keeps the layout's original top margin so the return animation in DelayHandler can
        // restore it exactly.
        cardTopMargin = cardLayoutParams.topMargin;
        // 15 dp converted to pixels; at density 3.0 this is 45 px, the margin the card animates
        // to.
        cardOffset = (int) (scale * 15);

        // Created in onCreate on the main thread, so its messages are handled on the main looper.
        delayHandler = new DelayHandler();

        findViewById(R.id.noticeGoBackLayout).setOnClickListener(listener);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs at most once: the callback is cleared after use, so later focus changes are ignored
        // until another one is set.
        if (pendingFocusCallback != null) {
            pendingFocusCallback.accept(hasFocus);
            pendingFocusCallback = null;
        }
    }

    /**
     * Refresh request from the IM receiver; what happens depends on loadState. For example, with
     * loadState 1 at time T, delayUntil becomes T+1500, so a pending DelayHandler message keeps
     * re-posting until then. Being static, it reads and writes only the passed instance's fields.
     */
    public static void tryRefresh(PostNoticeListActivity context) {
        context.pendingLoad = false;
        if (context.loadState == 1) {
            context.delayUntil = System.currentTimeMillis() + 1500;
            return;
        }
        if (context.loadState == -1) {
            context.loadState = 0;
            // Moves loadState to 0 so repeated refreshes do nothing while it runs, then animates
            // the top margin with duration 380 from cardTopMargin to cardOffset.
            ImageUtils.animateValue(380, new int[]{context.cardTopMargin, context.cardOffset}, new PostNoticeMarginListener(context, 1), new PostNoticeAnimListener(context));
        } else if (context.loadState == 2) {
            context.pendingLoad = true;
        }
    }

    public final class LocalImReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // A missing extra defaults to 0, which is ignored like every event other than 8.
            int event = intent.getIntExtra("event", 0);
            if (event == 8) {
                tryRefresh(PostNoticeListActivity.this);
            }
        }
    }

    /**
     * Pages notices as KeyedValue-wrapped JSON objects. PagedAdapter owns dataList, while this
     * class supplies fetching, view types and binding.
     */
    public final class NoticeAdapter extends PagedAdapter<KeyedValue<JSONObject>> {
        public final PostNoticeListActivity activity = PostNoticeListActivity.this;
        public int lastLoadedPage = -1, pageCount;

        public NoticeAdapter(BaseActivity activity, PullRefreshView refreshView, RecyclerView recyclerView) {
            super(activity, refreshView, recyclerView, 30, 15);
        }

        @Override
        public final boolean isFooterType(int type) {
            // View type 0 is the footer, which getItemViewType gives to the last position in
            // dataList.
            return type == 0;
        }

        @Override
        public final RecyclerView.ViewHolder createItemHolder(RecyclerView parent, int viewType) {
            // Type 1 gets the post-owner card, and type 2 adds a quoted-comment card to it. Any
            // other type, in practice 3 from getItemViewType, gets the single-image layout.
            if (viewType == 1) {
                return new PostOwnerViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_notice_with_post_owner, parent, false));
            }
            if (viewType == 2) {
                return new CommentViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_notice_with_post_comment, parent, false));
            }
            return new PostImageViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_notice_with_image, parent, false));
        }

        @Override
        public final void bindItem(RecyclerView.ViewHolder holder, int position) {
            try {
                KeyedValue<JSONObject> kv = dataList.get(position);
                JSONObject item = kv.value;
                int type = noticeType;
                // With the all filter, the row's own type field decides: 1 is a like, 2 a comment,
                // 4 a mention, and anything else is shown as a forward.
                if (noticeType == 0) {
                    type = item.getInt("type");
                }
                JSONObject atList = null;
                // atList arrives as a JSON string. It is parsed once here and reused for every
                // mention text built below; an empty string leaves it null.
                String atListString = item.optString("atList", "");
                if (!AppUtils.isEmpty(atListString)) {
                    atList = new JSONObject(atListString);
                }
                String comment = item.optString("cmt", "");
                String targetText = item.optString("tcmtTxt", "");

                BaseNoticeViewHolder p = (BaseNoticeViewHolder) holder;
                long uid = item.getLong("uid");
                // Sender ids at or below 10000000 are treated as visibility codes rather than real
                // users. For example, uid 3 shows User.getVisibilityExceptionStr(3) in gray with a
                // placeholder avatar. The same flag also hides post content in the mention and
                // image branches.
                boolean exception = uid <= 10000000L;
                if (!exception) {
                    p.nicknameText.setText(item.getString("nickname"));
                    p.nicknameText.setTextColor(Color.parseColor("#282828"));
                    ImageUtils.loadAvatar(item.getString("avatar"), PostNoticeListActivity.this, p.avatar);
                } else {
                    p.nicknameText.setText(User.getVisibilityExceptionStr((int) uid));
                    p.nicknameText.setTextColor(Color.rgb(170, 170, 170));
                    Glide.with(activity).load(R.drawable.ic_placeholder).into(p.avatar);
                }

                // Formats the notice time relative to the current moment.
                p.timeText.setText(AppUtils.formatChatTime(new Date(), new Date(item.getLong("time"))));
                if (type == 1) {
                    // A non-empty quoted comment text means the like was on a comment rather than
                    // on the post.
                    String text = AppUtils.isEmpty(targetText) ? "赞了这条动态" : "赞了这条评论";
                    SpannableStringBuilder sp = new SpannableStringBuilder(text);
                    // The color span starts at index 1, so the first character keeps the default
                    // text color and the rest turns light gray.
                    sp.setSpan(new ForegroundColorSpan(Color.parseColor("#ADAEAF")), 1, sp.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    p.actionText.setText("点赞");
                    p.contentText.setText(sp);
                } else if (type == 4) {
                    // A non-empty cmt means the mention was inside a comment; otherwise it was in
                    // the post itself.
                    if (!AppUtils.isEmpty(comment)) { // @在评论里
                        p.actionText.setText("@你");
                        int status = item.optInt("cmtStatus");
                        // Only status 1 shows the comment; any other status shows a bracketed gray
                        // placeholder from buildHiddenSpan.
                        if (status == 1) {
                            // The touch listener gets the same spannable as the TextView, so its
                            // text stays in step with what is displayed.
                            SpannableStringBuilder cmtText = SquareFeedAdapter.buildMentionText(ImageUtils.getFontHeight(p.contentText), comment, atList);
                            p.contentText.setText(cmtText);
                            p.contentTextTouch.text = cmtText;
                        } else {
                            p.contentText.setText(buildHiddenSpan(status));
                        }
                    } else {
                        p.actionText.setText("@你");
                        long pid = item.getLong("pid");
                        // Post text is shown only for a real sender with a positive pid. pid -1
                        // shows the deleted label, and any other case the not-visible label.
                        if (!exception && pid > 0) {
                            String txt = item.getString("postTxt");
                            SpannableStringBuilder cmtText = SquareFeedAdapter.buildMentionText(ImageUtils.getFontHeight(p.contentText), txt, atList);
                            p.contentText.setText(cmtText);
                            p.contentTextTouch.text = cmtText;
                        } else {
                            SpannableStringBuilder cmtText = new SpannableStringBuilder(pid == -1 ? "[已删除]" : "[不可见]");
                            // Both labels are five characters long, so the span from 0 to 5 covers
                            // the whole label.
                            cmtText.setSpan(new ForegroundColorSpan(Color.rgb(170, 170, 179)), 0, 5, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                            p.contentText.setText(cmtText);
                        }
                    }
                } else {
                    // Likes never reach here. For comments and forwards cmt is required, and
                    // getString throws if it is absent.
                    String txt = item.getString("cmt");
                    SpannableStringBuilder cmtText = SquareFeedAdapter.buildMentionText(ImageUtils.getFontHeight(p.contentText), txt, atList);
                    if (type == 2) {
                        p.actionText.setText("评论");
                        int status = item.optInt("cmtStatus");
                        if (status == 1) {
                            p.contentText.setText(cmtText);
                            p.contentTextTouch.text = cmtText;
                        } else {
                            p.contentText.setText(buildHiddenSpan(status));
                        }
                    } else {
                        p.actionText.setText("转发");
                        p.contentText.setText(cmtText);
                        p.contentTextTouch.text = cmtText;
                    }
                }
                // PostOwnerViewHolder also matches CommentViewHolder, so comment rows get the post
                // card filled here as well as the quoted comment further down.
                if (p instanceof PostOwnerViewHolder) {
                    PostOwnerViewHolder o = (PostOwnerViewHolder) p;
                    long pid = item.getLong("pid");
                    // A missing postOwner defaults to 1, which is under the 10000000 threshold, so
                    // such rows show the anonymous card.
                    long postOwner = item.optLong("postOwner", 1);
                    // Unavailable covers both a non-user owner id and a non-positive pid; the hint
                    // text is built from both values.
                    boolean postDeleted = postOwner <= 10000000L || pid <= 0;
                    if (!postDeleted) {
                        o.ownerCard.setVisibility(View.VISIBLE);
                        o.anonymousCard.setVisibility(View.GONE);
                        o.ownerNickname.setText(item.getString("postOwnerNickname"));
                        o.postTime.setText(AppUtils.formatChatTime(new Date(), new Date(item.getLong("pt"))));
                        ImageUtils.loadUgcImage(UrlUtils.resolveUrl(item.getString("postOwnerAvatar")), activity, o.ownerAvatar, null);
                        String postText = item.optString("postTxt", "");
                        if (!AppUtils.isEmpty(postText)) {
                            SpannableStringBuilder cmtText = SquareFeedAdapter.buildMentionText(ImageUtils.getFontHeight(o.postText), postText, atList);
                            o.postText.setText(cmtText);
                            o.postTextTouch.text = cmtText;
                            // Visibility is only changed when it differs, because a recycled
                            // holder may carry the state of a previous row.
                            if (o.postText.getVisibility() != View.VISIBLE) {
                                o.postText.setVisibility(View.VISIBLE);
                            }
                        } else if (o.postText.getVisibility() == View.VISIBLE) {
                            o.postText.setVisibility(View.GONE);
                        }
                        if (item.has("postFiles")) {
                            int postType = item.getInt("postType");
                            // postFiles is a JSON array encoded as a string; only its first
                            // element is used.
                            JSONArray postFiles = new JSONArray(item.getString("postFiles"));
                            // Types 1, 2 and 4 show the first file as a thumbnail, and type 3
                            // shows a fixed voice background.
                            if (postType == 1 || postType == 2 || postType == 4) {
                                JSONObject file = postFiles.getJSONObject(0);
                                ImageUtils.loadUgcImage(UrlUtils.resolveUrl(file.getString("name")),
                                        activity, o.postThumb, null);
                            } else if (postType == 3) {
                                Drawable drawable = PostNoticeListActivity.this.getResources().getDrawable(R.drawable.ic_bg_voice);
                                ImageUtils.loadDrawable(drawable, o.postThumb);
                            }
                            if (o.postThumb.getVisibility() != View.VISIBLE) {
                                o.postThumb.setVisibility(View.VISIBLE);
                            }
                        } else if (o.postThumb.getVisibility() == View.VISIBLE) {
                            o.postThumb.setVisibility(View.GONE);
                        }
                    } else { // 动态不可见
                        o.ownerCard.setVisibility(View.GONE);
                        o.anonymousCard.setVisibility(View.VISIBLE);
                        CharSequence sp = SquareFeedAdapter.deletedPostHint(pid, postOwner);
                        o.anonymousText.setText(sp);
                    }
                } else if (p instanceof PostImageViewHolder) {
                    PostImageViewHolder o = (PostImageViewHolder) p;
                    // The image card appears only when the notice has files and a real sender;
                    // otherwise it is hidden.
                    if (item.has("postFiles") && !exception) {
                        if (o.imageCard.getVisibility() != View.VISIBLE) {
                            o.imageCard.setVisibility(View.VISIBLE);
                        }
                        JSONArray postFiles = new JSONArray(item.getString("postFiles"));
                        int postType = item.getInt("postType");
                        // Type 3 shows the voice background; every other postType uses the first
                        // file's image.
                        if (postType == 3) {
                            Drawable drawable = PostNoticeListActivity.this.getResources().getDrawable(R.drawable.ic_bg_voice);
                            ImageUtils.loadDrawable(drawable, o.imageView);
                        } else {
                            JSONObject file = postFiles.getJSONObject(0);
                            ImageUtils.loadUgcImage(UrlUtils.resolveUrl(file.getString("name")),
                                    activity, o.imageView, null);
                        }
                    } else {
                        if (o.imageCard.getVisibility() != View.GONE) {
                            o.imageCard.setVisibility(View.GONE);
                        }
                    }
                }
                // A separate check rather than an else branch, so comment holders keep the post
                // card filled above and also get the quoted comment.
                if (p instanceof CommentViewHolder) {
                    // A missing tcmtStatus counts as 1, meaning visible.
                    int commenting = item.optInt("tcmtStatus", 1);
                    CommentViewHolder c = (CommentViewHolder) p;
                    if (commenting == 1) {
                        String comment1 = item.getString("tcmtTxt");
                        SpannableStringBuilder cmtText = SquareFeedAdapter.buildMentionText(ImageUtils.getFontHeight(c.commentText), comment1, atList);
                        // Example with tcmtN2 Bob, tcmtN1 Ann and text hi. This step gives a
                        // space, the reply marker, a space, "@Bob", a full-width colon and hi,
                        // with the user span on indices 4 to 8 covering "@Bob". The prefix added
                        // below shifts that span along with the text.
                        if (item.has("tcmtN2")) {
                            String t = "@" + item.getString("tcmtN2");
                            cmtText.insert(0, " 回复 " + t + "：");
                            cmtText.setSpan(new ClickableUserSpan(item.getLong("tcmtU2"), 0), 4, 4 + t.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        }
                        // Without tcmtN1 the quoted comment is taken as the current user's, so
                        // their nickname and uid fill the leading mention.
                        String n1 = item.has("tcmtN1") ? item.getString("tcmtN1") : DYApplication.userInfo.getNickname();
                        long u1 = item.has("tcmtN1") ? item.getLong("tcmtU1") : DYApplication.userInfo.getUid();
                        String t = "@" + n1;
                        cmtText.insert(0, t);
                        // The colon after the first name is added only without a reply target,
                        // since the reply form above already ends with its own colon.
                        if (!item.has("tcmtN2")) {
                            cmtText.insert(t.length(), "：");
                        }
                        cmtText.setSpan(new ClickableUserSpan(u1, 0), 0, t.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        c.commentText.setText(cmtText);
                        c.commentTextTouch.text = cmtText;
                    } else {
                        c.commentText.setText(buildHiddenSpan(commenting));
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Wraps the reason in brackets and colors the whole text gray; for example, status -1
         * gives the bracketed deleted-comment label.
         */
        public static SpannableStringBuilder buildHiddenSpan(int commenting) {
            String text = "[" + hiddenReasonText(commenting) + "]";
            SpannableStringBuilder cmtText = new SpannableStringBuilder(text);
            cmtText.setSpan(new ForegroundColorSpan(Color.rgb(170, 170, 179)),
                    0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            return cmtText;
        }

        /**
         * -1 maps to the deleted label; every other status, including 0, maps to the not-visible
         * label.
         */
        public static String hiddenReasonText(int commenting) {
            String status;
            if (commenting == -1)
                status = "评论已删除";
            else
                status = "评论不可见";
            return status;
        }

        @Override
        public final int getItemViewType(int position) {
            // The last entry in dataList is always rendered as the footer type, never as a notice.
            boolean footerItem = position == dataList.size() - 1;
            if (footerItem) return 0;

            try {
                int viewType = 1;
                KeyedValue<JSONObject> kv = dataList.get(position);
                JSONObject item = kv.value;
                int type = noticeType;
                if (noticeType == 0) {
                    type = item.getInt("type");
                }
                String comment = item.optString("cmt", "");
                String targetText = item.optString("tcmtTxt", "");
                // A quoted comment takes priority: any notice with tcmtTxt uses layout 2. A
                // mention with no cmt, that is, a mention in the post, uses layout 3. All others
                // use layout 1.
                if (!AppUtils.isEmpty(targetText)) {
                    viewType = 2;
                } else if (type == 4 && AppUtils.isEmpty(comment)) {
                    viewType = 3;
                }
                return viewType;
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public final ArrayList<KeyedValue<JSONObject>> fetchPosts(int skip, int limit) {
            if (noticeType == 0) return ApiClient.fetchUrlList("https://api.app.example/msg/notice/all", skip);
            else if (noticeType == 1) return ApiClient.fetchUrlList("https://api.app.example/msg/notice/likes", skip);
            else if (noticeType == 2) return ApiClient.fetchUrlList("https://api.app.example/msg/notice/comments", skip);
            else if (noticeType == 3) return ApiClient.fetchUrlList("https://api.app.example/msg/notice/forward", skip);
            else return ApiClient.fetchUrlList("https://api.app.example/msg/notice/at", skip);
        }

        /**
         * Header and main-text views shared by all three layouts. Each layout must contain these
         * ids, since they are looked up unconditionally here.
         */
        public class BaseNoticeViewHolder extends RecyclerView.ViewHolder {
            public final NoticeAdapter adapter = NoticeAdapter.this;
            public CircularImageView avatar;
            public TextView nicknameText;
            public TextView timeText;
            public TextView actionText;
            public TextView contentText;
            public SpanTouchListener contentTextTouch;
            public FrameLayout actionFrame;
            public FrameLayout badgeFrame;

            public BaseNoticeViewHolder(View view) {
                super(view);
                avatar = view.findViewById(R.id.noticeAvatar);
                nicknameText = view.findViewById(R.id.nicknameText);
                timeText = view.findViewById(R.id.postTimeText);
                badgeFrame = view.findViewById(R.id.noticeTextTypeFrame);
                actionText = view.findViewById(R.id.noticeActionText);
                contentText = view.findViewById(R.id.noticeContentText);
                actionFrame = view.findViewById(R.id.noticeActionFrame);
                // Main text is capped at six lines.
                contentText.setMaxLines(6);
                contentText.setOnTouchListener(contentTextTouch = new SpanTouchListener());

                // background border
                GradientDrawable gd = new GradientDrawable();
                // Example at density 2.0: a corner radius of 4 px and a 2 px translucent gray
                // stroke around the type badge.
                float scale = activity.getResources().getDisplayMetrics().density;
                gd.setCornerRadius(2 * scale);
                gd.setStroke((int) (1 * scale), Color.argb(100, 190, 190, 190));
                badgeFrame.setBackground(gd);
                NoticeItemClickListener listener = new NoticeItemClickListener();
                avatar.setOnClickListener(listener);
                nicknameText.setOnClickListener(listener);
                // One listener serves the avatar, the nickname and the whole row, so onViewClick
                // branches on the view id.
                view.setOnClickListener(listener);
            }

            public final class NoticeItemClickListener extends BaseClickListener {
                public final BaseNoticeViewHolder holder = BaseNoticeViewHolder.this, viewHolder = BaseNoticeViewHolder.this;

                @Override
                public final void onViewClick(View view) {
                    int id = view.getId();
                    if (id == R.id.noticeAvatar || id == R.id.nicknameText) {
                        // The position is read from the holder at click time, so it reflects
                        // changes to the list since binding.
                        KeyedValue<JSONObject> kv = dataList.get(BaseNoticeViewHolder.this.getAdapterPosition());
                        JSONObject item = kv.value;
                        NavigationHelper.loadUser(item.optLong("uid", 0),
                                null, null, null);
                        return;
                    }
                    // Only the row layout id opens the action sheet; any other id does nothing.
                    if (id != R.id.noticeItemLayout) {
                        return;
                    }
                    int position = BaseNoticeViewHolder.this.getAdapterPosition();
                    KeyedValue<JSONObject> kv = dataList.get(position);
                    JSONObject item = kv.value;
                    // Resolves the row type the same way as bindItem, so the sheet matches what
                    // the row shows.
                    int type = noticeType;
                    if (noticeType == 0) {
                        try {
                            type = item.getInt("type");
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                    ActionSheetDialog dialog = new ActionSheetDialog(PostNoticeListActivity.this);
                    dialog.buildDialog();
                    // Back does not close the sheet, but a touch outside it does.
                    dialog.dialog.setCancelable(false);
                    dialog.dialog.setCanceledOnTouchOutside(true);
                    // CommentInputTask runs with 1 when the sheet shows and with 0 when it is
                    // dismissed.
                    dialog.dialog.setOnDismissListener(new RunOnDismissListener(new CommentInputTask(this, 0)));
                    dialog.dialog.setOnShowListener(new RunOnShowListener(new CommentInputTask(this, 1)));
                    // Like rows get only the details entry; all other rows also get like and
                    // comment entries.
                    if (type != 1) {
                        dialog.addItem("点赞", new NoticeActionCallback(this, type, item));
                        dialog.addItem("评论", new CommentTypeCallback(type, position, this, item));
                    }
                    // The argument order (item, type) selects a different NoticeActionCallback
                    // constructor than the like entry's (type, item).
                    dialog.addItem("查看详情", new NoticeActionCallback(this, item, type));
                    dialog.show();
                }
            }
        }

        /**
         * Adds the quoted post card: owner header, post time, thumbnail and up to three lines of
         * text. When the post is unavailable, an anonymous card with a hint is shown instead.
         */
        public class PostOwnerViewHolder extends BaseNoticeViewHolder {
            public CardView ownerCard;
            public CircularImageView ownerAvatar;
            public TextView ownerNickname;
            public TextView postTime;
            public ImageView postThumb;
            public TextView postText;
            public SpanTouchListener postTextTouch;
            public CardView anonymousCard;
            public TextView anonymousText;

            public PostOwnerViewHolder(View view) {
                super(view);
                ownerCard = view.findViewById(R.id.postOwnerCard);
                anonymousCard = view.findViewById(R.id.postOwnerAnonymousCard);
                anonymousText = view.findViewById(R.id.postAnonymousHintText);
                ownerAvatar = view.findViewById(R.id.postOwnerAvatar);
                ownerNickname = view.findViewById(R.id.postOwnerNickname);
                postTime = view.findViewById(R.id.postDateText);
                postThumb = view.findViewById(R.id.postThumbnail);
                postText = view.findViewById(R.id.noticePostText);
                postText.setMaxLines(3);
                postText.setOnTouchListener(postTextTouch = new SpanTouchListener());
                PostOwnerClickListener listener = new PostOwnerClickListener();
                // Tapping the post text or the owner card opens the post owner at postSeq.
                postText.setOnClickListener(listener);
                ownerCard.setOnClickListener(listener);
            }

            public final class PostOwnerClickListener extends BaseClickListener {

                @Override
                public final void onViewClick(View view) {
                    int id = view.getId();
                    if (id == R.id.postOwnerCard || id == R.id.noticePostText) {
                        int position = PostOwnerViewHolder.this.getAdapterPosition();
                        KeyedValue<JSONObject> kv = dataList.get(position);
                        JSONObject item = kv.value;
                        // A missing postOwner or postSeq falls back to 0.
                        NavigationHelper.loadUser(item.optLong("postOwner"), item.optInt("postSeq"), null, null);
                    }
                }
            }
        }

        /**
         * Extends the post card layout with a quoted comment card; bindItem fills both.
         */
        public final class CommentViewHolder extends PostOwnerViewHolder {
            public CardView commentCard;
            public TextView commentText;
            public SpanTouchListener commentTextTouch;

            public CommentViewHolder(View view) {
                super(view);
                commentCard = view.findViewById(R.id.commentCard);
                commentText = view.findViewById(R.id.commentPostText);
                commentText.setMaxLines(3);
                commentText.setOnTouchListener(commentTextTouch = new SpanTouchListener());
                CommentClickListener listener = new CommentClickListener();
                commentCard.setOnClickListener(listener);
                commentText.setOnClickListener(listener);
            }

            public final class CommentClickListener extends BaseClickListener {
                public final CommentViewHolder holder = CommentViewHolder.this;

                @Override
                public final void onViewClick(View view) {
                    // Checks run in a fixed order. Forwards navigate first, then hidden comments
                    // show a toast, then the comment is opened directly or looked up by tcmtUC.
                    int position = CommentViewHolder.this.getAdapterPosition();
                    KeyedValue<JSONObject> kv = dataList.get(position);
                    JSONObject item = kv.value;
                    int type = noticeType;
                    if (noticeType == 0) {
                        type = item.optInt("type", 0);
                    }
                    int tcmtSeq = item.optInt("tcmtSeq");
                    int status = item.optInt("tcmtStatus", 1);
                    // Forward rows open the target owner even when tcmtStatus marks the comment
                    // hidden, because this check comes first.
                    if (type == 3) { // forward item
                        NavigationHelper.loadUser(item.optLong("tcmtOwner", 0), tcmtSeq, null, null);
                        return;
                    }
                    if (status != 1) {
                        PostNoticeListActivity.this.showToast(NoticeAdapter.hiddenReasonText(status));
                        return;
                    }
                    // tcmtUC 0 means no lookup: the post is opened at the comment by its sequence.
                    // A non-zero value is fetched first, and the callback receives owner, post and
                    // comment sequence.
                    long tcmtUC = item.optLong("tcmtUC", 0);
                    long postOwner = item.optLong("postOwner");
                    int postSeq = item.optInt("postSeq");
                    if (tcmtUC == 0) {
                        NavigationHelper.loadUser(postOwner, postSeq, tcmtSeq, null);
                        return;
                    }
                    ApiClient.fetchComment(tcmtUC, new CommentDeleteCallback(this, postOwner, postSeq, tcmtSeq), null);
                }
            }
        }

        /**
         * Layout for mentions in a post: the shared header plus one image card that bindItem shows
         * or hides.
         */
        public final class PostImageViewHolder extends BaseNoticeViewHolder {
            public CardView imageCard;
            public ImageView imageView;

            public PostImageViewHolder(View view) {
                super(view);
                imageCard = view.findViewById(R.id.postImageCard);
                imageView = view.findViewById(R.id.postImage);
            }
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate. The receiver is an inner class, so leaving it
        // registered would keep this activity referenced by the manager.
        localBroadcastManager.unregisterReceiver(imReceiver);
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    /**
     * Handles both the filter frame and the back layout. The five filter labels pass indices 0 to
     * 4, in the same order as the endpoints in fetchPosts.
     */
    public final class ToolbarClickListener extends BaseClickListener {
        public final PostNoticeListActivity outer = PostNoticeListActivity.this;

        @Override
        public final void onViewClick(View view) {
            int id = view.getId();
            if (id == R.id.toolbarFilterFrame) {
                ActionSheetDialog dialog = new ActionSheetDialog(PostNoticeListActivity.this);
                dialog.buildDialog();
                // As with the row sheet, back is ignored and a touch outside closes it.
                dialog.dialog.setCancelable(false);
                dialog.dialog.setCanceledOnTouchOutside(true);
                dialog.addItem("全部", new NoticeFilterListener(this, 0));
                dialog.addItem("点赞", new NoticeFilterListener(this, 1));
                dialog.addItem("评论", new NoticeFilterListener(this, 2));
                dialog.addItem("转发", new NoticeFilterListener(this, 3));
                dialog.addItem("@", new NoticeFilterListener(this, 4));
                dialog.show();
                return;
            }
            if (id == R.id.noticeGoBackLayout) {
                finish();
            }
        }
    }

    /**
     * Ends the card's offset state. Each message checks delayUntil and re-posts itself for the
     * remaining time, so tryRefresh calls during state 1 keep postponing it.
     */
    public final class DelayHandler extends Handler {
        @Override
        public final void handleMessage(Message m) {
            super.handleMessage(m);
            long ts = System.currentTimeMillis();
            // Example: with delayUntil at T+1500, a message handled at T+400 re-posts itself with
            // a delay of 1100.
            if (ts < delayUntil) {
                sendEmptyMessageDelayed(0, delayUntil - ts);
                return;
            }
            // Sets state 2 before animating the margin back from cardOffset to cardTopMargin, so a
            // refresh arriving during this animation only sets pendingLoad.
            loadState = 2;
            ImageUtils.animateValue(380, new int[] {cardOffset, cardTopMargin}, new PostNoticeMarginListener(PostNoticeListActivity.this, 0), new PostNoticeAnimatorListener(PostNoticeListActivity.this));
        }
    }
}
