/*
 * Shows the comments of one content item as a paged RecyclerView list, or the replies under one
 * comment when replyTo is set. The overridden loaders fetchList and fetchPostsByOffset both store
 * the returned cursor in nextCursor, and bindItem and createItemHolder render each row. The last
 * position is the footer. A row shows the author, time, like count and a collapsible body whose
 * line count is cached on the Post; at top level it also has a card that previews child replies.
 * CommentHolder's click listener changes the Post in dataList (expand state, like state) and
 * starts the like, reply, report and delete flows, while postComment sends new comments through
 * ApiClient.
 */
package app.post;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiClient;
import app.api.NavigationHelper;
import app.callbacks.ItemMenuAction;
import app.callbacks.ActionTask2;
import app.callbacks.MultiActionCallback;
import app.listener.BaseClickListener;
import app.model.Callback;
import app.model.Pair2;
import app.model.PairConsumer;
import app.model.Post;
import app.model.User;
import app.net.AppUtils;
import app.net.ImageUtils;
import app.ui.ActionSheetDialog;
import app.ui.ClickableUserSpan;
import app.util.IdGenerator;
import club.bradelix.dianjian.activity.BaseActivity;
import club.bradelix.dianjian.base.DYApplication;
import club.bradelix.dianjian.customview.CircularImageView;
import club.bradelix.dianjian.customview.CommentInputLayer;
import club.bradelix.dianjian.customview.PullRefreshView;
import com.bumptech.glide.Glide;
import inputcontent.CallbackDispatcher;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONObject;
import club.bradelix.dianjian.R;

public final class CommentAdapter extends PagedAdapter<Post> {
    public final CommentInputLayer inputLayer;
    public final long contentId;
    public final String referer;
    public final float density;
    public final int screenWidth;
    /**
     * Cursor returned by the last fetchComments call; both loaders overwrite it.
     */
    public long nextCursor;
    /**
     * When set, the list shows replies under this comment: fetches pass its id, rows get a
     * reply-target prefix, dividers are hidden and the child-reply card stays hidden.
     */
    public Post replyTo;
    /**
     * Set when a like request starts; while it is true, further like taps are ignored.
     */
    public volatile boolean likeInProgress = false;
    /**
     * Lets only one postComment send run at a time; postComment sets it but does not clear it
     * itself.
     */
    public volatile boolean loadingComments = false;
    public volatile boolean sendingFlag = false;
    /**
     * Set together with pendingReplyPos to the tapped row's position when the user taps a row to
     * reply.
     */
    public Integer replyPos;
    public Integer pendingReplyPos;
    public PairConsumer<Integer, Integer> itemClickCallback;
    /**
     * Compared with each Post's seq in bindItem to pick the row to highlight.
     */
    public Integer highlightedCommentId;
    public int highlightedPosition = -1;
    /**
     * Makes the delayed highlight task and targetCallback fire once, even though the highlighted
     * row may be bound many times.
     */
    public boolean highlighted = false;
    public CommentAdapter.CommentHolder targetHolder;
    public Callback<Integer> targetCallback;
    public int count;

    /**
     * Passes 2 to the base class when needStat is true and 3 otherwise, with null for the fifth
     * argument; density and screen width are read once here for measuring comment text later.
     */
    public CommentAdapter(boolean needStat, BaseActivity baseActivity, PullRefreshView pullRefreshView, RecyclerView r, CommentInputLayer commentInputLayer, Integer initialValue, long contentId, String referer) {
        super(needStat ? 2 : 3, baseActivity, pullRefreshView, r, null, initialValue);
        this.density = ImageUtils.getScreenDensity(baseActivity);
        this.screenWidth = ImageUtils.getScreenWidth(baseActivity);
        this.contentId = contentId;
        this.referer = referer;
        this.inputLayer = commentInputLayer;
    }

    /**
     * Clearing hideListeners first keeps repeated calls from stacking keyboard-hide callbacks;
     * both new callbacks get the RecyclerView's parent view.
     */
    public final void bindKeyboard() {
        this.inputLayer.getSoftKeyboardController().hideListeners.clear();
        View parent = (View)this.recyclerView.getParent();
        this.inputLayer.getSoftKeyboardController().addHideListener(new MultiActionCallback(this, parent, 3));
        this.inputLayer.layoutCallback = new ItemMenuAction(this, parent, 10);
    }

    /**
     * Does nothing for a blank msg or while loadingComments is set. With to non-null the comment
     * is a reply, so to.id becomes the parent id and to's author nickname the reply name; with to
     * null both stay null.
     */
    public final void postComment(Post to, boolean needStat, String msg, JSONObject extra, Callback<Post> callback) {
        if(!AppUtils.isBlank(msg) && !this.loadingComments) {
            this.loadingComments = true;
            this.activity.dismissTip();
            Long pid = null;
            String replyTo = null;
            if(to != null) {
                pid = to.id;
                replyTo = to.author.getNickname();
            }

            // IdGenerator.nextId() gives each request its own id. extra is sent as a JSON string, or
            // null.
            ApiClient.addComment(this.activity, this.referer, replyTo, this.contentId, pid, msg, extra != null?extra.toString():null, IdGenerator.nextId(), new PostCommentCallback(this, msg, needStat, to, pid, extra, callback), new ActionTask2(5, this));
        }

    }

    /**
     * Loads a page at offset with fetchComments mode 2, scoped to replyTo's id in reply mode, and
     * stores the returned cursor before returning the list.
     */
    @Override
    public final ArrayList fetchPostsByOffset(Integer offset, boolean top) {
        Pair2 pair = ApiClient.fetchComments(this.contentId, this.replyTo == null?null:this.replyTo.id, 2, offset, top, null);
        this.nextCursor = (Long)pair.first;
        return (ArrayList)pair.second;
    }

    /**
     * Initial or refresh load with fetchComments mode 1 and no offset; the pair's first value
     * replaces nextCursor and its second is the list.
     */
    @Override
    public final ArrayList<Post> fetchList(boolean top) {
        Pair2 p = ApiClient.fetchComments(this.contentId, this.replyTo == null?null:this.replyTo.id, 1, null, null, top);
        this.nextCursor = (Long)p.first;
        return (ArrayList)p.second;
    }

    /**
     * Binds only comment rows (type 1); the footer at the last position is not touched here. Steps
     * run in order: highlight, author, time, likes, body text, line-count collapse, then the
     * child-reply card.
     */
    @Override
    public final void bindItem(RecyclerView.ViewHolder holder0, final int currentPosition) {
        if(this.getItemViewType(currentPosition) == 1) {
            final Post holder = (Post)this.dataList.get(currentPosition);
            final CommentAdapter.CommentHolder holder1 = (CommentAdapter.CommentHolder)holder0;
            // Holders are reused, so a row that is not the target must lose any leftover
            // highlight; the "targeted" tag marks holders that carry one.
            if(holder.seq.equals(this.highlightedCommentId)) {
                holder1.highlightLayer.setBackgroundColor(Color.argb(30, 0, 0, 0));
                holder1.highlightLayer.setTag("targeted");
                if(!this.highlighted) {
                    this.highlighted = true;
                    // On the first bind of the target row, a task is posted on the holder to run
                    // after 1500 ms, and targetCallback receives the position.
                    holder1.highlightLayer.postDelayed(new ItemMenuAction(this, holder1, 9), 1500L);
                    Callback<Integer> callback = this.targetCallback;
                    if(callback != null) {
                        callback.accept(currentPosition);
                    }
                }
            } else if("targeted".equals(holder1.highlightLayer.getTag())) {
                holder1.highlightLayer.setTag(null);
                holder1.highlightLayer.setBackgroundColor(0);
            }

            // Authors whose parentId is above 10000000 are shown normally. Smaller values go to
            // getVisibilityExceptionStr for the name and get grey text and a fixed avatar image.
            if(holder.parentId.longValue() > 10000000L) {
                ImageUtils.loadAvatar(holder.author.getAvatar(), this.activity, holder1.avatar);
                holder1.nicknameView.setText(holder.author.getNickname());
                holder1.nicknameView.setTextColor(Color.parseColor("#4C4C4C"));
            } else {
                holder1.nicknameView.setText(User.getVisibilityExceptionStr(holder.parentId.intValue()));
                holder1.nicknameView.setTextColor(Color.rgb(170, 170, 170));
                Glide.with(this.activity).load(2131165343).into(holder1.avatar);
            }

            holder1.timeView.setText(new SimpleDateFormat("yyyy/MM/dd HH:mm").format(holder.createTime));
            // likeCount drives replyCountView: it shows the number when positive and is otherwise
            // INVISIBLE, so the layout keeps its space.
            if(holder.likeCount.intValue() > 0) {
                if(holder1.replyCountView.getVisibility() != 0) {
                    holder1.replyCountView.setVisibility(0);
                }

                holder1.replyCountView.setText(String.valueOf(holder.likeCount));
            } else if(holder1.replyCountView.getVisibility() == 0) {
                holder1.replyCountView.setVisibility(4);
            }

            // A shareCount of 1 is treated as liked and picks one icon; any other value picks the
            // other.
            if(holder.shareCount.intValue() == 1) {
                Glide.with(this.activity).load(2131165441).into(holder1.likeIcon);
            } else {
                Glide.with(this.activity).load(2131165440).into(holder1.likeIcon);
            }

            SpannableStringBuilder contentBuilder = SquareFeedAdapter.buildMentionText(ImageUtils.getFontHeight(holder1.contentView), holder.content, holder.extra);
            // In reply mode, a row whose topicId is not the opened comment answers another reply,
            // so a clickable 回复 (reply) prefix is added. The span starts after the two-character
            // 回复: for target "@Ann" the inserted text is 回复@Ann： and the span covers 2 to 6.
            if(this.replyTo != null && !holder.topicId.equals(this.replyTo.id)) {
                User target = holder.target;
                String targetName;
                int hiddenUid;
                if(target.getUid() > 10000000L) {
                    targetName = new StringBuilder("@").append(target.getNickname()).toString();
                    hiddenUid = 0;
                } else {
                    hiddenUid = (int)target.getUid();
                    targetName = User.getVisibilityExceptionStr(hiddenUid);
                }

                contentBuilder.insert(0, "回复" + targetName + "：");
                contentBuilder.setSpan(new ClickableUserSpan(target.getUid(), hiddenUid), 2, targetName.length() + 2, 18);
            }

            TextView contentView = holder1.contentView;
            // Lines are unlimited before setText so that the measure below counts every line of
            // the full text.
            contentView.setMaxLines(2147483647);
            contentView.setText(contentBuilder);
            // The line count is measured once per Post, at an exact width of screenWidth minus 59
            // dp with unspecified height, and cached in level so later binds skip the measure.
            if(holder.level == null) {
                contentView.measure(View.MeasureSpec.makeMeasureSpec((int)(this.screenWidth - this.density * 59.0F), 1073741824), View.MeasureSpec.makeMeasureSpec(0, 0));
                holder.level = contentView.getLineCount();
            }

            // pinned null means the user has not toggled this row. Text longer than 3 lines starts
            // collapsed to 3 lines with 展开 (expand), and shorter text hides the toggle. Example:
            // level 5 gives maxLines 3 and a visible toggle.
            if(holder.pinned == null) {
                if(holder.level.intValue() > 3) {
                    if(holder1.expandToggle.getVisibility() != 0) {
                        holder1.expandToggle.setVisibility(0);
                    }

                    contentView.setMaxLines(3);
                    holder1.expandToggle.setText("展开");
                } else if(holder1.expandToggle.getVisibility() == 0) {
                    holder1.expandToggle.setVisibility(8);
                }
            } else {
                if(holder1.expandToggle.getVisibility() != 0) {
                    holder1.expandToggle.setVisibility(0);
                }

                // Once the row has been toggled, the toggle stays visible: pinned TRUE means
                // expanded with 收起 (collapse), and FALSE means collapsed to 3 lines.
                if(holder.pinned.booleanValue()) {
                    if(contentView.getMaxLines() != 2147483647) {
                        contentView.setMaxLines(2147483647);
                    }

                    holder1.expandToggle.setText("收起");
                } else {
                    if(contentView.getMaxLines() == 2147483647) {
                        contentView.setMaxLines(3);
                    }

                    holder1.expandToggle.setText("展开");
                }
            }

            // The child-reply card appears only at top level and only when replyCount is positive;
            // otherwise it is GONE.
            if(this.replyTo == null) {
                if(holder.replyCount.intValue() > 0) {
                    if(holder1.card.getVisibility() != 0) {
                        holder1.card.setVisibility(0);
                    }

                    final long origin = holder.id.longValue();
                    ViewGroup wrapper = (LinearLayout)holder1.card.getChildAt(0);
                    int total = holder.replyCount.intValue();
                    Post[] children = holder.children;
                    // The card's first child is rebuilt on every bind, because the holder may have
                    // shown another comment's replies.
                    wrapper.removeAllViews();

                    for(int i = 0; i < children.length; ++i) {
                        final Post cmt = children[i];
                        TextView textView = new TextView(this.activity);
                        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(-2, -2);
                        // Rows after the first get a 6 dp top margin.
                        if(i > 0) {
                            param.topMargin = (int)(this.density * 6.0F);
                        }

                        textView.setLayoutParams(param);
                        textView.setTextSize(2, 13.0F);
                        textView.setEllipsize(TextUtils.TruncateAt.END);
                        textView.setMaxLines(2);
                        SpannableStringBuilder stringBuilder = SquareFeedAdapter.buildMentionText(ImageUtils.getFontHeight(textView), cmt.content, cmt.extra);
                        User author = cmt.author;
                        String nickname;
                        int nameColor;
                        if(author.getUid() > 10000000L) {
                            nickname = author.getNickname();
                            nameColor = Color.parseColor("#636363");
                        } else {
                            nickname = User.getVisibilityExceptionStr((int)author.getUid());
                            nameColor = Color.rgb(170, 170, 170);
                        }

                        // A child whose topicId equals the parent's id replies directly to it and
                        // gets only "nickname："; the colon gets its own dark span from length to
                        // length+1.
                        if(cmt.topicId.longValue() == origin) {
                            stringBuilder.insert(0, nickname + "：");
                            int length = nickname.length();
                            stringBuilder.setSpan(new ForegroundColorSpan(nameColor), 0, length, 18);
                            stringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#181818")), length, length + 1, 18);
                        } else {
                            User target = cmt.target;
                            String targetName;
                            boolean targetVisible;
                            if(target.getUid() > 10000000L) {
                                targetName = target.getNickname();
                                targetVisible = true;
                            } else {
                                targetName = User.getVisibilityExceptionStr((int)target.getUid());
                                targetVisible = false;
                            }

                            // Otherwise the prefix is nickname + 回复 + target + ：. With nickname
                            // "Bo" and target "Ann", the spans are name 0 to 2, 回复 2 to 4, target
                            // 4 to 7, and the colon 7 to 8, the prefix length.
                            String prefix = nickname + "回复" + targetName + "：";
                            stringBuilder.insert(0, prefix);
                            int nameEnd = nickname.length();
                            stringBuilder.setSpan(new ForegroundColorSpan(nameColor), 0, nameEnd, 18);
                            int replyEnd = nameEnd + 2;
                            stringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#181818")), nameEnd, replyEnd, 18);
                            int targetEnd = targetName.length() + replyEnd;
                            stringBuilder.setSpan(new ForegroundColorSpan(targetVisible ? Color.parseColor("#636363") : Color.rgb(170, 170, 170)), replyEnd, targetEnd, 18);
                            stringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#181818")), targetEnd, prefix.length(), 18);
                        }

                        textView.setText(stringBuilder);
                        wrapper.addView(textView);
                        // Each child row gets a listener built from the parent row's position and
                        // that child.
                        textView.setOnClickListener(new ActionClickListener(this, currentPosition, cmt));
                    }

                    // When more replies exist than children holds, a "view N comments" line
                    // follows; for example, total 5 with 2 children shown adds 查看5条评论.
                    if(total > children.length) {
                        TextView moreView = new TextView(this.activity);
                        LinearLayout.LayoutParams moreParams = new LinearLayout.LayoutParams(-2, -2);
                        if(children.length > 0) {
                            moreParams.topMargin = (int)(this.density * 6.0F);
                        }

                        moreView.setLayoutParams(moreParams);
                        moreView.setTextSize(2, 13.0F);
                        moreView.setTextColor(Color.parseColor("#636363"));
                        moreView.setText("查看" + total + "条评论");
                        wrapper.addView(moreView);
                    }
                } else if(holder1.card.getVisibility() == 0) {
                    holder1.card.setVisibility(8);
                }
            } else if(holder1.card.getVisibility() == 0) {
                holder1.card.setVisibility(8);
            }
        }

    }

    @Override
    public final RecyclerView.ViewHolder createItemHolder(RecyclerView parent, int viewType) {
        // Every holder uses the same layout; in reply mode its divider is GONE and 8 dp is added
        // to its bottom padding.
        View view = LayoutInflater.from(this.activity).inflate(2131427498, parent, false);
        if(this.replyTo != null) {
            view.findViewById(R.id.item_post_comment_divider).setVisibility(8);
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom() + (int)(this.density * 8.0F));
        }

        return new CommentAdapter.CommentHolder(view);
    }

    @Override
    public final int getItemViewType(int position) {
        // The last position in dataList is the footer (type 2); every other position is a comment
        // (type 1).
        return position == this.dataList.size() - 1?2:1;
    }

    @Override
    public final boolean isFooterType(int viewType) {
        return viewType == 2;
    }

    public final class CommentHolder extends RecyclerView.ViewHolder {
        public CircularImageView avatar;
        public TextView nicknameView;
        public TextView contentView;
        public TextView timeView;
        public TextView expandToggle;
        public TextView replyCountView;
        public ImageView likeIcon;
        public LinearLayout innerLayout;
        public CardView card;
        public FrameLayout highlightLayer;

        /**
         * One ActionClickListener instance serves all seven clickable views and tells them apart
         * by view id.
         */
        public CommentHolder(View itemView) {
            super(itemView);
            this.avatar = (CircularImageView)itemView.findViewById(R.id.item_post_comment_avatar);
            this.nicknameView = (TextView)itemView.findViewById(R.id.item_post_comment_nickname);
            this.timeView = (TextView)itemView.findViewById(R.id.item_post_comment_time);
            this.contentView = (TextView)itemView.findViewById(R.id.item_post_comment_content);
            this.expandToggle = (TextView)itemView.findViewById(R.id.item_post_comment_content_switch_tv);
            this.replyCountView = (TextView)itemView.findViewById(R.id.item_post_comment_like_tv);
            this.innerLayout = (LinearLayout)itemView.findViewById(R.id.item_post_comment_menu_ll);
            View likeArea = (LinearLayout)itemView.findViewById(R.id.item_post_comment_like_ll);
            this.likeIcon = (ImageView)itemView.findViewById(R.id.item_post_comment_like_iv);
            this.card = (CardView)itemView.findViewById(R.id.item_post_comment_sub_cv);
            this.highlightLayer = (FrameLayout)itemView.findViewById(R.id.item_post_comment_shadow_layer);
            CommentAdapter.CommentHolder.ActionClickListener clickListener = new CommentAdapter.CommentHolder.ActionClickListener();
            this.nicknameView.setOnClickListener(clickListener);
            this.avatar.setOnClickListener(clickListener);
            likeArea.setOnClickListener(clickListener);
            this.innerLayout.setOnClickListener(clickListener);
            itemView.setOnClickListener(clickListener);
            this.card.setOnClickListener(clickListener);
            this.expandToggle.setOnClickListener(clickListener);
        }

        public final class ActionClickListener extends BaseClickListener {
            public final CommentAdapter adapter = CommentAdapter.this;

            @Override
            public final void onViewClick(View view) {
                // The position is read at click time rather than bind time, so it follows moves in
                // the list; the Post is taken from dataList at that index.
                int pos = CommentHolder.this.getAdapterPosition();
                Post p = (Post)CommentAdapter.this.dataList.get(pos);
                switch(view.getId()) {
                    case R.id.item_post_comment_avatar:
                    case R.id.item_post_comment_nickname:
                        // If showUserError returns false the click stops here; only a true result
                        // opens the user.
                        if(!NavigationHelper.showUserError((int)p.author.getUid())) {
                            return;
                        }

                        NavigationHelper.loadUser(p.author.getUid(), null, null, null);
                        break;
                    case R.id.item_post_comment_content_switch_tv:
                        // Toggling writes pinned back to the Post, so bindItem restores the same
                        // state after the holder is recycled.
                        if(CommentHolder.this.contentView.getMaxLines() == 2147483647) {
                            CommentHolder.this.contentView.setMaxLines(3);
                            CommentHolder.this.expandToggle.setText("展开");
                            p.pinned = Boolean.FALSE;
                            // If the row's top has scrolled above the list, the list is scrolled
                            // after collapsing so the row starts at the top; the scroll is posted
                            // so it runs after the layout change.
                            if(CommentHolder.this.itemView.getTop() < 0) {
                                CommentHolder.this.contentView.post(() -> ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(pos, 0));
                            }
                            break;
                        }

                        CommentHolder.this.contentView.setMaxLines(2147483647);
                        CommentHolder.this.expandToggle.setText("收起");
                        p.pinned = Boolean.TRUE;
                        break;
                    case R.id.item_post_comment_layout_fl:
                        if(!NavigationHelper.showUserError((int)p.author.getUid())) {
                            return;
                        }

                        // Both reply positions are set, and the input opens with a reply hint for the
                        // author's nickname.
                        CommentAdapter.this.replyPos = CommentAdapter.this.pendingReplyPos = pos;
                        CommentAdapter.this.inputLayer.getSoftKeyboardController().showHint(new StringBuilder("回复 @").append(p.author.getNickname()).append("：").toString());
                        break;
                    case R.id.item_post_comment_like_ll:
                        if(!NavigationHelper.showUserError((int)p.author.getUid())) {
                            return;
                        }

                        // Only one like request runs at a time; the flag is set here and not
                        // cleared in this method.
                        if(CommentAdapter.this.likeInProgress) {
                            return;
                        }

                        CommentAdapter.this.likeInProgress = true;
                        // The old likeCount is kept for the first callback before the optimistic
                        // toggle. shareCount 1 becomes 0 with one less like, and any other value
                        // becomes 1 with one more; the icon and count update before the request is
                        // sent.
                        int likeCount = p.likeCount;
                        if(p.shareCount.intValue() == 1) {
                            p.shareCount = 0;
                            p.likeCount = p.likeCount.intValue() - 1;
                            Glide.with(CommentAdapter.this.activity).load(2131165440).into(CommentHolder.this.likeIcon);
                        } else {
                            p.shareCount = 1;
                            p.likeCount = p.likeCount.intValue() + 1;
                            Glide.with(CommentAdapter.this.activity).load(2131165441).into(CommentHolder.this.likeIcon);
                        }

                        CommentHolder.this.replyCountView.setText(String.valueOf(p.likeCount));
                        CommentAdapter.this.activity.dismissTip();
                        ApiClient.likeComment(CommentAdapter.this.activity, CommentAdapter.this.contentId, p.id, null, IdGenerator.nextId(), CommentAdapter.this.referer, p.author.getNickname(), new CommentItemCallback(this, p, likeCount), new CommentItemCallback(this, p, pos), new ClickTask(this, 0));
                        break;
                    case R.id.item_post_comment_menu_ll:
                        long uid = p.author.getUid();
                        // Report is always offered, and delete only when the signed-in user's uid
                        // equals the author's. The sheet ignores back presses but closes on an
                        // outside touch.
                        ActionSheetDialog sheet = new ActionSheetDialog(CommentAdapter.this.activity);
                        sheet.buildDialog();
                        sheet.dialog.setCancelable(false);
                        sheet.dialog.setCanceledOnTouchOutside(true);
                        sheet.addItem("举报", new CallbackDispatcher(19, p));
                        if(DYApplication.userInfo.getUid() == uid) {
                            sheet.addItem("删除", new CommentItemCallback(this, p, pos));
                        }

                        sheet.show();
                        break;
                    case R.id.item_post_comment_sub_cv:
                        // Tapping the reply card passes the row's position to itemClickCallback,
                        // with null as the second value.
                        PairConsumer<Integer, Integer> callback = CommentAdapter.this.itemClickCallback;
                        if(callback != null) {
                            callback.accept(pos, null);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
