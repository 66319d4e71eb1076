/*
 * Builds and drives a comment sheet inside a shaded popup: a main comment list that slides up from
 * below, and a sub-comment layer that slides in from the right over it. The constructor inflates
 * the layout, parks both layers off screen, and wires the shared click, swipe, submit and back
 * callbacks; show then animateLayer bring the sheet in. bindComment fills the sub-layer header
 * from one main-list item and slides the layer in, and refresh undoes that. Whether currentComment
 * is null is the state the click handler uses to decide which layer a button acts on. The sort and
 * like toggles update labels and icons locally before handing work to the adapters or ApiClient.
 */
package app.ui;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiClient;
import app.api.NavigationHelper;
import app.callbacks.DraftRemoveCallback;
import app.callbacks.ProgressCallback;
import app.callbacks.MultiActionCallback;
import app.callbacks.SwitchCallback;
import app.listener.BaseClickListener;
import app.model.Post;
import app.model.User;
import app.net.AppUtils;
import app.net.ImageUtils;
import app.post.CommentAdapter;
import app.post.SquareFeedAdapter;
import app.util.IdGenerator;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.activity.BaseActivity;
import club.bradelix.dianjian.customview.CircularImageView;
import club.bradelix.dianjian.customview.CmtLayerFrameLayout;
import club.bradelix.dianjian.customview.CommentInputLayer;
import club.bradelix.dianjian.customview.PullRefreshView;
import club.bradelix.dianjian.customview.ScrollViewWithMaxHeight;
import club.bradelix.dianjian.customview.SubCmtLayerLinearLayout;

import java.text.SimpleDateFormat;
import androidx.recyclerview.widget.SimpleItemAnimator;
import com.bumptech.glide.Glide;

public final class CommentPanel {

	public final Integer initialCommentId;
	public final BaseActivity activity;
	public final ShadowOverlayLayout popup;
	public final CmtLayerFrameLayout layerView;
	public final ViewGroup.MarginLayoutParams layerParams;
	public final TextView titleView;
	public final ImageView sortIcon;
	public final TextView sortLabel;
	public final ImageView sortArrow;
	public final CommentInputLayer inputLayer;
	public final CircularImageView avatarView;
	public final TextView nicknameView;
	public final TextView timeView;
	public final TextView likeCountView;
	public final ImageView likeIcon;
	public final TextView contentView;
	public final PullRefreshView subRefresh;
	public final RecyclerView subRecycler;
	public final int screenWidth;
	public final SubCmtLayerLinearLayout subLayer;
	public final ViewGroup.MarginLayoutParams subLayerParams;
	public boolean pending = false;
	public final SwipeTouchHandler swipeController;
	public final String sourceTag;
	public final int commentCount;
	public final long postId;
	public RecyclerView commentRecycler;
	public final CommentAdapter mainList;
	public CommentAdapter subList;
	/**
	 * Set when a like request starts; while it is true, further taps on the like control are
	 * ignored.
	 */
	public volatile boolean likeBusy = false;
	/**
	 * When non-null, this runs at the start of handleBack, before the keyboard or popup is dealt
	 * with.
	 */
	public Runnable pendingAction;
	/**
	 * Sort flags that refresh compares and the sort toggle reads; a value of 2 goes with the time
	 * label, and any other value goes with the hot label.
	 */
	public int lastSort;
	public int currentSort;
	/**
	 * The main-list item whose sub-comments are open; null means the main list is active, and the
	 * close and sort clicks branch on that.
	 */
	public Post currentComment;
	/**
	 * Cleared when the sheet slides out or when back is handled.
	 */
	public boolean isReplying = false;

	public CommentPanel(BaseActivity activity, long postId, String sourceTag, int commentCount,
							 Integer initialCommentId, Integer targetCommentId) {
		this.activity = activity;
		screenWidth = ImageUtils.getScreenWidth(activity);
		this.postId = postId;
		this.commentCount = commentCount;
		this.sourceTag = sourceTag;
		this.initialCommentId = initialCommentId;
		float density = ImageUtils.getScreenDensity(activity);
		popup = new ShadowOverlayLayout(activity);
		View popLayer = popup.addInflatedView(R.layout.pop_comment_layer,
				R.id.comment_lmm_);
		popup.setDisappearOnTouchShadow(true);
		popup.setOnTouchShadowCallback(new CommentActionCallback(this, 0));
		layerView = (CmtLayerFrameLayout) popLayer.findViewById(R.id.comment_lmm_);
		layerParams = (ViewGroup.MarginLayoutParams) layerView.getLayoutParams();
		// The sheet is 85% of the screen height, so a 2000 px screen gives 1700; a bottom margin
		// of minus that height parks it fully below the screen until animateLayer brings it in.
		int maxHeight = (int) (ImageUtils.getScreenHeight(activity) * 0.85);
		layerParams.height = maxHeight;
		layerParams.bottomMargin = -maxHeight;
		layerView.setLayoutParams(layerParams);
		float radii = 20 * activity.getResources().getDisplayMetrics().density;
		GradientDrawable gdr = new GradientDrawable();
		float radiibis = 10 * activity.getResources().getDisplayMetrics().density;
		float radiiZERO = 0 * activity.getResources().getDisplayMetrics().density;
		// GradientDrawable reads the radii as x,y pairs for top-left, top-right, bottom-right and
		// bottom-left, so the top corners are 20dp wide by 10dp tall ellipses and the bottom
		// corners are square.
		gdr.setCornerRadii(new float[]{radii, radiibis, radii, radiibis,
				radiiZERO, radiiZERO, radiiZERO, radiiZERO});
		gdr.setColor(0xFFFFFFFF);
		layerView.setBackground(gdr);
		swipeController = new SwipeTouchHandler(layerView, screenWidth);
		swipeController.threshold = screenWidth;
		swipeController.side = 0;
		layerView.setSwipeBackController(swipeController);
		layerView.setOnFinish(new CommentUpdateTask(this, 1));
		// Ratio of sheet height to screen width. With height 1700 and width 1000 it is 1.7, so
		// progress 0 puts the margin at 0 and progress 1 puts it at -1700.
		final float dragSpace = 1.0f * layerParams.height / screenWidth;
		swipeController.callback = new BottomMarginHolder(this, dragSpace) {

			@Override public void onSwipe(float f) {
				setProgress(f);
			}

			void setProgress(float f) {
				layerParams.bottomMargin = (int) (-screenWidth * dragSpace * f);
				layerView.setLayoutParams(layerParams);
			}
		};
		// One listener serves every clickable view in the panel and dispatches on the view id.
		final ClickListener clickListener = new ClickListener();

		titleView = (TextView) popLayer.findViewById(R.id.comment_lmm_ctext_);
		titleView.setText(new StringBuilder("评论(").append(AppUtils.formatCountWithUnit(commentCount)).append(")").toString());
		((RelativeLayout) popLayer.findViewById(R.id.comment_lmm_ccls_))
				.setOnClickListener(clickListener);
		sortIcon = (ImageView) popLayer.findViewById(R.id.comment_lmm_csic_);
		((LinearLayout) popLayer.findViewById(R.id.comment_lmm_csrt_))
				.setOnClickListener(clickListener);
		sortLabel = (TextView) popLayer.findViewById(R.id.comment_lmm_bttt_);
		sortArrow = (ImageView) popLayer.findViewById(R.id.comment_lmm_sia_);
		inputLayer = (CommentInputLayer) popLayer.findViewById(R.id.comment_lmm_iinn_);
		inputLayer.setup(activity, true);
		inputLayer.setVisibility(View.INVISIBLE);
		PullRefreshView mainRefresh = (PullRefreshView) popLayer.findViewById(R.id.comment_lmm_comment_);
		commentRecycler = (RecyclerView) popLayer.findViewById(R.id.comment_lmm_comment_rcl_);
		((SimpleItemAnimator) commentRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
		commentRecycler.setLayoutManager(new LinearLayoutManager(commentRecycler.getContext(), LinearLayoutManager.VERTICAL, false));
		// A non-null initialCommentId opens the list pointed at that comment, marks it as the
		// highlight target, and shows the time label.
		final boolean tc = initialCommentId != null;
		mainList = new CommentAdapter(tc, activity, mainRefresh, commentRecycler, inputLayer,
				10, postId, sourceTag);
		mainList.refreshListener = new MultiActionCallback(mainList, new CommentSendCallback(this, activity, 0), 4);
		mainList.bindKeyboard();
		commentRecycler.setAdapter(mainList);

		if (tc) {
			mainList.highlightedCommentId = initialCommentId;
			mainList.highlighted = false;
			((PagedDataList) mainList.dataList).pointTo(initialCommentId);
		}
		// Without a target, currentSort is 1 and lastSort is 2, so they differ and refresh resets
		// the label to hot; with a target, both are 2 and refresh leaves the label alone.
		currentSort = tc ? 2 : 1;
		lastSort = 2;
		this.updateSortLabel(tc);

		// A reply target installs a callback on the adapter; without one, targetCallback is left
		// as the adapter had it.
		if (targetCommentId != null)
			mainList.targetCallback = new CommentReplyCallback(this, targetCommentId, 0);

		subLayer = (SubCmtLayerLinearLayout) popLayer.findViewById(R.id.comment_lmm_subcomment_);
		((LinearLayout) popLayer.findViewById(R.id.comment_lmm_stoolbar_)).setOnClickListener(clickListener);
		avatarView = (CircularImageView) popLayer.findViewById(R.id.comment_lmm_toolbarcontent_ciii_);
		nicknameView = (TextView) popLayer.findViewById(R.id.comment_lmm_toolbarcontent_cn_);
		avatarView.setOnClickListener(clickListener);
		nicknameView.setOnClickListener(clickListener);
		timeView = (TextView) popLayer.findViewById(R.id.comment_lmm_toolbarcontent_ctt_);
		((LinearLayout) popLayer.findViewById(R.id.comment_lmm_toolbarcontent_htt_))
				.setOnClickListener(clickListener);
		likeCountView = (TextView) popLayer.findViewById(R.id.comment_lmm_toolbarcontent_hc_);
		likeIcon = (ImageView) popLayer.findViewById(R.id.comment_lmm_toolbarcontent_hati_);
		contentView = (TextView) popLayer.findViewById(R.id.comment_lmm_toolbarcontent_cct_);
		contentView.setMovementMethod(LinkMovementMethod.getInstance());
		((ScrollViewWithMaxHeight) popLayer.findViewById(R.id.comment_lmm_toolbarcontent_)).setMaxHeight((int) (80 * density));
		subRefresh = (PullRefreshView) popLayer.findViewById(R.id.comment_lmm_ssubcomment_);
		subRecycler = (RecyclerView) popLayer.findViewById(R.id.comment_lmm_ssubcomment_rcl_);
		subRecycler.setLayoutManager(new LinearLayoutManager(subRecycler.getContext(), LinearLayoutManager.VERTICAL, false));
		SwipeTouchHandler subSwipeController = new SwipeTouchHandler(subLayer, screenWidth);
		subSwipeController.threshold = screenWidth;
		subSwipeController.side = 0;
		subLayer.setSwipeBackController(subSwipeController);
		subLayer.setOnFinish(new CommentUpdateTask(this, 2));
		subLayerParams = (ViewGroup.MarginLayoutParams) subLayer.getLayoutParams();
		// The sub-comment layer starts parked one screen width to the right, and bindComment
		// slides it to 0.
		subLayerParams.leftMargin = screenWidth;
		subLayer.setLayoutParams(subLayerParams);
		mainList.itemClickCallback = new CommentActionCallback(this, 1);
		inputLayer.setOnSubmitListener(new CommentSendCallback(this, activity, 1));
		inputLayer.getSoftKeyboardController().atTargetCallback =
				new CommentActionCallback(this, 2);
		// Back presses on the activity now go to this panel; a later assignment of
		// backInterceptor, as PostMenu also makes, replaces it.
		activity.backInterceptor = new CommentActionCallback(this, 3);
	}

	/**
	 * Slides the sheet from its current bottom margin to 0 when in is true, or to minus its height
	 * otherwise, and runs callback when the animation ends. Because it starts from the live
	 * margin, a partly dragged sheet continues from where the drag left it; sliding out also
	 * clears isReplying.
	 */
	public void animateLayer(final CommentUpdateTask callback, final boolean in) {
		final int[] margins = new int[]{-layerParams.height, 0};
		final int targetPos = in ? margins[1] : margins[0];
		if (!in)
			isReplying = false;
		ImageUtils.animateValue(280, new int[]{layerParams.bottomMargin, targetPos},
				new MarginAnimatorListener(this, 0), new RunnableAnimationEnd(callback));
	}

	/**
	 * Puts the panel's shade over the window and slides the sheet in from its parked place.
	 */
	public void show(final CommentUpdateTask callback, final boolean in) {
		popup.show();
		animateLayer(callback, in);
	}

	/**
	 * Slides the sub-comment layer between a left margin of screenWidth and 0; unlike
	 * animateLayer, it starts from the fixed opposite end rather than the current margin. action
	 * may be null and runs when the slide ends.
	 */
	public void animateSubLayer(final app.callbacks.IndexedRunnable action, final boolean in) {
		final int[] lefts = new int[]{screenWidth, 0};
		final int targetPos = in ? lefts[1] : lefts[0];
		ImageUtils.animateValue(280, new int[]{in ? lefts[0] : lefts[1],
				targetPos}, new MarginAnimatorListener(this, 1), new EmojiAnimationEnd(action));
	}

	/**
	 * pendingAction runs first in every case. With an input panel open, it is collapsed first and
	 * the popup and input layer hide once the collapse ends. Without the keyboard, the popup
	 * hides and the input layer is released.
	 */
	public void handleBack() {
		// Each back press ends reply mode and stops the activity's swipe helper before anything
		// else is done.
		if (isReplying)
			isReplying = false;
		SwipeTouchHandler helper = activity.swipeHelper;
		if (helper != null)
			helper.swiping = false;
		if (pendingAction != null)
			pendingAction.run();
		// The visibility value only selects the branch: it is GONE when no input panel is open.
		int visibility = keyboardShowing() ? View.VISIBLE
				: View.GONE;
		if (visibility == View.GONE) {
			popup.hide();
			inputLayer.release();
		} else {
			// The hide listener is registered before switchPanel(0) so that it is already in place
			// when that call collapses the panel.
			inputLayer.getSoftKeyboardController().addHideListener
					(new ActionConsumer(this, 1));
			inputLayer.getSoftKeyboardController().switchPanel(0);
		}
	}

	/**
	 * The keyboard counts as showing whenever an input panel (keyboard or another) is open.
	 */
	private boolean keyboardShowing() {
		return inputLayer.getSoftKeyboardController().lastPanel != 0;
	}

	/**
	 * Shows the time label and icon when time is true and the hot ones otherwise; it does not
	 * change any list's mode.
	 */
	public void updateSortLabel(boolean time) {
		if (time) {
			sortLabel.setText("时间");
			Glide.with(activity).load(
					R.drawable.act_sort_time).into( sortArrow);
		} else {
			sortLabel.setText("热度");
			Glide.with(activity).load(
					R.drawable.act_sort_hot).into( sortArrow);
		}
	}

	/**
	 * Fills the sub-layer header from the main-list item found by parentId, then slides the layer
	 * in; commentId is only passed to the runnable that runs once the slide ends. The item must
	 * exist, because its fields are read straight away.
	 */
	public void bindComment(Integer parentId, Integer commentId) {
		swipeController.swiping = true;
		inputLayer.clearInput();
		// Setting currentComment switches the close and sort buttons to their sub-layer behaviour.
		currentComment = mainList.getItem(parentId);
		// Above this value, the author's avatar and nickname are shown; otherwise the panel shows
		// a default icon and grey text from User.getVisibilityExceptionStr.
		if (currentComment.parentId > 10000000L) {
			ImageUtils.loadAvatar(currentComment.author.getAvatar()
					, activity, avatarView);
			nicknameView.setTextColor(Color.parseColor("#4C4C4C"));
			nicknameView.setText(currentComment.author.getNickname());
		} else {
			Glide.with(activity).load(R.drawable.user_default_icon)
					.into(avatarView);
			nicknameView.setTextColor(Color.rgb(170, 170, 170));
			nicknameView.setText(User.getVisibilityExceptionStr(currentComment.parentId.intValue()));
		}
		timeView.setText(new SimpleDateFormat("yyyy/MM/dd HH:mm").format(currentComment.createTime));
		contentView.setText(SquareFeedAdapter.buildMentionText(
				ImageUtils.getFontHeight(contentView),
				currentComment.content, currentComment.extra));
		likeCountView.setText(String.valueOf(currentComment.likeCount));
		int res;
		// A shareCount of 1 is read as the liked state, here and in the like toggle, and selects
		// the filled icon.
		if (currentComment.shareCount.intValue() == 1) {
			res = R.drawable.square_broadcasting;
			Glide.with(activity).load(
					res).into( likeIcon);
		} else {
			res = R.drawable.square_emptybrdcst;
			Glide.with(activity).load(
					res).into( likeIcon);
		}
		this.animateSubLayer(new app.callbacks.IndexedRunnable
				(this, currentComment, commentId, 17), true);
	}

	/**
	 * Returns the panel from the sub-comment layer to the main list. It clears currentComment;
	 * restores the title, hint, sort label and keyboard binding; parks the sub layer; and empties
	 * subList. When no comment is highlighted, it also refetches the closed comment by id.
	 */
	public void refresh() {
		swipeController.swiping = false;
		// The id is read before currentComment is cleared because the fetch below needs it.
		long commentId = currentComment.id;
		currentComment = null;
		if (mainList.highlightedCommentId == null) {
			ApiClient.fetchComment(commentId, new ProgressCallback(2, this, commentId),
					new ActionRunnable(this, commentId, 0));
		}
		titleView.setText(new StringBuilder("评论(").append(AppUtils.formatCountWithUnit(commentCount)).append(")").toString());
		if (lastSort != currentSort) {
			updateSortLabel(currentSort == 2);
		}
		mainList.bindKeyboard();
		inputLayer.setHint("评论一下...");
		inputLayer.clearInput();
		// Parks the sub layer back off the right edge and resets its horizontal scroll.
		subLayerParams.leftMargin = screenWidth;
		subLayer.setScrollX(0);
		subList.clearAll();
		Glide.with(activity).load(
				2131165269).into( sortIcon);
	}

	/**
	 * Handles every click in the panel; the close and sort buttons act on the sub layer when
	 * currentComment is set and on the sheet otherwise.
	 */
	public final class ClickListener extends BaseClickListener {
		public final CommentPanel panel = CommentPanel.this, owner = CommentPanel.this;

		@Override public void onViewClick(View v) {
			switch (v.getId()) {
				case R.id.comment_lmm_toolbarcontent_ciii_:
				case R.id.comment_lmm_toolbarcontent_cn_:
					// Passes the open comment's parentId to NavigationHelper.loadUser.
					NavigationHelper.loadUser(currentComment.parentId, null, null, null);
					break;
				// For close, with no sub-comment open the sheet slides out; otherwise the sub
				// layer slides out while refresh restores the main state at once, without waiting
				// for the slide.
				case R.id.comment_lmm_ccls_:
					if (currentComment == null) {
						animateLayer(new CommentUpdateTask(CommentPanel.this, 3), false);
					} else {
						animateSubLayer(null, false);
						refresh();
					}
					break;
				// For sort, the main list toggles on currentSort and the sub list toggles on
				// lastSort; mode 3 goes with the hot label and mode 2 with the time label.
				case R.id.comment_lmm_csrt_:
					if (currentComment == null) {
						if (currentSort == 2) {
							updateSortLabel(false);
							mainList.changeMode(3,
									new SwitchRunnable(this, 0));
						} else {
							updateSortLabel(true);
							mainList.changeMode(2,
									new SwitchRunnable(this, 1));
						}
					} else {
						if (lastSort == 2) {
							updateSortLabel(false);
							subList.changeMode(3,
									new SwitchRunnable(this, 2));
						} else {
							updateSortLabel(true);
							subList.changeMode(2,
									new SwitchRunnable(this, 3));
						}
					}
					break;
				// Tapping the sub-layer toolbar calls showHint(null) on the keyboard controller.
				case R.id.comment_lmm_stoolbar_:
					inputLayer.getSoftKeyboardController().showHint(null);
					break;
				// The like toggle is applied locally before the request, so a liked comment with 5
				// likes becomes unliked with 4 and shows the empty icon. lc keeps the count from
				// before the flip for DraftRemoveCallback, and each request carries a new
				// IdGenerator id.
				case R.id.comment_lmm_toolbarcontent_htt_:
					if (likeBusy)
						return;
					likeBusy = true;
					int lc = currentComment.likeCount;
					if (currentComment.shareCount.intValue() == 1) {
						currentComment.shareCount = 0;
						currentComment.likeCount -= 1;
						Glide.with(activity).load(R.drawable.square_emptybrdcst).into(likeIcon);
					} else {
						currentComment.shareCount = 1;
						currentComment.likeCount += 1;
						Glide.with(activity).load(R.drawable.square_broadcasting).into(likeIcon);
					}
					likeCountView.setText(String.valueOf(currentComment.likeCount));
					activity.dismissTip();
					ApiClient.likeComment(
							activity,
							postId,
							currentComment.id,
							null,
							IdGenerator.nextId(),
							sourceTag,
							currentComment.author.getNickname(),
							new DraftRemoveCallback(this, currentComment, lc),
							new SwitchCallback(this, currentComment, 9),
							new SwitchRunnable(this, 4));
					break;
			}
		}
	}

	/**
	 * The sheet's swipe callback. While the sheet is dragged down, its bottom margin follows the
	 * finger's travel times scale, the ratio of sheet height to screen width.
	 */
	public abstract static class BottomMarginHolder implements SwipeTouchHandler.SwipeCallback {
		public final CommentPanel owner;
		public final float scale;

		public BottomMarginHolder(CommentPanel owner, float scale) {
			this.owner = owner;
			this.scale = scale;
		}
	}
}
