/*
 * Runs the screen for composing a post card: a text box sized as a card, with an optional image,
 * text color and alignment, location, topics, one mentioned user and a private switch, which can
 * be restored from a saved draft. onCreate sizes the card from the screen, wires the tool bar
 * panels and callbacks, registers a local broadcast receiver and, if a draft is present, copies
 * its fields into both the views and the activity's fields. Picker screens report back through
 * local broadcasts, using per-instance ids in the action names, or through onActivityResult with
 * request codes 7, 13 and 17. The text box mirrors its contents into contentText, which the send,
 * back and save-draft checks read. submitAsync runs the send on a background thread, guarded by
 * the volatile submitting flag.
 */
package club.bradelix.dianjian.activity;

import app.account.AccountManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.callbacks.PostResultConsumer;
import app.callbacks.PostCardCallback;
import app.callbacks.PostCardImageCallback;
import app.callbacks.PostCardTask;
import app.callbacks.ActionConsumer;
import app.callbacks.ViewRemoveClickListener;
import app.util.IdGenerator;
import app.api.LocationHelper;
import app.api.NavigationHelper;
import app.model.Callback;
import app.model.LocationInfo;
import app.model.PoiInfo;
import app.provider.PermissionCallback;
import app.tasks.ActionRunnable;
import app.ui.InputPanelManager;
import app.ui.ToolBarIconSetter;
import app.ui.RunnablePair;
import app.net.AppUtils;
import app.net.ImageUtils;
import app.net.PermissionHelper;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.base.DYApplication;
import club.bradelix.dianjian.customview.ColorPickerToolSpace;
import club.bradelix.dianjian.customview.PostCardToolBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class PostCardActivity extends BaseActivity implements PermissionCallback {
    public static final int ZERO_VALUE = 0;

    /**
     * Appended to the image-selection action name and passed to PhotoWallActivity as broadcastId,
     * so only a broadcast carrying this instance's id matches the receiver's filter.
     */
    public final int requestId = IdGenerator.counter.addAndGet(1);
    public boolean publishing = false;

    public EditText contentEdit;
    public PostCardToolBar toolBar;
    public TextView sendButton;
    public ImageView imageContainer;
    public ImageView imagePreview;

    public int screenHeight;
    public int cardWidth;
    public int cardHeight;
    public int imageHeight;
    public int textMinHeightWithImage;
    public int textMinHeightNoImage;

    public float density;

    /**
     * Horizontal alignment mode from 1 to 5, mapped to EditText gravity in two places in onCreate;
     * any other value leaves the gravity unchanged.
     */
    public int gravity = 1;
    public int textColor = Color.BLACK;
    /**
     * Flipped by each showSelectedImage call that finds an image. When that call starts with it
     * true, the image panel is shown, and the flag ends up false.
     */
    public boolean fullImageMode = false;
    public File imageFile;
    public LocationInfo location;
    /**
     * True from a location permission grant until the next location-result broadcast; while true,
     * further location requests are skipped and only then is a result accepted.
     */
    public boolean waitingLocation = false;
    public PoiInfo poi;

    /**
     * Id of the restored draft, or -1 for a new card; compared with the id in draft-update
     * broadcasts.
     */
    public long draftId = -1L;

    public final ArrayList<String> topicList = new ArrayList<>(3);
    public HorizontalScrollView topicScroll;
    public LinearLayout topicContainer;

    /**
     * Kept equal to the editor text by afterTextChanged and filled from the draft on restore;
     * blank means send does nothing and back leaves without the save prompt.
     */
    public String contentText = "";

    public Pair<Long, String> atTarget;
    /**
     * Appended to the at-target action name, so the receiver matches only a selection meant for
     * this instance.
     */
    public final long atRequestId = IdGenerator.nextId();
    public TextView atText;
    public ScrollView scrollView;
    public LocalBroadcastManager localBroadcastManager;
    public ActionReceiver receiver;

    public boolean privateFlag = false;

    public LinearLayout poiContainer;
    public TextView poiNameText;
    public FrameLayout poiClearButton;

    /**
     * Draft read from AccountManager at the start of onCreate; when non-null, its fields are
     * restored into the views.
     */
    public JSONObject draftJson;

    public final class ClickHandler implements View.OnClickListener {
        public final PostCardActivity activity = PostCardActivity.this;

        @Override
        public final void onClick(View v) {
            switch (v.getId()) {
                case R.id.send:
                    if (AppUtils.isBlank(contentText)) {
                        return;
                    }
                    // Ignores taps while the text is blank; otherwise hands an ActionConsumer to
                    // submitAsync, which ignores the call if a send is already running.
                    submitAsync(new ActionConsumer(6, this));
                    break;
                case R.id.back:
                    // With text present, hides the keyboard and asks whether to save a draft:
                    // confirming runs the draft task wrapped in an ActionRunnable, declining
                    // leaves with the transition and no save.
                    if (!AppUtils.isBlank(contentText)) {
                        Runnable cancelTask = () -> finishAfterTransition();
                        ImageUtils.toggleKeyboard(contentEdit, false);
                        showConfirm("保存草稿？",
                                new ActionRunnable(this, new PostCardTask(activity, 0), 23),
                                cancelTask);
                    } else {
                        finishAfterTransition();
                    }
                    break;
                case R.id.poiLayout:
                    // A location request is already in flight, so a second permission request
                    // would start location a second time.
                    if (waitingLocation) {
                        return;
                    }
                    PermissionHelper.requestPermissions2(PostCardActivity.this, 7, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
                    break;
                case R.id.poiClearButton:
                    // Clearing drops both the coordinates and the chosen place, so nothing of the
                    // old place remains on the card.
                    poiClearButton.setVisibility(View.GONE);
                    poiContainer.setVisibility(View.GONE);
                    location = null;
                    poi = null;
                    break;
            }
        }
    }

    //noinspection all
    public final class ActionReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The image extra "name" is a file path. The first image sets fullImageMode to true
            // before showSelectedImage, which shows the image panel and clears the flag; later
            // images only reload the preview.
            if ("club.bradelix.dianjian.broadcast_local_select_images_".concat(String.valueOf(requestId)).equals(action)) {
                // 选择图片后启用垂直对齐按钮
                if ("disable".equals(toolBar.verticalAlignIcon.getTag())) {
                    if (toolBar.verticalAlignMode == 1) {
                        toolBar.verticalAlignIcon.setImageDrawable(toolBar.getResources().getDrawable(2131165418));
                    } else {
                        toolBar.verticalAlignIcon.setImageDrawable(toolBar.getResources().getDrawable(2131165411));
                    }
                }
                boolean firstImage = imageFile == null;
                imageFile = new File(intent.getStringExtra("name"));
                if (firstImage) {
                    fullImageMode = true;
                    showSelectedImage();
                } else {
                    Glide.with(PostCardActivity.this).asBitmap().load(imageFile).into(new PostCardImageCallback(PostCardActivity.this));
                }
            } else if ("club.bradelix.dianjian.broadcast_local_location_result".equals(action)) {
                // Results that arrive when no request is pending are dropped. A null location
                // clears the flag without opening the place picker; otherwise the picker's answer
                // returns in onActivityResult under code 13.
                if (!waitingLocation) {
                    return;
                }
                waitingLocation = false;
                location = (LocationInfo) intent.getSerializableExtra("location");
                if (location == null) {
                    return;
                }
                Intent selectIntent = new Intent(PostCardActivity.this, SelectLocationActivity.class);
                selectIntent.putExtra("location", location);
                startActivityForResult(selectIntent, 13);
            } else if ("club.bradelix.dianjian.broadcast_local_update_post_draft".equals(action)) {
                long id = intent.getLongExtra("id", 0L);
                boolean remove = intent.getBooleanExtra("remove", false);
                // Only a removal of the draft being edited closes this screen; for a new card
                // draftId is -1, so a broadcast needs that id to match.
                if (remove && Objects.equals(id, draftId)) {
                    finish();
                }
            } else if ("club.bradelix.dianjian.broadcast_local_select_at_target_".concat(String.valueOf(atRequestId)).equals(action)) {
                String nickname = intent.getStringExtra("nickname");
                long uid = intent.getLongExtra("uid", 0L);
                // Stored as (uid, nickname), the same order the draft restore uses for atMap, so
                // showAtTarget can read the name from second.
                atTarget = new Pair<>(uid, nickname);
                showAtTarget();
                toolBar.getSoftKeyboardController().switchPanel(0);
            }
        }
    }

    @Override
    public final Class provideActivityClass() {
        return null;
    }

    @Override
    public final boolean isKeyboardShown() {
        return publishing;
    }

    // 通知草稿列表更新此草稿
    public final void broadcastDraftUpdate(boolean remove) {
        // Sends draftId on the same draft-update action that ActionReceiver also listens for.
        LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(DYApplication.appContext);
        Intent intent = new Intent("club.bradelix.dianjian.broadcast_local_update_post_draft");
        intent.putExtra("id", draftId);
        intent.putExtra("remove", false);
        localBroadcaster.sendBroadcast(intent);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Done before super.onCreate, so useSwipeBack already holds its final value when the base
        // class's onCreate runs.
        draftJson = (JSONObject) AccountManager.get(AccountManager.DRAFT_KEY);
        if (draftJson != null) {
            useSwipeBack = false;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_new_post_card);
        enableSoftInputAdjust(findViewById(R.id.post_card_parent_layout));

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        // Two of the four actions end in this instance's ids; the receiver stays registered until
        // onDestroy.
        filter.addAction("club.bradelix.dianjian.broadcast_local_select_images_".concat(String.valueOf(requestId)));
        filter.addAction("club.bradelix.dianjian.broadcast_local_location_result");
        filter.addAction("club.bradelix.dianjian.broadcast_local_update_post_draft");
        filter.addAction("club.bradelix.dianjian.broadcast_local_select_at_target_".concat(String.valueOf(atRequestId)));
        receiver = new ActionReceiver();
        localBroadcastManager.registerReceiver(receiver, filter);

        density = ImageUtils.getScreenDensity(this);

        // screenHeight is filled from the screen width and used as it stands below: for the card
        // width and for the crop size sent to the photo wall.
        screenHeight = ImageUtils.getScreenWidth(PostCardActivity.this);
        ClickHandler clickHandler = new ClickHandler();

        // Screen height less 125dp of space reserved around the card; the card height is capped at
        // this value.
        int availableHeight = (int) (ImageUtils.getScreenHeight(PostCardActivity.this) - 95 * density - 30 * density);

        // Width is 0.67 of the screen width, and height is width / 0.618. Example: 1080 gives
        // width 723 and height 1169. If that height exceeds the available height, height is set to
        // it and width is recomputed as height * 0.618.
        cardWidth = (int) (screenHeight * 0.67);
        cardHeight = (int) (cardWidth / 0.618);

        if (cardHeight > availableHeight) {
            cardHeight = availableHeight;
            cardWidth = (int) (cardHeight * 0.618f);
        }
        // The image panel takes 0.382 of the card height; for 1169 that is 446.
        imageHeight = (int) (cardHeight * 0.38200003f);

        CardView cardView = findViewById(R.id.cardView);
        ViewGroup.LayoutParams layoutParams = cardView.getLayoutParams();
        layoutParams.width = cardWidth;
        layoutParams.height = cardHeight;
        cardView.setLayoutParams(layoutParams);

        imageContainer = findViewById(R.id.imagePanel);
        layoutParams = imageContainer.getLayoutParams();
        layoutParams.height = imageHeight;
        imageContainer.setLayoutParams(layoutParams);

        imagePreview = findViewById(R.id.imagePreview);

        scrollView = findViewById(R.id.parentScroll);

        poiContainer = findViewById(R.id.poiLayout);
        poiNameText = findViewById(R.id.poi);
        poiClearButton = findViewById(R.id.poiClearButton);

        LinearLayout poiLayout = findViewById(R.id.poiLayout);
        GradientDrawable gradientDrawable = new GradientDrawable();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float density = displayMetrics.density;
        gradientDrawable.setColor(Color.parseColor("#f6f7f8"));
        gradientDrawable.setCornerRadius(10 * density);
        poiLayout.setBackground(gradientDrawable);

        poiLayout.setOnClickListener(clickHandler);
        poiClearButton.setOnClickListener(clickHandler);

        topicScroll = findViewById(R.id.topicScroll);
        topicContainer = findViewById(R.id.topicContainer);

        atText = findViewById(R.id.atTextBut);

        contentEdit = findViewById(R.id.content);
        InputFilter[] filters = {new InputFilter.LengthFilter(1_000)};
        contentEdit.setFilters(filters);
        // 编辑框最小高度：卡片高度减去 50dp，有图时再减去图片高度
        textMinHeightWithImage = cardHeight - imageHeight - (int) (50 * this.density);
        textMinHeightNoImage = cardHeight - (int) (50 * this.density);

        Typeface typeface = Typeface.createFromAsset(getAssets(), "FZKTJW.TTF");
        contentEdit.setTypeface(typeface);

        contentEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The LengthFilter stops input at 1000 characters, so reaching exactly 1000 shows
                // the limit message and hides the keyboard.
                if (editable.length() == 1_000) {
                    showMessage("轻言字数限制: 1000");
                    ImageUtils.toggleKeyboard(contentEdit, false);
                }
                // The send button style follows the text length on every edit, and contentText is
                // copied here for the click handlers and the draft save.
                updateSendButtonStyle(editable.length() > 0);
                contentText = editable.toString();
            }
        });

        toolBar = findViewById(R.id.postToolBar);
        EditText editText = contentEdit;
        RelativeLayout toolSpaceLayout = toolBar.findViewById(R.id.toolSpaceLayout);
        FrameLayout toolSpaceContainer = toolBar.findViewById(R.id.toolSpaceContainer);
        ImageView emojiIcon = toolBar.findViewById(R.id.emojiIcon);
        toolBar.emojiToolSpace = toolBar.findViewById(R.id.emojiToolSpace);
        // The manager is created before any addPanel call and stored on the tool bar, where later
        // code reads it through getSoftKeyboardController.
        toolBar.softKeyboardController = new InputPanelManager(this, toolBar, toolSpaceLayout, toolSpaceContainer, editText, true, 2);
        toolBar.softKeyboardController.addPanel(toolBar.emojiToolSpace, 1, new ToolBarIconSetter(toolBar, emojiIcon, 0));
        ImageView colorIcon = toolBar.findViewById(R.id.colorIcon);
        toolBar.colorRcyToolSpace = toolBar.findViewById(R.id.colorToolSpace);
        toolBar.colorRcyToolSpace.setInitialSelectedColorIndex(Color.BLACK);
        toolBar.softKeyboardController.addPanel(toolBar.colorRcyToolSpace, 2, new ToolBarIconSetter(toolBar, colorIcon, 1));
        ImageView settingIcon = toolBar.findViewById(R.id.settingIcon);
        toolBar.settingToolSpace = toolBar.findViewById(R.id.settingToolSpace);
        toolBar.softKeyboardController.addPanel(toolBar.settingToolSpace, 0, null);
        ImageView atIcon = toolBar.findViewById(R.id.atIcon);
        PostCardToolBar.PostCardToolBarClickListener iconClickListener = toolBar.new PostCardToolBarClickListener();
        emojiIcon.setOnClickListener(iconClickListener);
        colorIcon.setOnClickListener(iconClickListener);
        settingIcon.setOnClickListener(iconClickListener);
        atIcon.setOnClickListener(iconClickListener);
        // The view with id actionIcon is stored in the tool bar's emojiIcon field, replacing
        // nothing wired above, and gets the same click listener.
        toolBar.emojiIcon = toolBar.findViewById(R.id.actionIcon);
        toolBar.emojiIcon.setOnClickListener(iconClickListener);
        toolBar.softKeyboardController.addListener(new ActionConsumer(21, toolBar));
        ImageView imgIcon = toolBar.findViewById(R.id.cv_post_card_tb_img_icon_iv);
        ImageView locationIcon = toolBar.findViewById(R.id.locationIcon);
        ImageView topicIcon = toolBar.findViewById(R.id.topicIcon);
        imgIcon.setOnClickListener(iconClickListener);
        locationIcon.setOnClickListener(iconClickListener);
        topicIcon.setOnClickListener(iconClickListener);
        toolBar.textAlignIcon = toolBar.findViewById(R.id.horizontalAlignIcon);
        toolBar.textAlignIcon.setOnClickListener(iconClickListener);
        toolBar.verticalAlignIcon = toolBar.findViewById(R.id.verticalAlignIcon);
        // Marks vertical alignment as unavailable until an image is chosen; the image broadcast
        // checks this tag.
        toolBar.verticalAlignIcon.setTag("disable");
        toolBar.verticalAlignIcon.setOnClickListener(iconClickListener);

        // 平分工具栏图标之间的间距
        int screenWidth = ImageUtils.getScreenWidth(this);
        float screenDensity = ImageUtils.getScreenDensity(this);
        LinearLayout iconGroup = toolBar.findViewById(R.id.iconGroup);
        int childCount = iconGroup.getChildCount();
        int iconsWidth = 0;
        for (int i = 0; i < childCount; i++) {
            iconsWidth += ((ImageView) iconGroup.getChildAt(i)).getLayoutParams().width;
        }
        int gapCount = childCount - 1;
        int gap = (int) (screenWidth - screenDensity * 55.0F - iconsWidth) / gapCount;
        // Only the first gapCount children get a margin, so the last icon stays flush at the end.
        for (int i = 0; i < gapCount; i++) {
            View child = iconGroup.getChildAt(i);
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
            marginParams.rightMargin = gap;
            child.setLayoutParams(marginParams);
        }

        InputPanelManager softKeyboardController = toolBar.getSoftKeyboardController();
        int panelOffset = (int) (this.density * 40.0F);
        softKeyboardController.addListener(new PostResultConsumer(panelOffset, 1, this, softKeyboardController));

        // Stores the chosen mode in gravity, which is kept for the draft, and applies it to the
        // editor; 4 and 5 also pin the text to the bottom.
        toolBar.setOnTxtHorizontalAlignChanged(mode -> {
            gravity = mode;
            switch (gravity) {
                case 1:
                    contentEdit.setGravity(Gravity.LEFT);
                    break;
                case 2:
                    contentEdit.setGravity(Gravity.CENTER);
                    break;
                case 3:
                    contentEdit.setGravity(Gravity.RIGHT);
                    break;
                case 4:
                    contentEdit.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
                    break;
                case 5:
                    contentEdit.setGravity(Gravity.LEFT | Gravity.BOTTOM);
                    break;
            }
        });

        // Text and hint share the color, so an empty card previews in the chosen color.
        toolBar.getColorRcyToolSpace().setOnColorSelected(color -> {
            textColor = color;
            contentEdit.setTextColor(color);
            contentEdit.setHintTextColor(color);
        });

        toolBar.setOnImgIconClick(() -> {
            Intent intent = new Intent(PostCardActivity.this, PhotoWallActivity.class);
            intent.putExtra("action", 3);
            intent.putExtra("broadcastId", requestId);
            // Asks for a square crop as "W,W", e.g. "1080,1080" for a 1080px-wide screen; the
            // result returns on the image broadcast tagged with requestId.
            intent.putExtra("cropWindowSize", screenHeight + "," + screenHeight);
            startActivity(intent);
        });

        toolBar.setOnVerticalAlignIconClick(() -> showSelectedImage());

        toolBar.setOnLocationIconClick(() -> {
            // With no location provider enabled, opens the system location settings;
            // onActivityResult code 17 checks the providers again and then requests permission.
            if (NavigationHelper.getLocationProviders() < 1) {
                showMessage("请启用位置服务");
                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 17);
            } else {
                if (!waitingLocation) {
                    PermissionHelper.requestPermissions2(PostCardActivity.this, 7, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
                }
            }
        });

        toolBar.setOnTopicIconClick(new PostCardTask(this, 6));

        toolBar.getSettingToolSpace().toolListener = new RunnablePair(new PostCardTask(this, 7), new PostCardTask(this, 8));
        toolBar.getSettingToolSpace().setOnAddDraft(new PostCardTask(this, 9));
        // Hides the keyboard before opening the draft list task.
        toolBar.getSettingToolSpace().setOnOpenDraftList(() -> {
            ImageUtils.toggleKeyboard(contentEdit, false);
            new PostCardTask(PostCardActivity.this, 11).run();
        });
        toolBar.getSettingToolSpace().setOnPrivateSwitch(pvt -> privateFlag = pvt);

        toolBar.setOnAtIconClick(new PostCardTask(this, 2));

        sendButton = findViewById(R.id.send);
        sendButton.setOnClickListener(clickHandler);

        RelativeLayout backView = findViewById(R.id.back);
        backView.setOnClickListener(clickHandler);

        if (draftJson != null) {
            // Restores text, private switch, color (default black) and alignment (default 1). A
            // stored "poi" object is required before "location" is read.
            draftId = draftJson.optLong("id");
            contentText = draftJson.optString("txt");
            privateFlag = draftJson.optBoolean("pvt");
            toolBar.getSettingToolSpace().setPvt(privateFlag);
            textColor = draftJson.optInt("color", Color.BLACK);
            gravity = draftJson.optInt("gravity", 1);

            fullImageMode = draftJson.optBoolean("full", false);

            JSONObject poiObject = draftJson.optJSONObject("poi");
            if (poiObject != null) {
                location = LocationInfo.getFromJsonObject(draftJson.optJSONObject("location"));
                poi = PoiInfo.getFromJsonObject(poiObject);
                poiNameText.setText(poi.getName());
                poiContainer.setVisibility(View.VISIBLE);
                poiClearButton.setVisibility(View.VISIBLE);
            }

            String imgName = draftJson.optString("image");
            if (!AppUtils.isEmpty(imgName)) {
                imageFile = new File(imgName);
                // Inverted here because showSelectedImage flips it back. Saved full=false shows
                // the panel and ends false (mode 2). Saved full=true hides it and ends true (mode
                // 1). The min height is then set explicitly for the final mode.
                fullImageMode = !fullImageMode;
                showSelectedImage();
                toolBar.setVerticalAlignMode(fullImageMode ? 1 : 2);
                if (fullImageMode) {
                    contentEdit.setMinHeight(textMinHeightNoImage);
                } else {
                    contentEdit.setMinHeight(textMinHeightWithImage);
                }
            } else {
                imageContainer.setVisibility(View.GONE);
                contentEdit.setMinHeight(textMinHeightNoImage);
            }

            contentEdit.setText(contentText);
            contentEdit.setTextColor(textColor);
            contentEdit.setHintTextColor(textColor);
            switch (gravity) {
                case 1:
                    contentEdit.setGravity(Gravity.LEFT);
                    break;
                case 2:
                    contentEdit.setGravity(Gravity.CENTER);
                    break;
                case 3:
                    contentEdit.setGravity(Gravity.RIGHT);
                    break;
                case 4:
                    contentEdit.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
                    break;
                case 5:
                    contentEdit.setGravity(Gravity.LEFT | Gravity.BOTTOM);
                    break;
            }
            toolBar.setTextAlignMode(gravity);

            // at目标
            JSONObject atMap = draftJson.optJSONObject("atMap");
            if (atMap != null) {
                String key = atMap.keys().next();
                Long uid = atMap.optLong(key);
                atTarget = new Pair<>(uid, key);
                showAtTarget();
            }

            JSONArray topics = draftJson.optJSONArray("topics");
            if (topics != null) {
                String[] t = new String[topics.length()];
                for (int i = 0; i < t.length; i++) {
                    t[i] = topics.optString(i);
                }
                showTopics(t);
            }
        } else {
            contentEdit.setMinHeight(textMinHeightNoImage);
        }
        // A topic passed in the launching intent is added after any draft topics.
        String topic = getIntent().getStringExtra("topic");
        if (!AppUtils.isEmpty(topic)) {
            showTopics(new String[]{topic});
        }
        // The button style is set once here, since restoring text may happen before or without a
        // text change.
        updateSendButtonStyle(contentText.length() > 0);
        contentEdit.post(() -> {
            contentEdit.setFocusable(true);
            contentEdit.setFocusableInTouchMode(true);
            contentEdit.requestFocus();
            // The focused editor is what the panels and the keyboard make room for.
            new PostCardTask(PostCardActivity.this, 3).run();
            ImageUtils.toggleKeyboard(contentEdit, true);
        });
    }

    /**
     * Shows "@" plus the nickname held in atTarget.second; atTarget must be set first.
     */
    public final void showAtTarget() {
        StringBuilder b = new StringBuilder("@");
        b.append(atTarget.second);
        atText.setText(b.toString());
        atText.setVisibility(View.VISIBLE);
    }

    /**
     * Appends each topic to topicList and adds a rounded chip to the row; there is no duplicate
     * check or cap, and the list's initial capacity of 3 is not a limit. Each chip's click
     * listener receives the chip and its topic.
     */
    public final void showTopics(String[] topics) {
        for (String topic : topics) {
            topicList.add(topic);
            View viewTopic = LayoutInflater.from(PostCardActivity.this).inflate(R.layout.item_topic4, topicContainer, false);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) viewTopic.getLayoutParams();
            layoutParams.topMargin = 0;
            viewTopic.setLayoutParams(layoutParams);
            GradientDrawable gradientDrawable = new GradientDrawable();
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            float density = displayMetrics.density;
            gradientDrawable.setColor(Color.parseColor("#F6F7F8"));
            gradientDrawable.setCornerRadius(12 * density);
            viewTopic.setBackground(gradientDrawable);
            TextView topicTextView = viewTopic.findViewById(R.id.topicTxt);
            topicTextView.setText("#" + topic);
            topicContainer.addView(viewTopic);
            viewTopic.setOnClickListener(new ViewRemoveClickListener(this, viewTopic, topic, 1));
        }
        if (topicScroll.getVisibility() != View.VISIBLE) {
            topicScroll.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The tag records the current style ("black" or "white"), so repeated calls with the same
     * state skip rebuilding the drawable.
     */
    public final void updateSendButtonStyle(boolean contentNonEmpty) {
        if (contentNonEmpty) {
            if (!"black".equals(sendButton.getTag())) {
                sendButton.setTextColor(Color.WHITE);
                GradientDrawable gradientDrawable = new GradientDrawable();
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                float density = displayMetrics.density;
                gradientDrawable.setColor(Color.BLACK);
                gradientDrawable.setCornerRadius(11 * density);
                sendButton.setBackground(gradientDrawable);
                sendButton.setTag("black");
            }
        } else {
            if (!"white".equals(sendButton.getTag())) {
                sendButton.setTextColor(Color.argb(100, 150, 150, 150));
                GradientDrawable gradientDrawable = new GradientDrawable();
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                float density = displayMetrics.density;
                gradientDrawable.setColor(Color.argb(100, 230, 230, 230));
                gradientDrawable.setCornerRadius(11 * density);
                sendButton.setBackground(gradientDrawable);
                sendButton.setTag("white");
            }
        }
    }

    public final boolean showSelectedImage() {
        // Without an image it shows a message, changes nothing and returns false; otherwise it
        // toggles the image panel and returns true.
        if (imageFile == null) {
            showMessage("请先选择图片");
            return false;
        }

        if (fullImageMode) {
            imageContainer.setVisibility(View.VISIBLE);
            imagePreview.setImageDrawable(null);
            contentEdit.setMinHeight(textMinHeightWithImage);
            // White text is forced to black while the image panel is shown. The color picker's
            // selection moves to black, and both the new and old rows are refreshed.
            if (textColor == Color.WHITE) {
                textColor = Color.BLACK;
                contentEdit.setTextColor(textColor);
                contentEdit.setHintTextColor(textColor);
                ColorPickerToolSpace colorRcyToolSpace = toolBar.getColorRcyToolSpace();
                int index = colorRcyToolSpace.colors.indexOf(textColor);
                if (index > -1) {
                    int previousIndex = colorRcyToolSpace.selectedIndex;
                    colorRcyToolSpace.selectedIndex = index;
                    colorRcyToolSpace.adapter.notifyItemChanged(index);
                    if (previousIndex > -1) {
                        colorRcyToolSpace.adapter.notifyItemChanged(previousIndex);
                    }
                }
            }
        } else {
            imageContainer.setVisibility(View.GONE);
            // With the panel hidden, the text box grows to fill the image's space, giving the same
            // height as textMinHeightNoImage.
            contentEdit.setMinHeight(imageHeight + textMinHeightWithImage);
        }

        fullImageMode = !fullImageMode;
        Glide.with(PostCardActivity.this).asBitmap().load(imageFile).into(new PostCardImageCallback(PostCardActivity.this));

        // If a panel is open, scrolling waits until the panel hides. In both branches the scroll
        // to the bottom is repeated in a posted call, after queued work such as layout has run.
        if (toolBar.getSoftKeyboardController().lastPanel != 0) {
            toolBar.getSoftKeyboardController().addHideListener(panelType -> {
                scrollView.fullScroll(View.FOCUS_DOWN);
                scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
            });
            toolBar.getSoftKeyboardController().switchPanel(0);
        } else {
            scrollView.post(() -> {
                scrollView.fullScroll(View.FOCUS_DOWN);
                scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
            });
        }
        return true;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate, so no broadcasts reach the destroyed activity.
        localBroadcastManager.unregisterReceiver(receiver);
        toolBar.softKeyboardController.release();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Switches the input panel to 0 when the screen is paused.
        toolBar.getSoftKeyboardController().switchPanel(0);
    }

    @Override
    public final void onResult(int permissionId, boolean granted) {
        // Code 7 is the location request: a grant marks a location as pending and starts it, and a
        // denial clears the pending flag. Code 1 with a grant opens the photo wall the same way
        // the image icon does; any other code is ignored.
        if (1 != permissionId) {
            if (7 == permissionId) {
                if (!granted) {
                    waitingLocation = false;
                    return;
                }
                waitingLocation = true;
                LocationHelper.startLocation();
            }
            return;
        }
        if (granted) {
            Intent intent = new Intent(PostCardActivity.this, PhotoWallActivity.class);
            intent.putExtra("action", 3);
            intent.putExtra("broadcastId", requestId);
            intent.putExtra("cropWindowSize", screenHeight + "," + screenHeight);
            startActivity(intent);
        }
    }

    /**
     * The flag is set on the calling thread before the thread starts, so a second call arriving
     * meanwhile returns at once. The callback is wrapped in an ActionRunnable on a new thread.
     */
    public final void submitAsync(Callback<JSONObject> callback) {
        if (submitting) {
            return;
        }
        submitting = true;
        ActionRunnable task = new ActionRunnable(this, callback, 22);
        (new Thread(task)).start();
    }

    public volatile boolean submitting = false;

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 13 is the place picker started by the location broadcast; a successful result shows
        // the place name and the clear button.
        if (requestCode == 13) {
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            poi = (PoiInfo) data.getSerializableExtra("poi");
            poiNameText.setText(poi.getName());
            poiContainer.setVisibility(View.VISIBLE);
            poiClearButton.setVisibility(View.VISIBLE);
            toolBar.getSoftKeyboardController().switchPanel(0);
        } else if (requestCode == 7) {
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            // Topics arrive as one string separated by "#", e.g. "a#b" gives two chips, and they
            // replace the existing list and chips rather than adding to them.
            String[] topics = data.getStringExtra("topics").split("#");
            topicList.clear();
            topicContainer.removeAllViews();
            showTopics(topics);
            toolBar.getSoftKeyboardController().switchPanel(0);
        } else if (requestCode == 17) {
            int locationProviders = NavigationHelper.getLocationProviders();
            if (locationProviders > 0 && !waitingLocation) {
                PermissionHelper.requestPermissions2(PostCardActivity.this, 7, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
            }
        }
    }

    @Override
    public final void onBackPressed() {
        // Same save-draft prompt as the back button, but declining calls the default back
        // behavior, and the ActionRunnable gets code 21 rather than 23.
        if (!AppUtils.isBlank(contentText)) {
            Runnable cancelTask = () -> super.onBackPressed();
            showConfirm("保存草稿？", new ActionRunnable(this, new PostCardTask(this, 0), 21), cancelTask);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Static bridge to super.onBackPressed(), for helpers that leave without the save-draft
     * prompt of onBackPressed().
     */
    public static void invokeSuperOnBackPressed(PostCardActivity activity) {
        activity.superOnBackPressed();
    }

    private void superOnBackPressed() {
        super.onBackPressed();
    }
}
