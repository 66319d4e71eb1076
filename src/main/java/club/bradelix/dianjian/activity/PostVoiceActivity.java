/*
 * Screen for recording and publishing a voice post. onCreate sizes the cover card, wires the
 * tool-bar panels and click handlers, restores the post from a draft JSON held by AccountManager,
 * loads the cover and registers a local broadcast receiver. Taps go through ClickHandler and the
 * tool-bar callbacks. Their results come back in three ways: permission answers through onResult,
 * picker screens through onActivityResult, and broadcasts keyed by broadcastId and instanceId
 * through DraftReceiver. voiceFile, contentText, topics, atTarget, location and poi hold the post
 * being composed and decide whether leaving asks to save a draft. onDestroy unregisters the
 * receiver and releases the panel controller, recorder and player.
 */
package club.bradelix.dianjian.activity;

import app.model.Callback;
import app.model.LocationInfo;
import app.model.PoiInfo;

import android.Manifest;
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
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import app.api.AudioPlayer;
import app.api.LocationHelper;
import app.api.NavigationHelper;

import app.callbacks.AnimatorUpdateDispatcher;
import app.callbacks.UiUpdateTask;
import app.callbacks.ItemMenuAction;
import app.callbacks.BackgroundTask;
import app.callbacks.DispatchCallback;
import app.callbacks.FocusChangeDispatcher;
import app.callbacks.PostVoiceActionRunnable;
import app.callbacks.PostVoiceCallback;
import app.callbacks.PostVoiceConsumer;
import app.callbacks.PostVoiceTask;
import app.callbacks.ResultCallback;
import app.callbacks.ViewRemoveClickListener;

import app.net.ImageUtils;
import app.net.PermissionHelper;
import app.net.AppUtils;

import app.ui.RunnablePair;
import app.ui.InputPanelManager;
import app.ui.VoiceToolBarConsumer;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.base.DYApplication;
import club.bradelix.dianjian.customview.CircleProgressView;
import club.bradelix.dianjian.customview.CircularImageView;
import club.bradelix.dianjian.customview.ImageViewWithCallbacks;
import club.bradelix.dianjian.customview.PostVoiceToolBar;
import club.bradelix.dianjian.customview.SettingToolSpace;
import club.bradelix.dianjian.customview.VoiceRecorder;


import app.util.IdGenerator;

import inputcontent.CallbackDispatcher;

import app.provider.PermissionCallback;

import app.account.AccountManager;


import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.palette.graphics.Palette;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import jp.wasabeef.glide.transformations.ColorFilterTransformation;

public class PostVoiceActivity extends BaseActivity implements PermissionCallback {

    /**
     * Panel index given to switchPanel after an @ target or new topics are picked; it is the same
     * number the setting space is registered under with addPanel in onCreate.
     */
    public static final int defaultIndex = 0;

    /**
     * Both are filled in onCreate and then used to size the cover card, the crop window and the 26
     * dp voice-button thumbnail.
     */
    public int screenWidth;
    public float density;

    /**
     * Set from the draft's "cover" path or from the image-selection broadcast; while it is null,
     * onCreate loads the user's avatar as the cover instead.
     */
    public File coverFile;
    /**
     * location comes from the location broadcast or the draft, and poi from SelectLocationActivity
     * or the draft; the remove button clears both together.
     */
    public LocationInfo location;
    public PoiInfo poi;
    public ImageView addCoverView;
    public ImageViewWithCallbacks coverView;
    public LinearLayout locationContainer;
    public TextView locationText;

    public PostVoiceToolBar toolBar;
    public FrameLayout voiceContainer;
    public ImageView voicePlayIcon;
    public CircleProgressView voiceProgress;
    public CircularImageView avatarView;
    public EditText contentEdit;

    /**
     * Null means no recording exists; publishing, playback, the exit prompt and the send-button
     * look all test this field.
     */
    public File voiceFile;
    // 标记音频文件是否处于prepare状态
    public boolean voicePrepared = false;
    /**
     * Created on the first tap of the voice layout once a recording exists, together with
     * progressAnimator, and then reused until onDestroy releases it.
     */
    public AudioPlayer voicePlayer;
    public ValueAnimator progressAnimator;
    /**
     * Tells the first start() of progressAnimator apart from later resume() calls, because
     * resume() has no effect on an animator that was never started.
     */
    public boolean voiceStarted = false;
    /**
     * Kept equal to the edit text by the TextWatcher in onCreate, so the exit checks read this
     * string instead of the view.
     */
    public String contentText = "";

    public TextView sendButton;
    public HorizontalScrollView topicScroll;
    public LinearLayout topicContainer;
    public TextView atTargetView;
    /**
     * first is the user id and second is the nickname shown after "@"; it is set from the
     * at-target broadcast or from the draft's atMap.
     */
    public Pair<Long, String> atTarget;

    /**
     * Topic strings in display order, one per chip view in topicContainer; the capacity of 3 is
     * only an initial size, not a limit.
     */
    public final ArrayList<String> topics = new ArrayList<>(3);
    /**
     * True from the moment location permission is granted until a location broadcast arrives;
     * while it is true, further location taps are ignored, and while it is false, location
     * broadcasts are dropped.
     */
    public boolean locating = false;
    /**
     * Read from the draft's "pvt" key and pushed into the setting space in onCreate.
     */
    public boolean privateFlag = false;

    // 广播id，用于区分多个发布音频界面的选图广播
    public final int broadcastId = IdGenerator.counter.addAndGet(1);

    /**
     * Taken from AccountManager before super.onCreate; a non-null value turns off swipe back and
     * drives the restore block in onCreate.
     */
    public JSONObject draftJson;
    // 草稿id，用于在广播的时候做验证
    public long draftId = -1L;

    public boolean pendingFinish = false;

    /**
     * One listener shared by the views onCreate attaches it to; it dispatches on the clicked
     * view's id.
     */
    public final class ClickHandler implements View.OnClickListener {
        public final PostVoiceActivity activity = PostVoiceActivity.this, outer = PostVoiceActivity.this;
        @Override
        public final void onClick(View v) {
            switch (v.getId()) {
                // Hides the row and clears both location and poi, so a later publish or draft
                // carries no place.
                case R.id.post_voice_content_location_remove:
                    locationContainer.setVisibility(View.GONE);
                    location = null;
                    poi = null;
                    break;
                case R.id.post_voice_content_location_container:
                    // A lookup is already running, so the tap is ignored instead of sending a
                    // second permission request.
                    if (locating) {
                        break;
                    }
                    // Request code 7 comes back in onResult, which sets locating and starts
                    // LocationHelper; the position then arrives as a location broadcast.
                    PermissionHelper.requestPermissions2(PostVoiceActivity.this, 7,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION);
                    break;
                case R.id.post_voice_content_publish:
                    // Without a recording, publishing does nothing; the greyed send button only
                    // shows this and does not block the click itself.
                    if (voiceFile == null) {
                        return;
                    }
                    // uploadVoice ignores the call while an earlier upload is still flagged, so
                    // repeated taps start only one upload thread.
                    uploadVoice(new PostVoiceCallback(this, 0));
                    break;
                case R.id.post_voice_content_voice_layout:
                    // No recording yet, so the tap asks for the microphone with code 3; onResult
                    // then opens the recorder panel instead of playing.
                    if (voiceFile == null) {
                        PermissionHelper.requestPermissions2(PostVoiceActivity.this, 3,
                                Manifest.permission.RECORD_AUDIO);
                        return;
                    }
                    if (voicePlayer == null) {
                        voicePlayer = new AudioPlayer(voiceProgress, new PostVoiceTask(this, 1));
                        voicePlayer.setProgressListener(new PostVoiceCallback(this, 1), 60);

                        // The animator runs linearly from 10 to 369 every 5000 ms and repeats
                        // without end; each frame goes through AnimatorUpdateDispatcher, and the
                        // animator is paused and resumed together with the player.
                        progressAnimator = ValueAnimator.ofFloat(10.0f, 369.0f);
                        progressAnimator.setInterpolator(new LinearInterpolator());
                        progressAnimator.setDuration(5000L);
                        progressAnimator.setRepeatCount(ValueAnimator.INFINITE);
                        progressAnimator.addUpdateListener(new AnimatorUpdateDispatcher(2, this));
                    }
                    // The source is set only once while voicePrepared stays true; without the
                    // flag, every tap would reset the player and load the file again.
                    if (!voicePrepared) {
                        voicePrepared = true;
                        voicePlayer.reset();
                        voicePlayer.setSourceFile(voiceFile);
                    }
                    // Acts as a toggle: if the player is playing, player and animator pause
                    // together; otherwise playback starts and the animator starts the first time
                    // or resumes after that.
                    if (voicePlayer.isPlaying()) {
                        voicePlayer.pause();
                        progressAnimator.pause();
                    } else {
                        voicePlayer.play();
                        if (voiceStarted) {
                            progressAnimator.resume();
                        } else {
                            voiceStarted = true;
                            progressAnimator.start();
                        }
                    }
                    break;
                case R.id.post_voice_content_content_layout:
                    // Blank text and no recording leave nothing to lose, so the screen closes
                    // without asking.
                    if (AppUtils.isBlank(contentText) && voiceFile == null) {
                        finishAfterTransition();
                        break;
                    }
                    // The same exitTask is handed to showConfirm both directly and wrapped in
                    // ItemMenuAction with code 2. Only a recording triggers the save-draft prompt
                    // here; text alone closes without asking, unlike onBackPressed.
                    PostVoiceTask exitTask = new PostVoiceTask(this, 0);
                    if (voiceFile != null) {
                        showConfirm("保存草稿？", new ItemMenuAction(this, exitTask, 2), exitTask);
                    } else {
                        finishAfterTransition();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Suffix for the at-target action string, so only the screen that opened the user picker
     * receives its answer.
     */
    public final long instanceId = IdGenerator.nextId();

    /**
     * Dispatches on the action string of each local broadcast registered at the end of onCreate.
     */
    public final class DraftReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Matches the broadcastId sent to PhotoWallActivity in onResult code 1; the "name"
            // extra is the chosen image path, which becomes the new cover.
            if (("club.bradelix.dianjian.broadcast_local_select_images_" + broadcastId).equals(action)) {
                coverFile = new File(intent.getStringExtra("name"));
                loadCover(coverFile);
            } else if ("club.bradelix.dianjian.broadcast_local_location_result".equals(action)) {
                // Location results carry no suffix, so every open screen receives them. Only one
                // that started a lookup reacts, and it clears locating first so that a second
                // broadcast is ignored.
                if (!locating) {
                    return;
                }
                locating = false;
                location = (LocationInfo) intent.getSerializableExtra("location");
                if (location == null) {
                    return;
                }
                // The position is handed to SelectLocationActivity with request 13; the chosen poi
                // returns through onActivityResult.
                Intent startLocationIntent = new Intent(PostVoiceActivity.this, SelectLocationActivity.class);
                startLocationIntent.putExtra("location", location);
                startActivityForResult(startLocationIntent, 13);
            } else if ("club.bradelix.dianjian.broadcast_local_update_post_draft".equals(action)) {
                // Only a removal of this screen's own draft closes it. For example, with draftId
                // 42, an event with id 42 and remove true calls finish(). notifyDraftUpdated
                // always sends remove false, so this screen's own broadcast never closes it.
                long eventDraftId = intent.getLongExtra("id", 0L);
                boolean remove = intent.getBooleanExtra("remove", false);
                if (!remove) {
                    return;
                }
                if (!Objects.equals(eventDraftId, draftId)) {
                    return;
                }
                finish();
            } else if (("club.bradelix.dianjian.broadcast_local_select_at_target_" + instanceId).equals(action)) {
                // A missing uid reads as 0. After the @ label is shown, the panel switches back to
                // defaultIndex.
                String nickname = intent.getStringExtra("nickname");
                long atId = intent.getLongExtra("uid", 0L);
                atTarget = new Pair<>(atId, nickname);
                showAtTarget();

                toolBar.getSoftKeyboardController().switchPanel(defaultIndex);
            } else if ("club.bradelix.dianjian.broadcast_local_update_topic_chat_draft".equals(action)) {
                // Applies the same rule as the post-draft branch: only a removal whose id equals
                // draftId finishes the screen.
                long eventDraftId = intent.getLongExtra("id", 0L);
                boolean remove = intent.getBooleanExtra("remove", false);
                if (!remove) {
                    return;
                }
                if (!Objects.equals(eventDraftId, draftId)) {
                    return;
                }
                finish();
            }
        }
    }

    public LocalBroadcastManager localBroadcastManager;
    public DraftReceiver draftReceiver;

    @Override
    public final Class<?> provideActivityClass() {
        return null;
    }

    // 通知草稿已更新
    public final void notifyDraftUpdated(boolean flag) {
        // Broadcasts the current draftId with remove false, so DraftReceiver instances return
        // early instead of closing.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(DYApplication.appContext);
        Intent intent = new Intent("club.bradelix.dianjian.broadcast_local_update_post_draft");
        intent.putExtra("id", draftId);
        intent.putExtra("remove", false);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A String is treated as a remote key: it is appended to a fixed base address and loaded
     * through GlideUrl with headers from DispatchCallback(6). Any other value is cast to File.
     * Both paths deliver into a new ImageTarget.
     */
    public final void loadCover(Object coverSrc) {
        RequestBuilder<Drawable> requestBuilder;
        if (coverSrc instanceof String) {
            String path = "https://ugc.cdn.example/" + coverSrc.toString();
            GlideUrl glideUrl = new GlideUrl(path, new DispatchCallback(6));
            requestBuilder = Glide.with(this).load(glideUrl);
        } else {
            requestBuilder = Glide.with(this).load((File) coverSrc);
        }
        requestBuilder.into(new ImageTarget());
    }

    /**
     * Shows the loaded cover and its small copy on the voice button, colours the voice ring from
     * it and blurs the band behind the voice button once the cover is drawn.
     */
    public final class ImageTarget extends CustomTarget<Drawable> {
        public final PostVoiceActivity outer = PostVoiceActivity.this;

            @Override
            public final void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                Drawable drawable = (Drawable) resource;
                coverView.setImageDrawable(drawable);
                Bitmap bitmap = ImageUtils.drawableToBitmap(drawable, null, null);
                // Palette generation runs asynchronously, and its result is handed to
                // CallbackDispatcher with code 7.
                new Palette.Builder(bitmap).generate(new CallbackDispatcher(7, this));

                // Makes a square thumbnail 26 dp wide, for example 78 px at density 3, darkened by
                // a black filter of alpha 40 before it goes into avatarView.
                int targetSize = (int) (density * 26.0f);
                Glide.with(PostVoiceActivity.this).load(drawable)
                        .override(targetSize, targetSize)
                        .apply(new RequestOptions().transform(new ColorFilterTransformation(Color.argb(40, 0, 0, 0))))
                        .into(avatarView);

                // Stored on coverView instead of run now; the blur reads coverView and writes into
                // the background image view.
                coverView.pendingDrawCallback = () -> UiUpdateTask.blurBehindText(coverView, findViewById(R.id.ac_pv_blur_bg_iv), false);
            }

            @Override
            public final void onLoadCleared(Drawable placeholder) {
            }
    }

    /**
     * volatile because it is shared with the background thread that uploadVoice starts.
     */
    public volatile boolean uploading = false;

    /**
     * Check-then-set runs on the click thread; the upload itself runs on a new thread through
     * ItemMenuAction code 1, which carries the callback.
     */
    public final void uploadVoice(Callback<JSONObject> callback) {
        if (uploading) {
            return;
        }
        uploading = true;
        new Thread(new ItemMenuAction(this, callback, 1)).start();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        draftJson = (JSONObject) AccountManager.get(AccountManager.DRAFT_KEY);
        if (draftJson != null) {
            // A screen opened on a draft turns swipe back off, and the flag is set before
            // super.onCreate runs.
            useSwipeBack = false;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_voice);

        enableSoftInputAdjust(findViewById(R.id.act_post_voice_layout));

        density = ImageUtils.getScreenDensity(this);
        screenWidth = ImageUtils.getScreenWidth(this);
        ClickHandler clickHandler = new ClickHandler();
        float screenHeight = ImageUtils.getScreenHeight(this);
        // Leaves 125 dp of screen height for the other rows. For example, at 2340 px and density
        // 3, targetHeight is 1965. At a width of 1080, the cover is 604 px wide and (int)(604 ×
        // 1.3) = 785 px tall, well under the cap.
        int targetHeight = (int) (screenHeight - (40 + 55) * density - density * 30);
        int coverWidth = (int) (screenWidth * 0.56);
        int coverHeight = (int) (coverWidth * 1.3);
        if (coverHeight > targetHeight) {
            coverHeight = targetHeight;
        }
        CardView coverCard = findViewById(R.id.post_voice_content_cover_card);
        ViewGroup.LayoutParams params = coverCard.getLayoutParams();
        params.width = coverWidth;
        params.height = coverHeight;

        coverCard.setLayoutParams(params);

        contentEdit = findViewById(R.id.post_voice_content_edit_text);
        // Limits the text to 20 characters as it is typed.
        contentEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        addCoverView = findViewById(R.id.post_voice_content_cover_add);
        coverView = findViewById(R.id.post_voice_content_cover);
        LinearLayout coverContainer = findViewById(R.id.post_voice_content_cover_container);
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                contentText = editable.toString();
            }
        });

        toolBar = findViewById(R.id.act_post_voice_tools);

        // 初始化工具栏的面板和图标
        RelativeLayout panelRoot = toolBar.findViewById(R.id.post_voice_tool_root);
        FrameLayout panelContainer = toolBar.findViewById(R.id.post_voice_tool_panel);
        // The controller owns the tool-bar panels: the setting space is registered as 0 and the
        // recorder as 3, and onResult later looks the recorder's number up through panelToId.
        toolBar.softKeyboardController = new InputPanelManager(this, toolBar, panelRoot, panelContainer,
                contentEdit, true, 2);
        ImageView settingIcon = toolBar.findViewById(R.id.cv_post_voice_tb_setting_icon_iv);
        toolBar.settingToolSpace = toolBar.findViewById(R.id.post_voice_tool_setting_space);
        toolBar.softKeyboardController.addPanel(toolBar.settingToolSpace, 0, null);
        ImageView atIcon = toolBar.findViewById(R.id.post_voice_tool_at);
        toolBar.playStateView = toolBar.findViewById(R.id.cv_post_voice_tb_collapse_icon_iv);
        toolBar.softKeyboardController.addListener(new VoiceToolBarConsumer(toolBar, 0));
        ImageView voiceIcon = toolBar.findViewById(R.id.post_voice_tool_voice);
        toolBar.voiceRecorder = toolBar.findViewById(R.id.post_voice_tool_voice_recorder);
        toolBar.softKeyboardController.addPanel(toolBar.voiceRecorder, 3, new VoiceToolBarConsumer(toolBar, 1));
        PostVoiceToolBar.ClickListener iconClickListener = toolBar.new ClickListener();
        settingIcon.setOnClickListener(iconClickListener);
        atIcon.setOnClickListener(iconClickListener);
        voiceIcon.setOnClickListener(iconClickListener);
        toolBar.playStateView.setOnClickListener(iconClickListener);
        ImageView imgIcon = toolBar.findViewById(R.id.post_voice_tool_image);
        ImageView locationIcon = toolBar.findViewById(R.id.post_voice_tool_location);
        ImageView topicIcon = toolBar.findViewById(R.id.post_voice_tool_topic);
        imgIcon.setOnClickListener(iconClickListener);
        locationIcon.setOnClickListener(iconClickListener);
        topicIcon.setOnClickListener(iconClickListener);

        InputPanelManager softKeyboardController = toolBar.getSoftKeyboardController();
        // Focus changes reported by the panel controller are forwarded to this screen through
        // FocusChangeDispatcher code 3.
        softKeyboardController.focusListeners.add(new FocusChangeDispatcher(3, this));
        toolBar.setOnImgIconClick(new PostVoiceActionRunnable(this, 2));
        topicScroll = findViewById(R.id.post_voice_content_topic_scroll_view);
        topicContainer = findViewById(R.id.post_voice_content_topic_layout);
        atTargetView = findViewById(R.id.post_voice_content_at_target);

        toolBar.setOnTopicIconClick(new PostVoiceActionRunnable(this, 3));
        voiceContainer = findViewById(R.id.post_voice_content_voice_layout);
        voicePlayIcon = findViewById(R.id.post_voice_content_voice_play);
        voiceProgress = findViewById(R.id.post_voice_content_voice_progress);
        avatarView = findViewById(R.id.post_voice_content_avatar);
        voiceContainer.setOnClickListener(clickHandler);

        toolBar.setOnVoiceIconClick(new ItemMenuAction(this, softKeyboardController, 0));

        SettingToolSpace settingToolSpace = toolBar.getSettingToolSpace();
        // The setting space gets a pair of actions (codes 4 and 5) plus callbacks for adding a
        // draft, the private switch and opening the draft list.
        settingToolSpace.toolListener = new RunnablePair(
                new PostVoiceActionRunnable(this, 4),
                new PostVoiceActionRunnable(this, 5));
        settingToolSpace.setOnAddDraft(new PostVoiceActionRunnable(this, 6));
        settingToolSpace.setOnPrivateSwitch(new PostVoiceConsumer(this, 0));
        settingToolSpace.setOnOpenDraftList(new PostVoiceActionRunnable(this, 7));

        locationContainer = findViewById(R.id.post_voice_content_location_container);
        locationText = findViewById(R.id.post_voice_content_location);
        GradientDrawable locationBackground = new GradientDrawable();
        float displayDensity = getResources().getDisplayMetrics().density;
        // Gives the location row a light grey background with corners of 10 dp.
        locationBackground.setColor(Color.parseColor("#f6f7f8"));
        locationBackground.setCornerRadius(displayDensity * 10.0f);
        locationContainer.setBackground(locationBackground);
        locationContainer.setOnClickListener(clickHandler);

        toolBar.setOnLocationIconClick(new PostVoiceActionRunnable(this, 8));
        toolBar.setOnAtIconClick(new PostVoiceActionRunnable(this, 1));

        sendButton = findViewById(R.id.post_voice_content_publish);
        sendButton.setOnClickListener(clickHandler);
        RelativeLayout backButton = findViewById(R.id.post_voice_content_content_layout);
        backButton.setOnClickListener(clickHandler);

        // Restores a draft from the keys txt, pvt, cover, voice, atMap, poi, location and topics.
        // "voice" is read unconditionally, so a restored draft always has a non-null voiceFile and
        // an enabled send button.
        if (draftJson != null) {
            draftId = draftJson.optLong("id");

            contentText = draftJson.optString("txt");
            privateFlag = draftJson.optBoolean("pvt");
            settingToolSpace.setPvt(privateFlag);

            if (!AppUtils.isEmpty(contentText)) {
                contentEdit.setText(contentText);
            }
            String cover = draftJson.optString("cover");
            if (!AppUtils.isEmpty(cover)) {
                coverFile = new File(cover);
            }

            voiceFile = new File(draftJson.optString("voice"));

            JSONObject atMapData = draftJson.optJSONObject("atMap");
            if (atMapData != null) {
                // atMap maps a nickname to a uid; only its first key is used.
                String atTargetName = atMapData.keys().next();
                atTarget = new Pair<>(atMapData.optLong(atTargetName), atTargetName);
                showAtTarget();
            }

            JSONObject poiJson = draftJson.optJSONObject("poi");
            if (poiJson != null) {
                // The location is read only when a poi exists, because the row shows the poi's
                // name.
                location = LocationInfo.getFromJsonObject(draftJson.optJSONObject("location"));
                poi = PoiInfo.getFromJsonObject(poiJson);
                locationContainer.setVisibility(View.VISIBLE);
                locationText.setText(poi.getName());
            }

            JSONArray topicTags = draftJson.optJSONArray("topics");
            if (topicTags != null) {
                String[] topicArray = new String[topicTags.length()];
                for (int i = 0; i < topicArray.length; ++i) {
                    topicArray[i] = topicTags.optString(i);
                }
                addTopics(topicArray);
            }
        }

        // Without a cover file, the user's avatar value is loaded in its place.
        if (coverFile == null) {
            loadCover(DYApplication.userInfo.getAvatar());
        } else {
            loadCover(coverFile);
        }

        // A topic passed in the intent is appended after any topics restored from the draft.
        String topicFromIntent = getIntent().getStringExtra("topic");
        if (!AppUtils.isEmpty(topicFromIntent)) {
            addTopics(new String[]{topicFromIntent});
        }
        // The send button looks enabled only when a recording exists.
        updateSendButton(voiceFile != null);

        // Registered last, after every view the receiver touches has been found; the filter lists
        // four actions.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("club.bradelix.dianjian.broadcast_local_select_images_" + broadcastId);
        intentFilter.addAction("club.bradelix.dianjian.broadcast_local_location_result");
        intentFilter.addAction("club.bradelix.dianjian.broadcast_local_update_post_draft");
        intentFilter.addAction("club.bradelix.dianjian.broadcast_local_select_at_target_" + instanceId);

        draftReceiver = new DraftReceiver();
        localBroadcastManager.registerReceiver(draftReceiver, intentFilter);
    }

    public final void showAtTarget() {
        // Requires atTarget to be non-null; both callers set it just before calling.
        atTargetView.setText("@" + atTarget.second);
        atTargetView.setVisibility(View.VISIBLE);
    }


    /**
     * Each item is appended to topics and gets its own chip, whose click goes to
     * ViewRemoveClickListener with the view and text. Duplicates are not filtered, so the same
     * topic twice gives two chips and two list entries. The scroll row becomes visible even for an
     * empty array.
     */
    public final void addTopics(String[] items) {
        for (String itemText : items) {
            topics.add(itemText);
            View updateView = LayoutInflater.from(this).inflate(R.layout.view_topic_update,
                    topicContainer, false);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) updateView.getLayoutParams();
            layoutParams.topMargin = 0;
            updateView.setLayoutParams(layoutParams);
            GradientDrawable background = new GradientDrawable();
            float displayDensity = getResources().getDisplayMetrics().density;
            background.setColor(Color.parseColor("#F6F7F8"));
            background.setCornerRadius(12.0f * displayDensity);
            updateView.setBackground(background);
            TextView topicTextView = updateView.findViewById(R.id.post_voice_content_topic_update_text);
            topicTextView.setText("#" + itemText);
            topicContainer.addView(updateView);
            updateView.setOnClickListener(new ViewRemoveClickListener(this, updateView, itemText, 2));
        }
        if (topicScroll.getVisibility() != View.VISIBLE) {
            topicScroll.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only changes the look (white on black when enabled, translucent grey when not, corners of 11
     * dp); ClickHandler checks voiceFile on its own.
     */
    public final void updateSendButton(boolean enable) {
        if (enable) {
            sendButton.setTextColor(Color.WHITE);
            GradientDrawable background = new GradientDrawable();
            float displayDensity = getResources().getDisplayMetrics().density;
            background.setColor(Color.BLACK);
            background.setCornerRadius(11.0f * displayDensity);
            sendButton.setBackground(background);
        } else {
            sendButton.setTextColor(Color.argb(100, 150, 150, 150));
            GradientDrawable background = new GradientDrawable();
            float displayDensity = getResources().getDisplayMetrics().density;
            background.setColor(Color.argb(100, 230, 230, 230));
            background.setCornerRadius(11.0f * displayDensity);
            sendButton.setBackground(background);
        }
    }

    @Override
    public final void onResult(int requestCode, boolean granted) {
        if (requestCode == 1) {
            if (!granted) {
                return;
            }
            // The crop window keeps the 1.3 ratio of the cover card; for example, a width of 1080
            // sends "1080,1404". broadcastId routes the chosen image back to this instance.
            startActivity(new Intent(PostVoiceActivity.this, PhotoWallActivity.class)
                    .putExtra("action", 3)
                    .putExtra("broadcastId", broadcastId)
                    .putExtra("cropWindowSize", screenWidth + "," + (int) (screenWidth * 1.3)));
        } else if (requestCode == 3) {
            if (!granted) {
                return;
            }
            InputPanelManager manager = toolBar.getSoftKeyboardController();

            VoiceRecorder voiceRecorder = toolBar.getVoiceRecorder();
            // Opens the recorder panel by its registered number, then records into a temporary
            // .aac file in tmpDir named by a fresh id; ResultCallback receives that file together
            // with the manager and recorder.
            manager.switchPanel((Integer) manager.panelToId.get(voiceRecorder));
            File tmpVoiceFile = new File(DYApplication.tmpDir, IdGenerator.nextId() + ".aac");
            voiceRecorder.setup(3, 600, tmpVoiceFile, new BackgroundTask(6),
                    new ResultCallback(this, tmpVoiceFile, manager, voiceRecorder, 1));
        } else if (requestCode == 7) {
            if (granted) {
                // locating is set before the lookup starts, so DraftReceiver accepts the coming
                // broadcast.
                locating = true;
                LocationHelper.startLocation();
            } else {
                locating = false;
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 13) {
            // 选择地点
            if (resultCode != RESULT_OK) {
                return;
            }
            // The poi picked in SelectLocationActivity replaces any earlier one, and the location
            // row is shown with its name.
            poi = (PoiInfo) data.getSerializableExtra("poi");
            if (locationContainer.getVisibility() != View.VISIBLE) {
                locationContainer.setVisibility(View.VISIBLE);
            }
            locationText.setText(poi.getName());
        } else if (requestCode == 7) {
            // 选择话题
            if (resultCode != RESULT_OK) {
                return;
            }
            // Topics come back as one '#'-joined string, for example "a#b" becomes ["a", "b"].
            // They replace the current list and chips instead of being added to them.
            String returnedTopics = data.getStringExtra("topics");
            String[] topicItems = returnedTopics.split("#");

            topics.clear();
            topicContainer.removeAllViews();

            addTopics(topicItems);
            toolBar.getSoftKeyboardController().switchPanel(defaultIndex);
        } else if (requestCode == 17) {
            // After returning from request 17, location is requested again only if
            // NavigationHelper reports at least one provider and no lookup is running.
            if (NavigationHelper.getLocationProviders() <= 0 || locating) {
                return;
            }
            PermissionHelper.requestPermissions2(this, 7,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    @Override
    public final void onBackPressed() {
        // Unlike the back layout in ClickHandler, text alone is enough here to show the save-draft
        // prompt.
        if (AppUtils.isBlank(contentText) && voiceFile == null) {
            super.onBackPressed();
        } else {
            PostVoiceActionRunnable backTask = new PostVoiceActionRunnable(this, 0);
            // backTask is passed both directly and wrapped in ActionRunnable with code 29.
            showConfirm("保存草稿？", new app.tasks.ActionRunnable(this, backTask, 29), backTask);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Undoes the registration made at the end of onCreate, then releases the panel controller,
        // the recorder and any player that was created.
        localBroadcastManager.unregisterReceiver(draftReceiver);
        toolBar.softKeyboardController.release();
        VoiceRecorder voiceRecorder = toolBar.voiceRecorder;
        if (voiceRecorder != null) {
            voiceRecorder.reset(true);
        }
        if (voicePlayer != null) {
            voicePlayer.release();
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Gaining focus needs nothing; losing it collapses panels to 0 and pauses playback.
        if (hasFocus) {
            return;
        }
        toolBar.getSoftKeyboardController().switchPanel(0);

        // progressAnimator is created together with voicePlayer, so whenever the player exists the
        // animator can be paused with it and the ring stays in step.
        if (voicePlayer != null && voicePlayer.isPlaying()) {
            voicePlayer.pause();
            progressAnimator.pause();
        }
    }

    // 供外部回调直接执行父类的返回处理
    public static void callSuperBackPressed(PostVoiceActivity activity) {
        activity.superOnBackPressed();
    }

    /**
     * Lets the static helper reach the base back handling while skipping this class's save-draft
     * prompt.
     */
    private void superOnBackPressed() {
        super.onBackPressed();
    }
}
