/*
 * Builds and manages the screen for composing a post made of text, up to nine images, topic chips,
 * an optional place and a private flag, and can restore all of these from a draft JSON object held
 * by AccountManager. onCreate wires the views, the toolbar's InputPanelManager and a local
 * broadcast receiver. Image picks, location fixes and draft removals arrive as local broadcasts,
 * while the chosen place and the chosen topics come back through onActivityResult. The shared
 * lists selectedImages and topicList back the photo adapter and the chip row. hasContent drives
 * the publish button's look, whether publishing is allowed and the save-draft prompt on back, and
 * publishing runs on a new thread behind the isSubmitting flag.
 */
package club.bradelix.dianjian.activity;

import app.model.Callback;
import app.model.LocationInfo;
import app.model.PoiInfo;
import app.api.LocationHelper;
import app.api.NavigationHelper;
import app.callbacks.ActionConsumer;
import app.callbacks.ClickHandler;
import app.callbacks.ItemLongClickListener;
import app.callbacks.MultiActionCallback;
import app.callbacks.PostActivityConsumer;
import app.callbacks.PostActivityTask;
import app.callbacks.PostImageSpacingDecoration;
import app.callbacks.PostKeyboardLayoutListener;
import app.callbacks.PostResultConsumer;
import app.callbacks.PostTextWatcher;
import app.callbacks.ViewRemoveClickListener;
import app.net.AppUtils;
import app.net.ImageUtils;
import app.net.PermissionHelper;
import app.tasks.ActionRunnable;
import app.ui.InputPanelManager;
import app.ui.RecyclerItemTouchCallback;
import app.ui.RunnablePair;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.provider.PermissionCallback;
import app.account.AccountManager;
import app.listener.BaseClickListener;
import app.util.IdGenerator;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputFilter;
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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.activity.PhotoWallActivity.FlattenedCroppedImage;
import club.bradelix.dianjian.base.DYApplication;
import club.bradelix.dianjian.customview.PostToolBar;
import club.bradelix.dianjian.customview.SettingToolSpace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements PermissionCallback so that permission outcomes reach onResult under the request codes
 * passed to PermissionHelper: 1 for images and 7 for location.
 */
public class PostActivity extends BaseActivity implements PermissionCallback {
    public static final int DEFAULT_FLAG = 0;
    /**
     * Drawn from the process-wide counter, so each instance gets a distinct value. It is appended
     * to the image-selection action and handed to PhotoWallActivity, so this screen only accepts
     * image lists sent for this instance.
     */
    public final int broadcastId = IdGenerator.counter.addAndGet(1);
    /**
     * Drawn from the same counter as broadcastId, so the two values never coincide within one
     * process.
     */
    public final long atTargetId = IdGenerator.counter.addAndGet(1);
    public boolean isReady = false;
    /**
     * Stays null unless a draft was restored in onCreate, in which case it holds the draft's "id",
     * or 0 when that field is missing.
     */
    public Long draftId; //当前草稿ID
    /**
     * Read by hasContent. A null or blank value counts as no text, so images alone can still
     * enable publishing.
     */
    public String content; //当前文本内容
    /**
     * Its order is the display order of the photo wall and is changed in place by drag moves. The
     * capacity of nine matches the nine-slot limit used in openPhotoWall.
     */
    public final ArrayList<FlattenedCroppedImage> selectedImages = new ArrayList<>(9);
    public PoiInfo selectedPoi;
    public LocationInfo selectedLocation;
    public HorizontalScrollView topicScroll;
    public LinearLayout topicContainer;
    /**
     * Set only after the location permission is granted, and cleared when a location broadcast
     * arrives or the permission is denied. While it is true, requestLocationPermission does
     * nothing, so repeated taps don't stack permission requests.
     */
    public boolean waitingForLocation = false;
    public float density;
    public ScrollView scrollView;
    public EditText contentEdit;
    public PostToolBar toolBar;
    /**
     * Stays null until the first image broadcast supplies it, and is then sent back to the photo
     * wall on every later open together with scaleRatio.
     */
    public Integer scaleMode;
    public Float scaleRatio;
    public LinearLayout poiLayout;
    public TextView poiNameText;
    public FrameLayout poiContainer;
    public TextView publishButton;
    public int selectionState = 0;
    public PhotoListAdapter photoAdapter;
    /**
     * Mirrors the chip views in topicContainer entry for entry. The topics result clears both
     * together so that they stay in step.
     */
    public final ArrayList<String> topicList = new ArrayList<>(3);
    public boolean privateMode = false;
    public RecyclerItemTouchCallback dragHelper;

    /**
     * One instance handles the publish button, the place header, the place container and the back
     * area, and branches on the id of the clicked view.
     */
    public final class ToolbarClickListener implements View.OnClickListener {
        public final PostActivity activity = PostActivity.this;
        @Override
        public final void onClick(View v) {
            switch (v.getId()) {
                case R.id.confirm_btn:
                    // Tapping publish with no text and no images does nothing, which matches the
                    // greyed style set by updatePublishButton(false).
                    if (!PostActivity.this.hasContent()) {
                        return;
                    }
                    PostActivity.this.submitPost(new ActionConsumer(5, this));
                    return;
                case R.id.chat_at_container:
                    // Tapping the shown place removes it: both views are hidden and the place and
                    // location data are cleared, so neither is kept in a draft or a post.
                    PostActivity.this.poiContainer.setVisibility(View.GONE);
                    PostActivity.this.poiLayout.setVisibility(View.GONE);
                    PostActivity.this.selectedLocation = null;
                    PostActivity.this.selectedPoi = null;
                    return;
                case R.id.poi_header:
                    PostActivity.this.requestLocationPermission();
                    return;
                case R.id.chat_layout_back:
                    // With content present, the keyboard is hidden before the save-draft dialog
                    // appears. backAction is passed both wrapped in ActionRunnable and on its own
                    // as the second choice of showConfirm.
                    if (PostActivity.this.hasContent()) {
                        Runnable backAction = new app.callbacks.OwnerRunnable(11, this);
                        ImageUtils.toggleKeyboard(PostActivity.this.contentEdit, false);
                        PostActivity.this.showConfirm("保存草稿？", new ActionRunnable(this, backAction, 20), backAction);
                        return;
                    }
                    PostActivity.this.finishAfterTransition();
                    return;
                default:
            }
        }
    }

    public final class PostBroadcastReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Matching the action with the per-instance broadcastId means that image lists meant
            // for another open PostActivity are ignored here.
            if (("club.bradelix.dianjian.broadcast_local_select_images_" + PostActivity.this.broadcastId).equals(action)) {
                List list = (List<FlattenedCroppedImage>) intent.getSerializableExtra("croppedImages");
                if (list == null) {
                    return;
                }
                // When the extras are missing, the defaults are mode 0 and ratio 1.0.
                PostActivity.this.scaleMode = intent.getIntExtra("scaleMode", 0);
                PostActivity.this.scaleRatio = intent.getFloatExtra("scaleWhr", 1.0f);
                // 是否新推送的数据和当前选中的图片顺序相同
                if (PostActivity.this.draftData != null
                        || PostActivity.this.selectedImages.equals(list)) {
                    // This is the draft branch: images with a null originPath are left in place,
                    // local images missing from the new list are removed, and matched ones are
                    // struck from the list so that only new ones remain to append. If no draft is
                    // loaded and the list equals the current one, nothing changes.
                    if (PostActivity.this.draftData != null) {
                        Iterator<FlattenedCroppedImage> iterator = PostActivity.this.selectedImages.iterator();
                        int index = -1;
                        while (iterator.hasNext()) {
                            FlattenedCroppedImage selected = iterator.next();
                            // Example: with selected [A local, D null path, B local] and list [B,
                            // C], A is removed at position 0 and index is stepped back to -1. D is
                            // skipped at 0, and B at 1 is matched, which leaves list as [C].
                            index++;
                            // 只处理本地图片 若选中的图片不在推送过来的列表中 则移除
                            if (selected.originPath != null) {
                                if (!list.contains(selected)) {
                                    iterator.remove();
                                    // The post-decrement reports the position that was just
                                    // removed, then pulls index back one so that the next element,
                                    // which now sits at the same position, is reported correctly.
                                    PostActivity.this.photoAdapter.notifyItemRemoved(index--);
                                } else {
                                    list.remove(selected);
                                }
                            }
                        }
                        if (list.size() > 0) {
                            // Continuing the example, pre is 2, so C is inserted at position 2 and
                            // the item at position 1 is rebound, since it is no longer the last
                            // one.
                            int pre = PostActivity.this.selectedImages.size();
                            PostActivity.this.selectedImages.addAll(list);
                            PostActivity.this.photoAdapter.notifyItemRangeInserted(pre, list.size());
                            if (pre > 0) {
                                PostActivity.this.photoAdapter.notifyItemChanged(pre - 1);
                            }
                        }
                    }
                } else {
                    // Outside draft mode, any differing list replaces the whole selection and the
                    // adapter is fully refreshed.
                    PostActivity.this.selectedImages.clear();
                    PostActivity.this.selectedImages.addAll(list);
                    PostActivity.this.photoAdapter.notifyDataSetChanged();
                }
                PostActivity.this.updatePublishButton(PostActivity.this.hasContent());
                PostActivity.this.toolBar.getSoftKeyboardController().switchPanel(0);

            } else if ("club.bradelix.dianjian.broadcast_local_location_result".equals(action)) {
                // The location action carries no instance id, so only a screen that actually asked
                // for a location reacts to it. The flag is cleared first, so a later broadcast is
                // ignored even when this one has no location.
                if (PostActivity.this.waitingForLocation) {
                    PostActivity.this.waitingForLocation = false;
                    PostActivity.this.selectedLocation = (LocationInfo) intent.getSerializableExtra("location");
                    if (PostActivity.this.selectedLocation == null) {
                        return;
                    }
                    Intent intent1 = new Intent(PostActivity.this, SelectLocationActivity.class);
                    intent1.putExtra("location", PostActivity.this.selectedLocation);
                    // The place the user picks comes back to onActivityResult under request code
                    // 13.
                    PostActivity.this.startActivityForResult(intent1, 13);
                }
            } else if ("club.bradelix.dianjian.broadcast_local_update_topic_chat_draft".equals(action)) {
                // A missing id reads as 0. Objects.equals compares the boxed values, so nothing
                // matches while draftId is null, and only a removal of this screen's own draft
                // closes it.
                long receivedId = intent.getLongExtra("id", 0L);
                boolean removeFlag = intent.getBooleanExtra("remove", false);
                if (removeFlag && Objects.equals(receivedId, PostActivity.this.draftId)) {
                    PostActivity.this.finish();
                }
            }
        }
    }

    public LocalBroadcastManager localBroadcast;
    public PostBroadcastReceiver updateReceiver;

    /**
     * Appends a chip for each topic, with no check for duplicates, and records each topic in
     * topicList in the same order. Each chip's click listener receives the chip and its topic. An
     * empty array adds nothing but still makes the chip row visible.
     */
    public final void addTopicChips(String[] topics) {
        for (String topic : topics) {
            topicList.add(topic);

            View chip = LayoutInflater.from(this)
                    .inflate(R.layout.item_topic_chip, topicContainer, false);

            // The top margin from the chip layout is zeroed so that chips line up in the
            // horizontal row.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) chip.getLayoutParams();
            layoutParams.topMargin = 0;
            chip.setLayoutParams(layoutParams);

            GradientDrawable chipBgColor = new GradientDrawable();
            float density = getResources().getDisplayMetrics().density;
            chipBgColor.setColor(Color.parseColor("#f6f7f8"));
            // The corner radius is 12dp in pixels, for example 36px at density 3.
            chipBgColor.setCornerRadius(12 * density);
            chip.setBackground(chipBgColor);

            TextView tvTopic = chip.findViewById(R.id.tv_title);
            tvTopic.setText("#" + topic);
            topicContainer.addView(chip);
            chip.setOnClickListener(new ViewRemoveClickListener(this, chip, topic, 0));
        }
        if (topicScroll.getVisibility() != View.VISIBLE) {
            topicScroll.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A true argument gives white text on a black pill, and false gives faint grey on a
     * translucent grey pill. Both backgrounds round to 11dp, for example 33px at density 3.
     * Callers pass hasContent() after each change to text or images.
     */
    public final void updatePublishButton(boolean showBlackBg) {
        //发布按钮的变化
        if (showBlackBg) {
            publishButton.setTextColor(Color.WHITE);

            GradientDrawable chipBgColor = new GradientDrawable();
            float density = getResources().getDisplayMetrics().density;
            chipBgColor.setColor(Color.BLACK);
            chipBgColor.setCornerRadius(11 * density);
            publishButton.setBackground(chipBgColor);
        } else {
            publishButton.setTextColor(Color.argb(100, 150, 150, 150));

            GradientDrawable chipBgColor = new GradientDrawable();
            float density = getResources().getDisplayMetrics().density;
            chipBgColor.setColor(Color.argb(100, 230, 230, 230));
            chipBgColor.setCornerRadius(11 * density);
            publishButton.setBackground(chipBgColor);
        }
    }

    @Override
    public final Class<? extends BaseActivity> provideActivityClass() {
        return null;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_post);
        scrollView = findViewById(R.id.main_chat_scroll);
        this.enableSoftInputAdjust(this.scrollView);
        // The receiver is registered before the draft restore below runs, so image broadcasts can
        // already take the draft branch once draftData is set.
        this.localBroadcast = LocalBroadcastManager.getInstance(PostActivity.this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("club.bradelix.dianjian.broadcast_local_select_images_" + this.broadcastId);
        intentFilter.addAction("club.bradelix.dianjian.broadcast_local_location_result");
        intentFilter.addAction("club.bradelix.dianjian.broadcast_local_select_at_target_" + this.atTargetId);
        intentFilter.addAction("club.bradelix.dianjian.broadcast_local_update_topic_chat_draft");
        this.updateReceiver = new PostBroadcastReceiver();
        this.localBroadcast.registerReceiver(this.updateReceiver, intentFilter);
        // It must be set before any PhotoViewHolder is built and before fixedHeight is computed,
        // since both multiply by it.
        this.density = ImageUtils.getScreenDensity(this);

        ToolbarClickListener clickListener = new ToolbarClickListener();
        publishButton = findViewById(R.id.confirm_btn);
        publishButton.setOnClickListener(clickListener);
        contentEdit = findViewById(R.id.content);
        // Posting to the view queue runs the task after layout. The same pattern is used for the
        // edit text further down.
        scrollView.post(new PostActivityTask(this, 0));

        toolBar = findViewById(R.id.chat_toolbar);
        EditText editText = contentEdit;

        // 初始化软键盘控制器
        EditText editText2 = editText;
        RelativeLayout mainInput = toolBar.findViewById(R.id.main_input);
        FrameLayout inputPanel = toolBar.findViewById(R.id.expand_holder);
        ImageView emojiButton = toolBar.findViewById(R.id.cv_post_tool_bar_emoji_icon_iv);
        toolBar.emojiToolSpace = toolBar.findViewById(R.id.emoji_panel);
        // The manager is built first because both addPanel calls and the listeners below attach to
        // it. It wraps the main input row, the expand holder and the edit text.
        toolBar.softKeyboardController = new InputPanelManager(
                this, toolBar, mainInput, inputPanel, editText2, true, 2);
        toolBar.softKeyboardController.addPanel(
                toolBar.emojiToolSpace, 1,
                new MultiActionCallback(toolBar, emojiButton, 8));
        ImageView settingButton = toolBar.findViewById(R.id.cv_post_tool_bar_setting_icon_iv);
        toolBar.settingToolSpace = toolBar.findViewById(R.id.setting_panel);
        toolBar.softKeyboardController.addPanel(
                toolBar.settingToolSpace, 0, null);
        // A single inner listener of the toolbar serves the emoji, settings, collapse and the four
        // tool icons, and tells them apart inside PostToolBar.
        PostToolBar.PostToolBarClickListener toolBarClicker = toolBar.new PostToolBarClickListener();
        emojiButton.setOnClickListener(toolBarClicker);
        settingButton.setOnClickListener(toolBarClicker);
        toolBar.imageView = toolBar.findViewById(R.id.cv_post_tool_bar_collapse_icon_iv);
        toolBar.imageView.setOnClickListener(toolBarClicker);
        toolBar.softKeyboardController.addListener(
                new ActionConsumer(22, toolBar));

        ImageView fakeButton1 = toolBar.findViewById(R.id.cv_post_tool_bar_img_icon_iv);
        ImageView fakeButton2 = toolBar.findViewById(R.id.cv_post_tool_bar_location_icon_iv);
        ImageView fakeButton3 = toolBar.findViewById(R.id.cv_post_tool_bar_topic_icon_iv);
        ImageView fakeButton4 = toolBar.findViewById(R.id.cv_post_tool_bar_at_icon_iv);
        fakeButton1.setOnClickListener(toolBarClicker);
        fakeButton2.setOnClickListener(toolBarClicker);
        fakeButton3.setOnClickListener(toolBarClicker);
        fakeButton4.setOnClickListener(toolBarClicker);

        InputPanelManager softKeyboardController = toolBar.getSoftKeyboardController();
        // The height is 40dp converted to pixels and truncated by the cast, for example 40 × 2.75
        // = 110px.
        int fixedHeight = (int) ((40.0F * density));
        softKeyboardController.addListener(
                new PostResultConsumer(fixedHeight, 0, this, softKeyboardController));

        contentEdit.post(new PostActivityTask(this, 1));
        // Text is capped at 1000 characters. The watcher added next is in place before the draft
        // text is set, so restoring a draft goes through it like typing.
        contentEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
        contentEdit.addTextChangedListener(new PostTextWatcher(this));
        RecyclerView photoWall = findViewById(R.id.photo_wall);
        photoWall.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        // The adapter is created here, before the draft restore, because that restore calls
        // notifyDataSetChanged on it.
        photoWall.setAdapter(this.photoAdapter = new PhotoListAdapter());
        photoWall.addItemDecoration(new PostImageSpacingDecoration(this));
        // 初始化图片拖拽控制器
        dragHelper = new RecyclerItemTouchCallback(photoWall);

        toolBar.setOnImgIconClick(new PostActivityTask(this, 2));
        toolBar.setOnLocationIconClick(new PostActivityTask(this, 3));
        toolBar.setOnTopicIconClick(new PostActivityTask(this, 4));
        SettingToolSpace settingToolSpace = toolBar.getSettingToolSpace();
        // The settings panel receives a pair of tasks plus separate callbacks for adding a draft,
        // opening the draft list and switching private mode.
        settingToolSpace.toolListener =
                new RunnablePair(new PostActivityTask(this, 5), new PostActivityTask(this, 6));
        settingToolSpace.setOnAddDraft(new PostActivityTask(this, 7));
        settingToolSpace.setOnOpenDraftList(new PostActivityTask(this, 8));
        settingToolSpace.setOnPrivateSwitch(new PostActivityConsumer(this, 0));

        // 初始化poi
        poiLayout = findViewById(R.id.poi_header);
        poiNameText = findViewById(R.id.chat_at_title);
        poiContainer = findViewById(R.id.chat_at_container);
        // This looks up the same id as poiLayout, so both fields refer to one view. It gets the
        // 10dp rounded background and the click that asks for location.
        LinearLayout poiHeader = findViewById(R.id.poi_header);

        GradientDrawable roundCorner = new GradientDrawable();
        float density = getResources().getDisplayMetrics().density;
        roundCorner.setColor(Color.parseColor("#f6f7f8"));
        roundCorner.setCornerRadius(10 * density);
        poiHeader.setBackground(roundCorner);

        poiHeader.setOnClickListener(clickListener);
        poiContainer.setOnClickListener(clickListener);

        // 初始化话题
        LinearLayout mainChatPanel = this.findViewById(R.id.main_chat_panel);
        // A global layout listener on the main panel runs on each layout pass of that panel.
        mainChatPanel.getViewTreeObserver().addOnGlobalLayoutListener(
                new PostKeyboardLayoutListener(this, mainChatPanel));
        topicScroll = findViewById(R.id.topic_scroll);
        topicContainer = findViewById(R.id.topic_container);
        RelativeLayout backPressChild = findViewById(R.id.chat_layout_back);
        backPressChild.setOnClickListener(clickListener);

        // 获取接收草稿
        draftData = (JSONObject) AccountManager.get(AccountManager.DRAFT_KEY);
        // Restoring a draft fills text, mentions, the private flag, the place, the images and the
        // topics. Fields missing from the JSON are skipped.
        if (draftData != null) {
            draftId = draftData.optLong("id");
            JSONObject atMap = draftData.optJSONObject("atMap");
            if (atMap != null) {
                // Mention names from the draft are copied into the mention helper's map with their
                // long ids, so mentions in the restored text resolve again.
                HashMap<String, Long> draftAtMap = toolBar.getSoftKeyboardController().mentionHelper.atMap;
                Iterator<String> iterator = atMap.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    draftAtMap.put(key, atMap.optLong(key));
                }
            }
            contentEdit.setText(draftData.optString("txt"));
            privateMode = draftData.optBoolean("pvt");
            settingToolSpace.setPvt(privateMode);
            JSONObject poiJson = draftData.optJSONObject("poi");
            if (poiJson != null) {
                selectedPoi = PoiInfo.getFromJsonObject(poiJson);
                // The location is read only when a place is present, from the draft's separate
                // "location" field.
                selectedLocation = LocationInfo.getFromJsonObject(draftData.optJSONObject("location"));
                poiNameText.setText(selectedPoi.getName());
                poiLayout.setVisibility(View.VISIBLE);
                poiContainer.setVisibility(View.VISIBLE);
            }
            JSONArray images = draftData.optJSONArray("images");
            if (images != null) {
                for (int i = 0; i < images.length(); i++) {
                    // Each image path string becomes one FlattenedCroppedImage. These are the
                    // images that the image broadcast and openPhotoWall treat specially when their
                    // originPath is null.
                    selectedImages.add(new FlattenedCroppedImage(images.optString(i)));
                }
                photoAdapter.notifyDataSetChanged();
            }
            JSONArray topics = draftData.optJSONArray("topics");
            if (topics != null) {
                String[] topicNames;
                topicNames = new String[topics.length()];
                for (int i = 0; i < topics.length(); i++) {
                    topicNames[i] = topics.optString(i);
                }
                addTopicChips(topicNames);
            }
        }

        // 跳转时传入的话题参数
        String topic = getIntent().getStringExtra("topic");
        // A topic passed in the launch intent is added after any draft topics, with no check for
        // duplicates.
        if (!AppUtils.isEmpty(topic)) {
            addTopicChips(new String[]{topic});
        }

        // The publish button style is set once from the state after restoring, for example enabled
        // when a draft brought only images.
        updatePublishButton(hasContent());
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Unregistering matches the registration in onCreate. The panel manager is released after
        // it.
        this.localBroadcast.unregisterReceiver(updateReceiver);
        toolBar.softKeyboardController.release();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Collapses the input panels whenever the screen loses the foreground.
        toolBar.getSoftKeyboardController().switchPanel(0);
    }

    /**
     * The grant or denial comes back through onResult with code 7, where a grant starts
     * LocationHelper and a later broadcast delivers the fix.
     */
    public final void requestLocationPermission() {
        if (!waitingForLocation) {
            PermissionHelper.requestPermissions2(this, 7, "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
        }
    }

    /**
     * Launches the photo wall in action mode 1 with this instance's broadcastId, so its result
     * broadcast matches the action registered in onCreate. preSelectedPointTo is passed through
     * unchanged.
     */
    public final void openPhotoWall(int preSelectedPointTo) {
        Intent intent = new Intent(this, PhotoWallActivity.class);
        intent.putExtra("action", 1);
        intent.putExtra("broadcastId", this.broadcastId);
        ArrayList<FlattenedCroppedImage> preSelected = selectedImages;
        // Nine slots in total. In draft mode each image with a null originPath uses up a slot
        // and is not sent as pre-selected. For example, nine images minus two such images leaves a
        // limit of 7.
        int selectLimit = 9;
        // Outside draft mode, the whole selection is sent as pre-selected and the limit stays at
        // 9.
        if (draftData != null) {
            preSelected = new ArrayList<>(selectedImages.size());
            for (int i = 0; i < selectedImages.size(); i++) {
                FlattenedCroppedImage element = selectedImages.get(i);
                if (element.originPath != null) {
                    preSelected.add(element);
                } else {
                    selectLimit--;
                }
            }
        }
        intent.putExtra("selectLimited", selectLimit);
        intent.putExtra("preSelected", preSelected);
        intent.putExtra("preSelectedPointTo", preSelectedPointTo);
        intent.putExtra("scaleMode", this.scaleMode);
        intent.putExtra("scaleWhr", this.scaleRatio);
        this.startActivity(intent);
    }

    public final boolean hasContent() {
        // Text counts through AppUtils.isBlank, and a single image is enough on its own.
        return !AppUtils.isBlank(content) || selectedImages.size() > 0;
    }

    @Override
    public final void finish() {
        //隐藏键盘
        ImageUtils.toggleKeyboard(this.contentEdit, false);
        super.finish();
    }

    @Override
    public final void onBackPressed() {
        // With content present, back opens the save-draft dialog instead of leaving. Task 9 is
        // passed both wrapped in ActionRunnable and on its own as the second choice.
        if (hasContent()) {
            PostActivityTask deleteDraftCallback = new PostActivityTask(this, 9);
            showConfirm("保存草稿？", new ActionRunnable(this, deleteDraftCallback, 18), deleteDraftCallback);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Lets other classes reach super.onBackPressed, which skips this class's save-draft prompt.
     */
    public static void performDefaultBack(PostActivity activity) {
        activity.defaultBack();
    }

    private void defaultBack() {
        super.onBackPressed();
    }

    public volatile boolean isSubmitting = false;

    /**
     * The flag is set before the worker thread starts, so a second tap in the meantime returns at
     * once. It is volatile so that a change made on another thread is visible here.
     */
    public final void submitPost(Callback<JSONObject> callback) {
        if (isSubmitting) {
            return;
        }
        isSubmitting = true;
        new Thread(new ActionRunnable(this, callback, 19)).start();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 13) {
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            // On RESULT_OK the data intent is expected to carry a "poi" extra. The new place
            // replaces any earlier one, while selectedLocation keeps the value set by the location
            // broadcast.
            PoiInfo selectedPoi = (PoiInfo) data.getSerializableExtra("poi");
            this.selectedPoi = selectedPoi;
            this.poiNameText.setText(selectedPoi.getName());
            this.poiLayout.setVisibility(View.VISIBLE);
            this.poiContainer.setVisibility(View.VISIBLE);
            toolBar.getSoftKeyboardController().switchPanel(0);
        } else if (requestCode == 7) {
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            String topicInfo = data.getStringExtra("topics");
            // The topics arrive as one string split on '#', so for example "a#b" yields chips for
            // a and b.
            String[] topics = topicInfo.split("#");
            // Both the list and the chip views are cleared first, so the result replaces the
            // current topics instead of adding to them.
            topicList.clear();
            topicContainer.removeAllViews();
            addTopicChips(topics);
            toolBar.getSoftKeyboardController().switchPanel(0);
        } else if (requestCode == 17) {
            // The permission request is repeated only if NavigationHelper reports at least one
            // location provider.
            if (NavigationHelper.getLocationProviders() > 0) {
                this.requestLocationPermission();
            }
        }
    }

    @Override
    public final void onResult(int requestCode, boolean result) {
        if (requestCode == 1) {
            if (!result) {
                return;
            }
            openPhotoWall(0);
        } else if (requestCode == 7) {
            if (!result) {
                // A denial clears the waiting flag, so a later tap on the place header can ask
                // again.
                this.waitingForLocation = false;
                return;
            }
            this.waitingForLocation = true;
            LocationHelper.startLocation();
        }
    }

    @Override
    public final boolean isKeyboardShown() {
        // The answer is taken entirely from isReady and does not query the input method.
        return isReady;
    }

    public final void broadcastDraftUpdate(boolean removed) {
        // Sends draftId on the post-draft action through the application context's
        // LocalBroadcastManager, so the broadcast does not depend on this activity's lifetime.
        LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(DYApplication.appContext);
        Intent intent = new Intent("club.bradelix.dianjian.broadcast_local_update_post_draft");
        intent.putExtra("id", this.draftId);
        intent.putExtra("remove", false);
        localBroadcaster.sendBroadcast(intent);
    }

    public JSONObject draftData;

    /**
     * Shows selectedImages as 60dp thumbnails, deletes through each item's delete area and
     * reorders through drag moves. Every change to the list here is paired with a matching notify
     * call.
     */
    public final class PhotoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements RecyclerItemTouchCallback.OnItemMoveListener {
        public final PostActivity activity = PostActivity.this;

        public final class PhotoViewHolder extends RecyclerView.ViewHolder {
            public final PhotoListAdapter adapter = PhotoListAdapter.this;
            public static final int DEFAULT_VIEW_TYPE = 0;
            public ImageView photoView;
            public LinearLayout deleteArea;

            public PhotoViewHolder(View itemView) {
                super(itemView);
                ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
                // Each item is forced to a square of 60dp, for example 180×180px at density 3,
                // using the activity's density that onCreate sets.
                layoutParams.height = (int) (60.0F * density);
                layoutParams.width = (int) (60.0F * density);
                itemView.setLayoutParams(layoutParams);
                photoView = itemView.findViewById(R.id.photo_item);
                deleteArea = itemView.findViewById(R.id.delete_area_holder);
                itemView.setOnClickListener(new ClickHandler(6, PhotoViewHolder.this));
                itemView.setOnLongClickListener(new ItemLongClickListener(PhotoViewHolder.this, 0));

                // 右上、左下圆角的半透明删除区背景
                Context context = itemView.getContext();
                GradientDrawable deleteBg = new GradientDrawable();
                float screenDensity = context.getResources().getDisplayMetrics().density;
                float corner = 4.0F * screenDensity;
                // GradientDrawable reads the radii as x,y pairs for top-left, top-right,
                // bottom-right and bottom-left, so only the top-right and bottom-left corners are
                // rounded, for example 12px at density 3.
                deleteBg.setCornerRadii(new float[]{0.0F, 0.0F, corner, corner, 0.0F, 0.0F, corner, corner});
                deleteBg.setColor(Color.argb(60, 255, 255, 255));
                deleteArea.setBackground(deleteBg);

                deleteArea.setOnClickListener(new BaseClickListener() {
                    @Override
                    public final void onViewClick(View v) {
                        // The position is read at click time rather than bind time, so it stays
                        // correct after earlier removals or moves. The publish button is then
                        // restyled, because removing the last image can leave nothing to publish.
                        int position = PhotoViewHolder.this.getAdapterPosition();
                        selectedImages.remove(position);
                        PhotoListAdapter.this.notifyItemRemoved(position);
                        updatePublishButton(hasContent());
                    }
                });
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PhotoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_photo, parent, false));
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PhotoViewHolder v = (PhotoViewHolder) holder;
            FlattenedCroppedImage image = selectedImages.get(position);
            // Thumbnails always load from croppedPath, including for images restored from a draft.
            String path = image.croppedPath;
            ImageView imageView = v.photoView;
            ImageUtils.loadImage(path, imageView.getContext(), imageView, false);
        }

        @Override
        public final int getItemViewType(int position) {
            // A null entry gets view type 1 and any other entry type 0. onCreateViewHolder
            // inflates the same item layout for both.
            return selectedImages.get(position) == null ? 1 : 0;
        }

        @Override
        public final int getItemCount() {
            return selectedImages.size();
        }

        @Override
        public final boolean onMove(int fromPosition, int toPosition) {
            selectedImages.add(toPosition, selectedImages.remove(fromPosition));
            notifyItemMoved(fromPosition, toPosition);
            return true;
        }
    }
}
