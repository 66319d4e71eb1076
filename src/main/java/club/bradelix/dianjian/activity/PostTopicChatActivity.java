/*
 * Composes a topic chat post: text on a card, with an optional cover image, voice clip and chosen
 * place. onCreate first restores the saved draft from AccountManager into the shared fields
 * (textColor, gravity, fullWidth, bgColor, imageFile, audioFile, poi), then builds the toolbar
 * panels through InputPanelManager and hands the activity to numbered callback objects. Those same
 * fields are compared against the draft by hasUnsavedChanges, which decides whether leaving asks
 * to save. Picked images, location fixes and draft changes arrive as local broadcasts, and
 * permission outcomes arrive in onResult to start photo picking, recording or locating. submit
 * runs the upload on a new thread, guarded by uploadRunning.
 */
package club.bradelix.dianjian.activity;

import app.api.AudioPlayer;
import com.bumptech.glide.RequestBuilder;
import app.api.LocationHelper;
import app.api.NavigationHelper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.callbacks.AnimatorUpdateDispatcher;
import app.callbacks.BackgroundTask;
import app.callbacks.DispatchCallback;
import app.callbacks.PostResultConsumer;
import app.callbacks.PostTopicChatAction;
import app.callbacks.PostTopicChatActions;
import app.callbacks.PostTopicChatConsumer;
import app.callbacks.ResultCallback;
import app.callbacks.TopicChatPublishConsumer;
import app.callbacks.TopicChatRunnable;
import app.callbacks.UiUpdateTask;

import app.net.AppUtils;
import app.net.ImageUtils;
import app.net.PermissionHelper;
import app.util.IdGenerator;
import app.image.ImageCompressor;
import inputcontent.CallbackDispatcher;
import app.model.Callback;
import app.model.LocationInfo;
import app.model.PoiInfo;
import app.model.TopicChat;
import app.provider.PermissionCallback;
import app.tasks.ActionRunnable;
import app.ui.InputPanelManager;
import app.ui.RunnablePair;
import app.ui.ToolBarIconSetter;
import app.ui.ToolBarStateUpdater;
import com.bumptech.glide.load.model.GlideUrl;
import app.account.AccountManager;
import app.listener.BaseClickListener;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.base.DYApplication;
import club.bradelix.dianjian.customview.CircleProgressView;
import club.bradelix.dianjian.customview.CircularImageView;
import club.bradelix.dianjian.customview.ColorPickerToolSpace;
import club.bradelix.dianjian.customview.EmojiToolSpace;
import club.bradelix.dianjian.customview.ImageViewWithCallbacks;
import club.bradelix.dianjian.customview.PostTopicChatToolBar;
import club.bradelix.dianjian.customview.SettingToolSpace;
import club.bradelix.dianjian.customview.VoiceRecorder;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import org.json.JSONObject;
import androidx.palette.graphics.Palette;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * Permission outcomes come back through onResult, keyed by request code: 1 for photos, 3 for
 * recording and 7 for location.
 */
public class PostTopicChatActivity extends BaseActivity implements PermissionCallback {
    public static final int DEFAULT_FLAG = 0;
    public static final int DEFAULT_MODE = 0;
    /**
     * The card's size, set once the content layout is measured (ActionRunnable 25), and the cover
     * area inside it, which takes the whole card height in full mode and a third otherwise.
     */
    public int cardWidth, cardHeight;
    public RelativeLayout coverContainer;
    public LocalBroadcastManager localBroadcaster;
    public DraftBroadcastReceiver draftReceiver;
    public RelativeLayout contentLayout;
    public TextView hintView;
    public EditText contentEdit;
    public ImageView closeView;
    public ImageViewWithCallbacks coverView;
    public LinearLayout locationLayout;
    public TextView locationText;
    public FrameLayout previewFrame;
    public CircularImageView avatarView;
    public CircleProgressView progressView;
    public ImageView playView;
    public CardView cardView;
    public float density;
    public int screenWidth;
    public int keyboardHeight;
    public int panelHeight;
    public boolean keyboardShown = false;
    /**
     * Each construction takes the next value of a shared counter. The value is passed to
     * PhotoWallActivity and appended to the image-selection action, so the receiver only accepts
     * picks meant for this instance.
     */
    public final int broadcastId = IdGenerator.counter.addAndGet(1);
    public int textColor = Color.WHITE;
    /**
     * Alignment code mapped in onCreate: 1 left, 2 centre, 3 right, 4 right-bottom, 5 left-bottom.
     */
    public int gravity = 1;
    public int bgColor = Color.BLACK;
    /**
     * A restored draft without a "full" key sets this to true, not to this default.
     */
    public boolean fullWidth = false;
    public boolean playerPrepared = false;
    public PostTopicChatToolBar toolBar;
    public TopicChat draft;
    /**
     * -1 while no draft is being edited. It is sent by sendDraftUpdate and compared by the
     * receiver to decide whether a removed draft is this one.
     */
    public long draftId = -1L;
    public File imageFile;
    public File audioFile;
    public LocationInfo location;
    public PoiInfo poi;
    public ValueAnimator progressAnimator;
    /**
     * True only between a granted location permission and the first location broadcast. The
     * receiver ignores fixes while it is false, and onActivityResult will not ask again while it
     * is true.
     */
    public boolean locating = false;
    /**
     * Mirrors the edit text's length. It drives the send button style, blocks submitting at 0, and
     * for a new post counts as an unsaved change when above 0.
     */
    public int contentLength = 0;
    public AudioPlayer audioPlayer;
    /**
     * Set by the first accepted send tap; while it is true, later taps return at once.
     */
    public volatile boolean submitLocked = false;
    /**
     * The first play starts the progress animator; later plays resume it from where pause left it.
     */
    public boolean playbackStarted = false;
    /**
     * Set just before the upload thread starts, so a second submit call while it is true does
     * nothing.
     */
    public volatile boolean uploadRunning = false;

    @Override
    public final void onBackPressed() {
        if (this.hasUnsavedChanges()) {
            PostTopicChatAction leave = new PostTopicChatAction(this, 0);
            Runnable saveAndLeave = new ActionRunnable(this, leave, 24);
            this.showConfirm("保存草稿？", saveAndLeave, leave);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The draft is restored before super.onCreate, so useSwipeBack is already false when the
        // base class's onCreate runs.
        this.draft = (TopicChat) AccountManager.get(AccountManager.DRAFT_KEY);
        if (this.draft != null) {
            this.useSwipeBack = false;
            this.draftId = draft.id;
            // The format keys are color, gravity, full and vpBgColor. A missing key keeps the
            // field's current default, except "full", which falls back to true.
            JSONObject vpStyle = draft.formatConfig;
            this.contentLength = draft.content.length();
            textColor = vpStyle.optInt("color", textColor);
            gravity = vpStyle.optInt("gravity", gravity);
            fullWidth = vpStyle.optBoolean("full", true);
            bgColor = vpStyle.optInt("vpBgColor", bgColor);
            location = draft.location;
            poi = draft.poi;
            // cover and the voice name are file names resolved against the app's files directory.
            if (!AppUtils.isEmpty(draft.cover)) {
                imageFile = new File(getFilesDir(), draft.cover);
            }
            if (draft.voice != null) {
                audioFile = new File(getFilesDir(), draft.getVoiceName());
            }
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_topic_chat);
        RelativeLayout contentLayout = this.findViewById(R.id.activity_post_topic_chat_content_layout);
        this.enableSoftInputAdjust(contentLayout);
        this.density = ImageUtils.getScreenDensity(this);
        this.screenWidth = ImageUtils.getScreenWidth(this);
        this.coverView = this.findViewById(R.id.activity_post_topic_chat_cover_view);
        this.closeView = this.findViewById(R.id.activity_post_topic_chat_close_view);
        this.hintView = this.findViewById(R.id.activity_post_topic_chat_hint_view);
        this.contentEdit = this.findViewById(R.id.activity_post_topic_chat_content_edit_view);
        // Caps the text at 1000 characters; the watcher below reacts when the length reaches
        // exactly that cap.
        this.contentEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
        Typeface typeFace = Typeface.createFromAsset(this.getAssets(), "FZKTJW.TTF");
        this.contentEdit.setTypeface(typeFace);
        this.hintView.setTextColor(this.textColor);
        this.contentEdit.setTextColor(textColor);
        this.contentEdit.setHintTextColor(textColor);

        this.toolBar = this.findViewById(R.id.activity_post_topic_chat_toolbar);
        PostTopicChatToolBar bar = this.toolBar;
        RelativeLayout panelLayout = (RelativeLayout) bar.findViewById(R.id.cv_post_tc_tb_rl);
        FrameLayout panelContainer = (FrameLayout) bar.findViewById(R.id.cv_post_tc_tb_space_fl);
        ImageView emojiIcon = (ImageView) bar.findViewById(R.id.cv_post_tc_tb_emoji_icon_iv);
        bar.emojiToolSpace = (EmojiToolSpace) bar.findViewById(R.id.cv_post_tc_tb_emoji_tool_space);
        // Panels are registered under ids 1 emoji, 2 colour, 3 voice and 0 settings. onResult
        // looks up the recorder's id through panelToId, and focus loss switches to id 0.
        bar.softKeyboardController = new InputPanelManager(this, bar, panelLayout, panelContainer, this.contentEdit, true, 2);
        bar.softKeyboardController.addPanel(bar.emojiToolSpace, 1, new ToolBarIconSetter(bar, emojiIcon, 0));
        ImageView colorIcon = (ImageView) bar.findViewById(R.id.cv_post_tc_tb_color_picker_icon_iv);
        ColorPickerToolSpace colorSpace = bar.colorPickerToolSpace = (ColorPickerToolSpace) bar.findViewById(R.id.cv_post_tc_tb_color_picker_tool_space);
        bar.softKeyboardController.addPanel(colorSpace, 2, new ToolBarIconSetter(bar, colorIcon, 1));
        ImageView voiceIcon = (ImageView) bar.findViewById(R.id.cv_post_tc_tb_voice_icon_iv);
        VoiceRecorder voiceSpace = bar.voiceRecorder = (VoiceRecorder) bar.findViewById(R.id.cv_post_tc_tb_voice_recorder_tool_space);
        bar.softKeyboardController.addPanel(voiceSpace, 3, new ToolBarStateUpdater(bar, 0));
        ImageView settingIcon = (ImageView) bar.findViewById(R.id.cv_post_tc_tb_setting_icon_iv);
        SettingToolSpace settingSpace = bar.settingToolSpace = (SettingToolSpace) bar.findViewById(R.id.cv_post_tc_tb_setting_tool_space);
        bar.softKeyboardController.addPanel(settingSpace, 0, null);
        // One listener instance is shared by every toolbar icon.
        PostTopicChatToolBar.ClickListener iconClickListener = bar.new ClickListener();
        emojiIcon.setOnClickListener(iconClickListener);
        colorIcon.setOnClickListener(iconClickListener);
        voiceIcon.setOnClickListener(iconClickListener);
        settingIcon.setOnClickListener(iconClickListener);
        (bar.badgeView = (ImageView) bar.findViewById(R.id.cv_post_tc_tb_collapse_icon_iv)).setOnClickListener(iconClickListener);
        bar.softKeyboardController.addListener(new ToolBarStateUpdater(bar, 1));
        ImageView imgIcon = (ImageView) bar.findViewById(R.id.cv_post_tc_tb_img_icon_iv);
        ImageView locationIcon = (ImageView) bar.findViewById(R.id.cv_post_tc_tb_location_icon_iv);
        imgIcon.setOnClickListener(iconClickListener);
        locationIcon.setOnClickListener(iconClickListener);
        (bar.modeIcon = (ImageView) bar.findViewById(R.id.cv_post_tc_tb_align_horizontal_icon_iv)).setOnClickListener(iconClickListener);
        (bar.alignIcon = (ImageView) bar.findViewById(R.id.cv_post_tc_tb_align_vertical_icon_iv)).setTag("disable");
        bar.alignIcon.setOnClickListener(iconClickListener);

        // Spread the toolbar icons evenly over the screen width.
        int barWidth = ImageUtils.getScreenWidth(this);
        float barDensity = ImageUtils.getScreenDensity(this);
        ViewGroup iconGroup = (LinearLayout) bar.findViewById(R.id.cv_post_tc_tb_ll);
        int childCount = iconGroup.getChildCount();
        int iconsWidth = 0;
        for (int i = 0; i < childCount; i++) {
            iconsWidth += ((ImageView) iconGroup.getChildAt(i)).getLayoutParams().width;
        }
        int gapCount = childCount - 1;
        // The whole float difference is cast before the integer division. Example: width 1080 px,
        // density 3 (165 px reserved), seven 96 px icons (672 px), 6 gaps: (1080 − 165 − 672) / 6
        // = 243 / 6 = 40 px.
        int gap = (int) (barWidth - barDensity * 55.0F - iconsWidth) / gapCount;
        // Only the first childCount − 1 icons get a right margin, so the last icon ends flush.
        for (int i = 0; i < gapCount; i++) {
            View child = iconGroup.getChildAt(i);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
            layoutParams.rightMargin = gap;
            child.setLayoutParams(layoutParams);
        }

        InputPanelManager softKeyboardController = this.toolBar.getSoftKeyboardController();
        int editMargin = (int) (this.density * 40.0F);
        // 40 dp margin; at density 3 that is 120 px.
        softKeyboardController.addListener(new PostResultConsumer(editMargin, 4, this, softKeyboardController));
        if (this.fullWidth) {
            // Mode 1 is full width and mode 2 is not; the flag tells the toolbar that no cover is
            // set.
            this.toolBar.setAlignMode(1, this.imageFile == null);
        } else {
            this.toolBar.setAlignMode(2, this.imageFile == null);
        }

        TextView sendBtn = this.findViewById(R.id.activity_post_topic_chat_submit_btn_view);
        // The tag records which style is applied, so the drawable is rebuilt only when the style
        // changes. Non-empty restored text gives a black button with white text; otherwise it is
        // translucent grey. Both use an 11 dp corner radius.
        if (this.contentLength > 0) {
            if (!"black".equals(sendBtn.getTag())) {
                GradientDrawable sendBtnVal = new GradientDrawable();
                float buttonDensity = getResources().getDisplayMetrics().density;
                sendBtnVal.setColor(Color.BLACK);
                sendBtnVal.setCornerRadius(buttonDensity * 11.0F);
                sendBtn.setBackground(sendBtnVal);
                sendBtn.setTextColor(Color.WHITE);
                sendBtn.setTag("black");
            }
        } else if (!"white".equals(sendBtn.getTag())) {
            sendBtn.setTextColor(Color.argb(100, 150, 150, 150));
            GradientDrawable sendBtnVal = new GradientDrawable();
            float buttonDensity = getResources().getDisplayMetrics().density;
            sendBtnVal.setColor(Color.argb(100, 230, 230, 230));
            sendBtnVal.setCornerRadius(buttonDensity * 11.0F);
            sendBtn.setBackground(sendBtnVal);
            sendBtn.setTag("white");
        }
        ViewClickListener l = new ViewClickListener();
        sendBtn.setOnClickListener(l);
        this.toolBar.setOnTxtHorizontalAlignChanged(new PostTopicChatConsumer(this, 0));
        this.toolBar.getColorRcyToolSpace().setOnColorSelected(new PostTopicChatConsumer(this, 1));
        this.toolBar.setOnImgIconClick(new PostTopicChatAction(this, 2));
        this.toolBar.setOnVerticalAlignIconClick(new PostTopicChatActions(this, 0));
        this.previewFrame = this.findViewById(R.id.activity_post_topic_chat_preview_frame);
        this.playView = this.findViewById(R.id.activity_post_topic_chat_play_view);
        this.progressView = this.findViewById(R.id.activity_post_topic_chat_progress);
        this.avatarView = this.findViewById(R.id.activity_post_topic_chat_avatar);
        this.avatarView.setBgColor(bgColor);
        previewFrame.setOnClickListener(l);

        // ActionRunnable 26 receives the panel manager for the voice icon.
        this.toolBar.setOnVoiceIconClick(new ActionRunnable(this, softKeyboardController, 26));

        SettingToolSpace sts = this.toolBar.getSettingToolSpace();
        PostTopicChatAction onAddDraft = new PostTopicChatAction(this, 3);
        PostTopicChatAction onOpenDraftList = new PostTopicChatAction(this, 4);
        // Draft actions 3 and 4 go into toolListener, and actions 5 and 6 are registered
        // separately through the two setters below.
        sts.toolListener = new RunnablePair(onAddDraft, onOpenDraftList);

        sts.setOnAddDraft(new PostTopicChatAction(this, 5));
        sts.setOnOpenDraftList(new PostTopicChatAction(this, 6));

        this.toolBar.setOnLocationIconClick(new PostTopicChatAction(this, 1));
        this.locationLayout = this.findViewById(R.id.activity_post_topic_chat_location_layout);
        this.locationText = this.findViewById(R.id.activity_post_topic_chat_location_name_view);

        TopicChat draftCopy = this.draft;
        // UI restoration from the draft runs only after every view is bound, so the widgets
        // already exist.
        if (draftCopy != null) {
            this.contentEdit.setText(draftCopy.content);
            this.contentEdit.setTextColor(textColor);
            this.hintView.setTextColor(textColor);
            // Any gravity outside 1–5 leaves the layout's own gravity on the edit text.
            switch (gravity) {
                case 1:
                    this.contentEdit.setGravity(Gravity.LEFT);
                    break;
                case 2:
                    this.contentEdit.setGravity(Gravity.CENTER);
                    break;
                case 3:
                    this.contentEdit.setGravity(Gravity.RIGHT);
                    break;
                case 4:
                    this.contentEdit.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
                    break;
                case 5:
                    this.contentEdit.setGravity(Gravity.LEFT | Gravity.BOTTOM);
                    break;
            }
            this.toolBar.updateModeIcon(this.gravity);

            this.toolBar.updateAlignIcon(this.fullWidth ? 1 : 2, this.imageFile == null);

            // The place row is shown only for a draft with a poi; onActivityResult 13 shows it
            // later for a new pick.
            if (this.poi != null) {
                this.locationLayout.setVisibility(View.VISIBLE);
                this.locationText.setText(this.poi.getName());
            }

            // The play preview appears only when the draft has a voice file.
            if (this.audioFile != null) {
                this.previewFrame.setVisibility(View.VISIBLE);
            }
        }
        this.contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                int length = s.length();
                // Restyles only when the length changed. Empty text gives an opaque light-grey
                // button; any text gives black. Because of the length filter, a length of 1000 is
                // the ceiling, and reaching it shows a message and hides the keyboard.
                if (length != contentLength) {
                    contentLength = length;
                    if (length == 0) {
                        GradientDrawable sendBtnVal = new GradientDrawable();
                        float r = PostTopicChatActivity.this.getResources().getDisplayMetrics().density * 11;
                        sendBtnVal.setColor(Color.rgb(230, 230, 230));
                        sendBtnVal.setCornerRadius(r);
                        sendBtn.setBackground(sendBtnVal);
                        sendBtn.setTextColor(Color.argb(100, 150, 150, 150));
                    } else {
                        GradientDrawable sendBtnVal = new GradientDrawable();
                        float r = PostTopicChatActivity.this.getResources().getDisplayMetrics().density * 11;
                        sendBtnVal.setColor(Color.BLACK);
                        sendBtnVal.setCornerRadius(r);
                        sendBtn.setBackground(sendBtnVal);
                        sendBtn.setTextColor(Color.WHITE);
                        if (length == 1000) {
                            PostTopicChatActivity.this.showMessage("最多输入1000字");
                            ImageUtils.toggleKeyboard(PostTopicChatActivity.this.contentEdit, false);
                        }
                    }
                }
            }
        });
        RelativeLayout toolBarBackLayout = this.findViewById(R.id.activity_post_topic_chat_toolbar_back_layout);
        toolBarBackLayout.setOnClickListener(l);

        // The three actions are image selection for this instance, location result and draft
        // update; the receiver is unregistered in onDestroy.
        this.localBroadcaster = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(new StringBuilder("club.bradelix.dianjian.broadcast_local_select_images_").append(broadcastId).toString());
        filter.addAction("club.bradelix.dianjian.broadcast_local_location_result");
        filter.addAction("club.bradelix.dianjian.broadcast_local_update_topic_chat_draft");
        draftReceiver = new DraftBroadcastReceiver();
        this.localBroadcaster.registerReceiver(draftReceiver, filter);

        this.cardView = this.findViewById(R.id.activity_post_topic_chat_submit_cardView);

        // Posting defers ActionRunnable 25 until after the layout pass, when contentLayout has
        // measured sizes.
        contentLayout.post(new ActionRunnable(this, contentLayout, 25));
    }


    /**
     * Handles taps on the voice preview, the send button and the back area, telling them apart by
     * view id.
     */
    public final class ViewClickListener extends BaseClickListener {
        public final PostTopicChatActivity activity = PostTopicChatActivity.this;

        @Override
        public final void onViewClick(View v) {
            int id = v.getId();
            if (id == R.id.activity_post_topic_chat_preview_frame) {
                // The player and the animator are created on the first preview tap. The animator
                // loops linearly from 10 to 369 every 5000 ms and repeats without end.
                if (PostTopicChatActivity.this.audioPlayer == null) {
                    PostTopicChatActivity.this.audioPlayer = new AudioPlayer(PostTopicChatActivity.this.progressView, new TopicChatRunnable(this, 0));
                    PostTopicChatActivity.this.audioPlayer.setProgressListener(new TopicChatPublishConsumer(this, 0), 60);
                    PostTopicChatActivity.this.progressAnimator = ValueAnimator.ofFloat(10.0F, 369.0F);
                    PostTopicChatActivity.this.progressAnimator.setInterpolator(new LinearInterpolator());
                    PostTopicChatActivity.this.progressAnimator.setDuration(5000L);
                    PostTopicChatActivity.this.progressAnimator.setRepeatCount(-1);
                    PostTopicChatActivity.this.progressAnimator.addUpdateListener(new AnimatorUpdateDispatcher(1, this));
                }
                // The source file is set once: the player is reset first, then pointed at
                // audioFile.
                if (!PostTopicChatActivity.this.playerPrepared) {
                    PostTopicChatActivity.this.playerPrepared = true;
                    PostTopicChatActivity.this.audioPlayer.reset();
                    PostTopicChatActivity.this.audioPlayer.setSourceFile(PostTopicChatActivity.this.audioFile);
                }
                // Play and pause toggle together with the progress animator so the two stay in
                // step.
                if (PostTopicChatActivity.this.audioPlayer.isPlaying()) {
                    PostTopicChatActivity.this.audioPlayer.pause();
                    PostTopicChatActivity.this.progressAnimator.pause();
                } else {
                    PostTopicChatActivity.this.audioPlayer.play();
                    if (playbackStarted) {
                        PostTopicChatActivity.this.progressAnimator.resume();
                    } else {
                        playbackStarted = true;
                        PostTopicChatActivity.this.progressAnimator.start();
                    }
                }
            } else if (id == R.id.activity_post_topic_chat_submit_btn_view) {
                // The keyboard hides even when nothing is sent.
                ImageUtils.toggleKeyboard(PostTopicChatActivity.this.contentEdit, false);
                if (PostTopicChatActivity.this.contentLength == 0) {
                    return;
                }
                // The empty-text check runs before the lock, so an empty tap never sets
                // submitLocked.
                if (submitLocked) {
                    return;
                }
                submitLocked = true;
                PostTopicChatActivity.this.dismissTip();
                PostTopicChatActivity.this.submit(new TopicChatPublishConsumer(this, 1));
            } else if (id == R.id.activity_post_topic_chat_toolbar_back_layout) {
                // Same choice as onBackPressed, but the keyboard is hidden first, and the confirm
                // choice uses ActionRunnable 28 around TopicChatRunnable 1. With nothing unsaved,
                // it leaves through finishAfterTransition.
                if (PostTopicChatActivity.this.hasUnsavedChanges()) {
                    TopicChatRunnable leave = new TopicChatRunnable(this, 1);
                    ImageUtils.toggleKeyboard(PostTopicChatActivity.this.contentEdit, false);
                    PostTopicChatActivity.this.showConfirm("保存草稿？", new ActionRunnable(this, leave, 28), leave);
                } else {
                    PostTopicChatActivity.this.finishAfterTransition();
                }
            }
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        this.localBroadcaster.unregisterReceiver(draftReceiver);
        PostTopicChatToolBar bar = this.toolBar;
        bar.softKeyboardController.release();
        VoiceRecorder voiceRecorder = bar.voiceRecorder;
        if (voiceRecorder != null) {
            voiceRecorder.reset(true);
        }
        AudioPlayer player = this.audioPlayer;
        if (player != null) {
            player.release();
        }
    }

    @Override
    public final Class provideActivityClass() {
        return null;
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            this.toolBar.getSoftKeyboardController().switchPanel(0);
            if (this.audioPlayer != null) {
                if (this.audioPlayer.isPlaying()) {
                    this.audioPlayer.pause();
                    this.progressAnimator.pause();
                }
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final boolean isKeyboardShown() {
        // Reports the keyboardShown field.
        return this.keyboardShown;
    }

    @Override
    public final void onResult(int requestCode, boolean granted) {
        if (requestCode == 1) {
            if (!granted) {
                return;
            }

            Intent intent = new Intent(this, PhotoWallActivity.class);
            intent.putExtra("action", 3);
            intent.putExtra("broadcastId", broadcastId);
            int width = this.screenWidth;
            // The crop size is "0.618 × width,width"; for width 1080 that is "667,1080".
            intent.putExtra("cropWindowSize", (int) (width * 0.618) + "," + width);
            this.startActivity(intent);
        } else if (requestCode == 3) {
            if (!granted) {
                return;
            }
            final InputPanelManager sk = this.toolBar.getSoftKeyboardController();
            final VoiceRecorder recorder = this.toolBar.getVoiceRecorder();
            // Shows the recorder panel under its registered id before recording starts.
            sk.switchPanel((Integer) sk.panelToId.get(recorder));
            // Each recording goes to a new .aac file in the app temp directory, named by the next
            // id.
            File audioFile = new File(DYApplication.tmpDir, IdGenerator.nextId() + ".aac");
            recorder.setup(3, 60, audioFile,
                    new BackgroundTask(5),
                    new ResultCallback(this, audioFile, sk, recorder, 0));
        } else if (requestCode == 7) {
            if (!granted) {
                this.locating = false;
                return;
            }
            this.locating = true;
            LocationHelper.startLocation();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 13) {//SELECT LOCATION
            if (resultCode != RESULT_OK) {
                return;
            }
            this.poi = (PoiInfo) data.getSerializableExtra("poi");
            if (this.locationLayout.getVisibility() != View.VISIBLE) {
                this.locationLayout.setVisibility(View.VISIBLE);
            }
            this.locationText.setText(poi.getName());
        } else if (requestCode == 17) {
            if (NavigationHelper.getLocationProviders() <= 0) {
                return;
            }
            if (this.locating) {
                return;
            }
            PermissionHelper.requestPermissions2(this, 7, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        }

    }

    /**
     * Compares the editor against the loaded draft, or against an empty post when there is no
     * draft.
     */
    public final boolean hasUnsavedChanges() {
        TopicChat draftCopy = this.draft;
        if (draftCopy != null) {
            String newContent = this.contentEdit.getText().toString();
            boolean sameContent = draftCopy.content.equals(newContent);
            // Only the last path segment is compared; for example, /…/files/a.jpg becomes "a.jpg".
            // A missing image compares as "" and a missing voice as null.
            String newImage = imageFile != null ? imageFile.getAbsolutePath().substring(imageFile.getAbsolutePath().lastIndexOf("/") + 1) : "";
            boolean sameImage = Objects.equals(draftCopy.cover, newImage);
            String newVoice = audioFile != null ? audioFile.getAbsolutePath().substring(audioFile.getAbsolutePath().lastIndexOf("/") + 1) : null;
            boolean sameVoice = Objects.equals(draftCopy.getVoiceName(), newVoice);
            JSONObject format = draftCopy.formatConfig;
            // Format keys default to the current values, so a missing key counts as unchanged,
            // except "full", which is compared as true.
            return !sameContent || !sameImage || !sameVoice
                    || !Objects.equals(draftCopy.poi, this.poi)
                    || format.optInt("color", this.textColor) != textColor
                    || format.optInt("gravity", this.gravity) != gravity
                    || format.optBoolean("full", true) != fullWidth
                    || format.optInt("vpBgColor", this.bgColor) != bgColor;
        } else {
            return this.contentLength > 0 || imageFile != null || audioFile != null || this.poi != null;
        }
    }

    /**
     * Compresses the image at the given path to fit within 1536 × 1536 and returns the bytes. A
     * scratch file in the temp directory serves as output and is deleted in finally whether
     * compression succeeds or throws. IOException is rethrown unchecked.
     */
    public static byte[] compressImage(PostTopicChatActivity activity, String image) {
        File temp = new File(DYApplication.tmpDir, String.valueOf(IdGenerator.nextId()));
        try {
            temp.createNewFile();
            ImageCompressor.Builder compressor = new ImageCompressor.Builder(activity);
            compressor.maxWidth = 1536;
            compressor.maxHeight = 1536;
            return compressor.compress(Uri.fromFile(new File(image)), temp.getAbsolutePath());
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (temp.exists()) {
                temp.delete();
            }
        }
    }

    /**
     * Marked editing=true; this activity's own receiver drops such broadcasts, so sending one
     * never finishes this screen.
     */
    public final void sendDraftUpdate(boolean remove) {
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(DYApplication.appContext);
        Intent intent = new Intent("club.bradelix.dianjian.broadcast_local_update_topic_chat_draft");
        intent.putExtra("id", this.draftId);
        intent.putExtra("remove", remove);
        intent.putExtra("editing", true);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * A String is treated as a stored media name and loaded through GlideUrl with DispatchCallback
     * 5 as its headers; any other argument is loaded as a File.
     */
    public final void loadCover(Object cover) {
        RequestBuilder cv = Glide.with(this).asBitmap();
        if (cover instanceof String) {
            String url = new StringBuilder("https://media.example/").append(cover.toString()).toString();
            cv.load(new GlideUrl(url, new DispatchCallback(5)));
        } else {
            cv.load((File) cover);
        }
        cv.into(new ImageTarget());
    }

    /**
     * Shows the loaded cover, blurs the part behind the text once it is drawn, and offers the
     * cover's colours in the colour picker.
     */
    public final class ImageTarget extends CustomTarget<Bitmap> {
        public final PostTopicChatActivity outer = PostTopicChatActivity.this;

            @Override
            public final void onResourceReady(Bitmap obj, Transition<? super Bitmap> transition) {
                Bitmap b = (Bitmap) obj;
                PostTopicChatActivity.this.coverView.setImageBitmap(b);
                // The blur runs only when coverView next draws, and the lambda reads fullWidth at
                // that time, not when the bitmap arrives.
                PostTopicChatActivity.this.coverView.pendingDrawCallback = () -> UiUpdateTask.blurBehindText(coverView, findViewById(R.id.ac_post_tc_card_blur_bg), fullWidth);
                // Palette generates off the main thread and delivers its result to
                // CallbackDispatcher 6.
                new Palette.Builder(b).generate(new CallbackDispatcher(6, this));
            }

            @Override
            public final void onLoadCleared(Drawable placeholder) {
            }
    }

    /**
     * The callback passed in (TopicChatPublishConsumer 1 from the send button) goes to
     * ActionRunnable 27 on a new thread.
     */
    public final void submit(Callback<JSONObject> callback) {
        if (uploadRunning) {
            return;
        }
        uploadRunning = true;
        new Thread(new ActionRunnable(this, callback, 27)).start();
    }

    /**
     * Lets code outside the class reach the base back handling, skipping the unsaved-changes check
     * in this class's override.
     */
    public static void callSuperOnBackPressed(PostTopicChatActivity activity) {
        activity.superOnBackPressed();
    }

    /**
     * Dispatches on the action: image picked for this instance, location fix, or draft update.
     */
    public final class DraftBroadcastReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (new StringBuilder("club.bradelix.dianjian.broadcast_local_select_images_")
                    .append(PostTopicChatActivity.this.broadcastId).toString().equals(action)) {
                // A picked image switches the align mode with the no-cover flag false, stores the
                // path and loads it as the cover.
                PostTopicChatActivity.this.toolBar.setAlignMode(PostTopicChatActivity.this.fullWidth ? 1 : 2, false);
                PostTopicChatActivity.this.imageFile = new File(intent.getStringExtra("name"));
                PostTopicChatActivity.this.loadCover(PostTopicChatActivity.this.imageFile);
            } else if ("club.bradelix.dianjian.broadcast_local_location_result".equals(action)) {
                // The fix is consumed only if this instance asked for one. A null location stops
                // there; otherwise it opens the place picker, which answers through
                // onActivityResult 13.
                if (PostTopicChatActivity.this.locating) {
                    PostTopicChatActivity.this.locating = false;
                    PostTopicChatActivity.this.location = (LocationInfo) intent.getSerializableExtra("location");
                    if (PostTopicChatActivity.this.location == null) {
                        return;
                    }
                    Intent selectIntent = new Intent(PostTopicChatActivity.this, SelectLocationActivity.class);
                    selectIntent.putExtra("location", PostTopicChatActivity.this.location);
                    PostTopicChatActivity.this.startActivityForResult(selectIntent, 13);
                }
            } else if ("club.bradelix.dianjian.broadcast_local_update_topic_chat_draft".equals(action)) {
                // Drops updates sent from an editing screen, this one included. A removal whose id
                // equals draftId finishes this screen; a message without an id reads as 0, which
                // never matches the unset −1.
                if (intent.getBooleanExtra("editing", false)) {
                    return;
                }
                long id = intent.getLongExtra("id", 0L);
                if (intent.getBooleanExtra("remove", false)
                        && Objects.equals(Long.valueOf(id), Long.valueOf(PostTopicChatActivity.this.draftId))) {
                    PostTopicChatActivity.this.finish();
                }
            }
        }
    }

    /**
     * Calls the base back handling directly, bypassing this class's override.
     */
    private void superOnBackPressed() {
        super.onBackPressed();
    }
}
