/*
 * Shows and edits the signed-in user's profile, read from the shared `DYApplication.userInfo`: age
 * from birthday, nickname, gender, slogan, two permission toggles, an optional voice clip, and a
 * grid of up to ten photo slots with the avatar first. Every tap goes through one `ClickHandler`,
 * which opens a picker, an action sheet or another screen. Results come back through
 * `onActivityResult`, the permission callback `onResult`, and an `ImagesReceiver` that listens for
 * an action suffixed with this instance's `requestId`. The grid, the receiver and drag handling
 * all work on the shared `photoPaths` list. Field changes are written into the stored `user_info`
 * JSON by `saveUserInfoField` and announced app-wide by `broadcastFieldUpdate`.
 */
package club.bradelix.dianjian.activity;

import app.model.User;

import app.api.AudioPlayer;
import app.api.ConfigStore;
import app.api.ApiClient;
import app.api.NavigationHelper;

import app.net.AppUtils;
import app.net.SharedStoreHolder;
import app.net.HttpRequest;
import app.net.ImageUtils;
import app.net.PermissionHelper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.util.IdGenerator;
import app.tasks.ActionRunnable;

import pickeroptions.DatePickerBuilder;
import picker.DatePickerDialog;
import picker.ListPicker;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.load.model.GlideUrl;
import jp.wasabeef.glide.transformations.BlurTransformation;
import jp.wasabeef.glide.transformations.ColorFilterTransformation;

import app.callbacks.TaskRunnable;
import app.callbacks.DispatchCallback;
import app.callbacks.EditUserInfoAnimListener;
import app.callbacks.EditUserInfoCallback;
import app.callbacks.EditUserInfoConsumer;
import app.callbacks.EditUserInfoListener;
import app.callbacks.SwitchCallback;
import app.callbacks.EditUserInfoTask;
import app.callbacks.EditUserInfoTouchListener;
import app.callbacks.BackgroundTask;
import app.callbacks.VoiceAnimationTask;

import app.ui.ActionSheetDialog;
import app.ui.DragCheck;
import app.ui.GridSpacingItemDecoration;
import app.ui.RecyclerItemTouchCallback;

import app.listener.BaseClickListener;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.base.DYApplication;
import club.bradelix.dianjian.customview.CircularImageView;
import club.bradelix.dianjian.customview.VoiceRecorder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

import crash.report.UrlUtils;

public class EditUserInfoActivity extends BaseActivity {

    /**
     * Each instance takes the next value of a shared counter. The value is appended to the
     * image-selection broadcast action and passed to `PhotoWallActivity` as `broadcastId`, so only
     * this instance's receiver matches the reply.
     */
    public final int requestId = IdGenerator.counter.addAndGet(1);
    public int screenWidth;
    public User userInfo;
    public TextView birthdayText;
    public DatePickerDialog birthdayPicker;
    public TextView nicknameText;
    public TextView genderText;
    public ListPicker<String> genderPicker;
    public TextView sloganText;
    public TextView canFriendText;
    public ListPicker<String> canFriendPicker;
    public TextView strangerTalkText;
    public ListPicker<String> strangerTalkPicker;
    public PhotoAdapter photoAdapter;
    public TextView recordButtonText;
    public RelativeLayout voiceLayout;
    public ImagesReceiver imagesReceiver;
    public CircularImageView avatarView;
    public ImageView voiceIcon;
    public TextView voiceDurationText;
    public ImageView playIcon;
    public VoiceRecorder voiceRecorder;
    public File voiceFile;
    public AudioPlayer voicePlayer;
    public ValueAnimator rotateAnimator;
    public int recorderTopMargin;
    public ViewGroup.MarginLayoutParams recorderLayoutParams;
    public LocalBroadcastManager localBroadcastManager;
    public int spanCount;
    public int gridSpacing;
    public int itemSize;
    public float density;
    /**
     * Chooses what a received image is for. Mode 1 hands the file to an `ActionRunnable`. Any
     * other mode puts the file into `photoPaths`. The add-photo tile sets mode 2, and `onResult`
     * then asks for a 3:4 crop window instead of a square one.
     */
    public int pickMode;
    /**
     * While true, the add-photo tile ignores taps and long presses are consumed without starting a
     * drag.
     */
    public volatile boolean selectionLocked = false;
    public volatile boolean pendingSave = false;
    public volatile boolean pendingUpdate2 = false;
    /**
     * 开始添加图片的索引
     */
    public int pickStartIndex = 0;
    /**
     * Index 0 always holds the avatar, then the album entries, then one trailing null that marks
     * the add-photo tile while there are fewer than ten entries. The adapter reads this list
     * directly for its item count and view types.
     */
    public ArrayList<String> photoPaths = new ArrayList<>(10);
    /**
     * 拖动操作的起始索引
     */
    public int dragFromIndex = -1;
    /**
     * 拖动操作的终点索引
     */
    public int dragToIndex = -1;
    /**
     * 备份
     */
    public ArrayList<String> photosBackup;
    public int spareIndex;

    /**
     * Builds all the state the other methods rely on, so every field used elsewhere is set here
     * first. The steps are: register the image receiver, fill the text rows from `userInfo`, build
     * the photo grid and drag support, and capture the recorder's resting top margin.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.window_edit_user_info);
        ImageUtils.makeStatusBarTransparent(this);

        // The receiver is registered before any picker can be opened, so a reply from the photo
        // wall always has a listener.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("club.bradelix.dianjian.broadcast_local_select_images_" + requestId);
        ImagesReceiver receiver = new ImagesReceiver();
        imagesReceiver = receiver;
        localBroadcastManager.registerReceiver(receiver, filter);

        screenWidth = ImageUtils.getScreenWidth(this);
        userInfo = DYApplication.userInfo;

        ClickHandler clickHandler = new ClickHandler();
        RelativeLayout birthdayItem = findViewById(R.id.birthdayItem);
        birthdayItem.setOnClickListener(clickHandler);
        birthdayText = findViewById(R.id.birthdayText);
        nicknameText = findViewById(R.id.nicknameText);
        genderText = findViewById(R.id.genderText);
        // The birthday row shows the age in years computed from the stored birthday, not the date
        // itself.
        birthdayText.setText(String.valueOf(AppUtils.getAgeYears(userInfo.getBirthday())));
        nicknameText.setText(userInfo.getNickname());
        sloganText = findViewById(R.id.sloganText);
        if (!AppUtils.isEmpty(userInfo.getSlogan())) {
            sloganText.setText(userInfo.getSlogan());
        }
        // A gender value of 1 shows the first label; every other value, including 0, shows the
        // second.
        genderText.setText(userInfo.getGender() == 1 ? "男生" : "女生");

        RelativeLayout genderItem = findViewById(R.id.genderTtem);
        RelativeLayout nicknameItem = findViewById(R.id.nicknameItem);
        RelativeLayout sloganItem = findViewById(R.id.sloganItem);
        RelativeLayout recordButton = findViewById(R.id.recordButton);
        genderItem.setOnClickListener(clickHandler);
        nicknameItem.setOnClickListener(clickHandler);
        sloganItem.setOnClickListener(clickHandler);
        recordButton.setOnClickListener(clickHandler);

        RelativeLayout item1 = findViewById(R.id.isAllowFriendItem);
        RelativeLayout item2 = findViewById(R.id.isAllowStrangerItem);
        item1.setOnClickListener(clickHandler);
        item2.setOnClickListener(clickHandler);
        canFriendText = findViewById(R.id.isAllowFriendText);
        // Both toggles treat 1 as allowed and any other value as not allowed; the same rule picks
        // the preselected row in their pickers.
        canFriendText.setText(userInfo.getCanFriend() == 1 ? "允许" : "不允许");
        strangerTalkText = findViewById(R.id.isAllowStrangerText);
        strangerTalkText.setText(userInfo.getCanStrangerTalk() == 1 ? "允许" : "不允许");

        density = ImageUtils.getScreenDensity(this);
        // Grid width is the screen width minus 15 dp on each side. For example, a 1080 px screen
        // at density 3 gives 1080 − 90 = 990 px, with 15 px gaps between cells.
        itemSize = (int) (screenWidth - 15 * density * 2);
        gridSpacing = (int) (5 * density);

        RecyclerView photoRow = findViewById(R.id.photosRow);
        photoRow.setOnTouchListener(new EditUserInfoTouchListener(this));

        // The avatar is added unconditionally, so position 0 always exists and is always treated
        // as the avatar cell.
        photoPaths.add(userInfo.getAvatar());
        if (!AppUtils.isEmpty(userInfo.getAlbums())) {
            // Albums are stored as one comma-separated string, so "a.jpg,b.jpg" adds two entries.
            photoPaths.addAll(Arrays.asList(userInfo.getAlbums().split(",")));
        }
        // The null placeholder is added only when there is room. Avatar plus three albums gives 4
        // entries, then the placeholder makes 5 items. Avatar plus nine albums gives 10 entries
        // and no add tile.
        if (photoPaths.size() < 10) {
            photoPaths.add(null);
        }

        spanCount = 4;
        photoRow.setLayoutManager(new GridLayoutManager(this, spanCount));
        photoAdapter = new PhotoAdapter();
        photoRow.setAdapter(photoAdapter);
        photoRow.addItemDecoration(new GridSpacingItemDecoration(gridSpacing, gridSpacing, spanCount));

        RecyclerItemTouchCallback touchCallback = new RecyclerItemTouchCallback(photoRow);
        // The adapter keeps this helper so that a long press can ask whether the pressed holder
        // may be dragged.
        photoAdapter.dragHelper = new SwitchCallback(this, touchCallback, 3);

        voiceLayout = findViewById(R.id.voiceButton);
        voiceLayout.setOnClickListener(clickHandler);
        avatarView = findViewById(R.id.avatar);
        voiceIcon = findViewById(R.id.voiceIcon);
        voiceDurationText = findViewById(R.id.durationText);
        playIcon = findViewById(R.id.playIcon);
        recordButtonText = findViewById(R.id.recordButtonText);

        // The voice row and its player exist up front only when the user already has a voice JSON.
        // Otherwise `startVoicePlayback` creates the player on first use. The progress listener is
        // registered with an interval argument of 1000 / 10 = 100.
        if (userInfo.getVoice() != null) {
            voiceLayout.setVisibility(View.VISIBLE);
            voicePlayer = new AudioPlayer(voiceLayout, new VoiceAnimationTask(this, 0));
            voicePlayer.setProgressListener(new EditUserInfoConsumer(this, 0), 1000 / 10);
            // The avatar is loaded only on this path, because the avatar view sits with the voice
            // widgets.
            refreshAvatar();
            // The stored duration is multiplied by one million before formatting, so 12 becomes
            // 12000000. The same scaling is used for new recordings in `onActivityResult`.
            voiceDurationText.setText(AppUtils.formatDuration(userInfo.getVoiceDuration() * 1000 * 1000));
        }
        voiceRecorder = findViewById(R.id.voiceRecorder);
        // The layout's top margin is kept as the panel's hidden offset. A top margin of 0 means
        // the recorder panel is open, which `onWindowFocusChanged` and the record button both
        // test.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) voiceRecorder.getLayoutParams();
        this.recorderLayoutParams = layoutParams;
        recorderTopMargin = layoutParams.topMargin;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Matches the registration in `onCreate`. The player is released only if one was created,
        // while the recorder always exists because it comes from the layout.
        localBroadcastManager.unregisterReceiver(imagesReceiver);
        if (voicePlayer != null) {
            voicePlayer.release();
        }
        voiceRecorder.reset(true);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // 在这个方法里，该窗口已经获得或者失去焦点了
        if (!hasFocus) {
            // Losing focus stops any playing clip, and if the recorder panel is open it also
            // discards the recording and slides the panel closed.
            if (voicePlayer != null && voicePlayer.isPlaying()) {
                stopVoicePlayback();
            }
            if (recorderLayoutParams.topMargin == 0) {
                voiceRecorder.reset(true);
                toggleRecording(false);
            }
        }
    }

    /**
     * Updates the button label, then animates the recorder panel open when `show` is true and
     * closed when it is false.
     */
    public final void toggleRecording(boolean show) {
        if (show) {
            recordButtonText.setText("点击收起");
        } else {
            recordButtonText.setText("点击录音");
        }
        // The first time the panel is shown it becomes visible and microphone permission is
        // requested with code 3. `onResult` then prepares the recorder. Later toggles skip this
        // because the view is no longer GONE.
        if (voiceRecorder.getVisibility() == View.GONE) {
            voiceRecorder.setVisibility(View.VISIBLE);
            PermissionHelper.requestPermissions2(this, 3, Manifest.permission.RECORD_AUDIO);
        }
        int a;
        int b;
        // The animation runs between the hidden offset and 0. With a resting margin of 600,
        // opening animates 600→0 and closing animates 0→600, each over 300 ms.
        if (show) {
            a = recorderTopMargin;
            b = 0;
        } else {
            // Closing resets the recorder with `false` before sliding the panel away.
            voiceRecorder.reset(false);
            a = 0;
            b = recorderTopMargin;
        }
        ImageUtils.animateValue(300, new int[]{a, b}, new EditUserInfoAnimListener(this, 0), null);
    }

    @Override
    public final void onResult(int requestCode, boolean allGranted) {
        // A denied permission is dropped silently, so the pending action never starts.
        if (!allGranted) {
            return;
        }
        // Code 1 comes from the add-photo tile. The photo wall is told which broadcast id to
        // answer on, so the chosen file reaches `ImagesReceiver`.
        if (requestCode == 1) {
            Intent intent = new Intent(this, PhotoWallActivity.class);
            intent.putExtra("broadcastId", requestId);
            intent.putExtra("action", 3);
            if (pickMode == 2) {
                // In mode 2 the crop window is three quarters of the screen width by the full
                // width. A 1080 px screen sends "810,1080"; other modes send the single value
                // "1080".
                int x = (int) (screenWidth * 0.75f);
                int y = screenWidth;
                intent.putExtra("cropWindowSize", x + "," + y);
            } else {
                intent.putExtra("cropWindowSize", screenWidth + "");
            }
            startActivity(intent);
        } else if (requestCode == 3) {
            // Code 3 comes from `toggleRecording`. Each grant gets a fresh file in the temp
            // directory named by the next id with an .aac extension, and the recorder is set up to
            // write into it.
            voiceFile = new File(DYApplication.tmpDir, IdGenerator.nextId() + ".aac");
            voiceRecorder.setup(3, 60, voiceFile, new BackgroundTask(4), new EditUserInfoCallback(this));
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled screens change nothing here.
        if (resultCode != RESULT_OK) {
            return;
        }
        // The nickname and slogan texts are read back from the shared `userInfo`, so the editing
        // screen must already have stored the new value there before it returns OK.
        if (requestCode == 9) { // 修改昵称
            nicknameText.setText(userInfo.getNickname());
            showNotice("修改成功", 3);
            broadcastFieldUpdate("nickname");
        } else if (requestCode == 10) { // 修改签名
            sloganText.setText(userInfo.getSlogan());
            showNotice("修改成功", 3);
            broadcastFieldUpdate("slogan");
        } else if (requestCode == 11) { // 修改语音
            showNotice("修改成功", 3);
            if (voiceLayout.getVisibility() != View.VISIBLE) {
                voiceLayout.setVisibility(View.VISIBLE);
            }

            // The result intent must be non-null and carry the new voice name. A missing duration
            // becomes 0 and shows as zero length.
            String name = data.getStringExtra("voice");
            int duration = data.getIntExtra("duration", 0);
            voiceDurationText.setText(AppUtils.formatDuration(duration * 1000 * 1000));

            // The previous clip is removed from the shared store before its name is overwritten.
            // An `IOException` here is rethrown unchecked and ends the flow.
            String oldVoice = userInfo.getVoiceName();
            if (!AppUtils.isEmpty(oldVoice)) {
                try {
                    SharedStoreHolder.instance.remove(oldVoice);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }

            // The voice JSON is created on the first recording and otherwise changed in place, so
            // `userInfo` sees the new name and duration. The object is then saved as its JSON text
            // under "voice".
            JSONObject voiceObj = userInfo.getVoice();
            if (voiceObj == null) {
                voiceObj = new JSONObject();
                userInfo.setVoice(voiceObj);
            }
            try {
                voiceObj.put("name", name);
                voiceObj.put("duration", duration);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            saveUserInfoField(voiceObj.toString(), "voice");
            broadcastFieldUpdate("voice");
        }
    }

    /**
     * Static so it can be called with the activity passed in. It lazily creates the player and a
     * rotation animator that turns the avatar 0→359 degrees every 5 s with a linear, endless
     * repeat. Then it resets the player, swaps the icon to pause, points the player at the
     * stream's file descriptor and starts it.
     */
    public static void startVoicePlayback(EditUserInfoActivity activity, FileInputStream stream) {
        if (activity.voicePlayer == null) {
            activity.voicePlayer = new AudioPlayer(activity.voiceLayout, new VoiceAnimationTask(activity, 0));
            activity.voicePlayer.setProgressListener(new EditUserInfoConsumer(activity, 0), 1000 / 10);
        }
        if (activity.rotateAnimator == null) {
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 359f);
            animator.setInterpolator(new LinearInterpolator());
            animator.setDuration(5000);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.addUpdateListener(new EditUserInfoAnimListener(activity, 1));
            activity.rotateAnimator = animator;
        }
        // Resetting first lets a new clip replace whatever the player held before, because
        // `setSourceDescriptor` follows a reset.
        activity.voicePlayer.reset();
        activity.playIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.pause));
        try {
            activity.voicePlayer.setSourceDescriptor(stream.getFD());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        activity.voicePlayer.play();
        // The animation step is posted to the UI thread, so it runs in order after the work queued
        // there.
        activity.runOnUiThread(new VoiceAnimationTask(activity, 1));
    }

    /**
     * Loads the avatar in two stages. First it is loaded at 35 dp square into the round avatar
     * view. Then the same drawable is blurred with radius 15, given a light black overlay of alpha
     * 20, and passed to `EditUserAvatarTarget` as the background.
     */
    public final void refreshAvatar() {
        int avatarSize = (int) (35 * density);
        String url = "https://media.example/" + UrlUtils.resolveUrl(userInfo.getAvatar());
        Glide.with(this).load(new GlideUrl(url, new DispatchCallback(2)))
                .override(avatarSize, avatarSize).into(new CustomTarget<Drawable>() {
                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }

                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        // The blurred pass starts only once the sharp drawable is ready, so both
                        // stages show the same image.
                        avatarView.setImageDrawable(resource);
                        // 刷新背景
                        Glide.with(EditUserInfoActivity.this)
                                .load(resource)
                                .transform(new BlurTransformation(15, 1),
                                new ColorFilterTransformation(Color.argb(20, 0, 0, 0))) // 黑色覆盖层
                                .into(new EditUserAvatarTarget(EditUserInfoActivity.this));
                    }
                });
    }

    /**
     * Needs both the player and `rotateAnimator`. Callers call it only while the player reports it
     * is playing, which happens only after `startVoicePlayback` has created both. Resetting
     * rotation to 0 leaves the avatar upright after the animator ends.
     */
    public final void stopVoicePlayback() {
        voicePlayer.reset();
        playIcon.setImageDrawable(getResources().getDrawable(R.drawable.play));
        rotateAnimator.end();
        avatarView.setRotation(0);
    }

    /**
     * Uses the application context, so it needs no activity instance. Listeners get only the field
     * name and must read the new value from the shared user object.
     */
    public static void broadcastFieldUpdate(String field) {
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(DYApplication.appContext);
        Intent intent = new Intent("club.bradelix.dianjian.broadcast_local_update_user_info");
        intent.putExtra("field", field);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Does a read-modify-write of the stored "user_info" JSON text. The value is put as given, so
     * the voice JSON passed as a string is stored as a string, not as a nested object. A
     * `JSONException`, for example when the stored text is not a JSON object, becomes a
     * `RuntimeException`.
     */
    public static void saveUserInfoField(Object value, String field) {
        JSONObject userJson;
        try {
            userJson = new JSONObject(ConfigStore.getConfigValue("user_info"));
            userJson.put(field, value);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        ConfigStore.setConfigValue("user_info", userJson.toString());
    }

    /**
     * Backs the photo grid straight from `photoPaths`. Position 0 is an avatar cell (type 1), a
     * null entry is the add tile (type 3), and anything else is a photo card (type 2). It also
     * reorders the list during drags through `onMove`.
     */
    public final class PhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements RecyclerItemTouchCallback.OnItemMoveListener {
        public final EditUserInfoActivity activity = EditUserInfoActivity.this;
        public DragCheck dragHelper;

        /**
         * Attached to every cell. Returning true while selection is locked consumes the press, so
         * no drag starts. Otherwise the drag helper decides, and its answer is also the click
         * result.
         */
        public final class PhotoLongClickListener implements View.OnLongClickListener {
            public RecyclerView.ViewHolder holder;

            public PhotoLongClickListener(RecyclerView.ViewHolder holder) {
                this.holder = holder;
            }

            @Override
            public final boolean onLongClick(View v) {
                if (selectionLocked) {
                    return true;
                }
                return ((SwitchCallback) dragHelper).isDraggable(holder);
            }
        }

        /**
         * The avatar cell gives its label a 2 dp rounded, translucent black background. Its click
         * goes to the `app.callbacks` `ClickHandler` with variant 3, not to this activity's inner
         * `ClickHandler`.
         */
        public final class AvatarHolder extends RecyclerView.ViewHolder {
            public final PhotoAdapter adapter = PhotoAdapter.this;

            public ImageView avatarImage;

            public AvatarHolder(View itemView) {
                super(itemView);
                avatarImage = itemView.findViewById(R.id.avatarImage);
                TextView toastText = itemView.findViewById(R.id.toastText);
                GradientDrawable drawable = new GradientDrawable();
                drawable.setCornerRadius(2 * EditUserInfoActivity.this.getResources().getDisplayMetrics().density);
                drawable.setColor(Color.argb(95, 0, 0, 0));
                toastText.setBackground(drawable);
                itemView.setOnClickListener(new app.callbacks.ClickHandler(3, this));
            }
        }

        public final class PhotoHolder extends RecyclerView.ViewHolder {
            public final PhotoAdapter adapter = PhotoAdapter.this, outerHolder = PhotoAdapter.this;

            public ImageView photoImage;

            public PhotoHolder(CardView cardView) {
                super(cardView);
                // The card's only child is the `ImageView` added in `onCreateViewHolder`, so index
                // 0 is always the image.
                photoImage = (ImageView) cardView.getChildAt(0);
                cardView.setOnClickListener(new EditUserPhotoMenuListener(this));
            }
        }

        /**
         * The add tile shows the upload counter and starts the pick flow.
         */
        public final class AddPhotoHolder extends RecyclerView.ViewHolder {

            public TextView countText;

            public AddPhotoHolder(View itemView) {
                super(itemView);
                countText = itemView.findViewById(R.id.countText);
                itemView.setOnClickListener(new BaseClickListener() {
                    @Override
                    public final void onViewClick(View view) {
                        if (selectionLocked) {
                            return;
                        }
                        // Mode 2 sends the picked image into the grid.
                        pickMode = 2;
                        // `pickStartIndex` is set to the list size, one past the placeholder.
                        // `ImagesReceiver` compares it with the size to detect an append. With
                        // avatar, three photos and the placeholder, it is 5.
                        pickStartIndex = photoPaths.size();
                        PermissionHelper.requestPermissions2(EditUserInfoActivity.this, 1, Manifest.permission.READ_EXTERNAL_STORAGE);
                    }
                });
            }
        }

        /**
         * Avatar and add cells are inflated from layouts. The photo cell is built in code as a
         * CardView with 4 dp corners holding a center-cropped image.
         */
        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View rowView;
            RecyclerView.ViewHolder viewHolder;
            if (viewType == 1) {
                rowView = LayoutInflater.from(EditUserInfoActivity.this)
                        .inflate(R.layout.edit_user_avatar_item, parent, false);
                viewHolder = new AvatarHolder(rowView);
            } else if (viewType == 2) {
                CardView cardView = new CardView(EditUserInfoActivity.this);
                rowView = cardView;
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                cardView.setRadius(4 * density);
                cardView.setLayoutParams(layoutParams);
                ImageView imageView = new ImageView(EditUserInfoActivity.this);
                imageView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                cardView.addView(imageView);
                viewHolder = new PhotoHolder(cardView);
            } else {
                rowView = LayoutInflater.from(EditUserInfoActivity.this)
                        .inflate(R.layout.edit_user_add_photo_item, parent, false);
                viewHolder = new AddPhotoHolder(rowView);
            }
            // Every cell, whatever its type, gets the long-press listener, so drag support does
            // not depend on the view type.
            rowView.setOnLongClickListener(new PhotoLongClickListener(viewHolder));
            ViewGroup.LayoutParams params = rowView.getLayoutParams();
            // Cell height is the grid width minus three gaps, divided by the span count. With 990
            // px and 15 px gaps that is (990 − 45) / 4 = 236 px under integer division.
            params.height = (int) ((itemSize - (spanCount - 1) * gridSpacing) / spanCount / 1.0F);
            rowView.setLayoutParams(params);
            return viewHolder;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            String path = photoPaths.get(position);
            if (path != null) {
                // The avatar cell loads from `userInfo` rather than from the path stored at index
                // 0.
                if (position == 0) {
                    AvatarHolder avatarHolder = (AvatarHolder) holder;
                    ImageUtils.loadAvatar(userInfo.getAvatar(), EditUserInfoActivity.this, avatarHolder.avatarImage);
                } else {
                    // Paths starting with "/" are local files, such as a freshly picked image.
                    // Other paths are loaded as remote UGC keys.
                    if (path.startsWith("/")) {
                        PhotoHolder photoHolder = (PhotoHolder) holder;
                        ImageUtils.loadImage(path, EditUserInfoActivity.this, photoHolder.photoImage, false);
                    } else {
                        PhotoHolder photoHolder = (PhotoHolder) holder;
                        ImageUtils.loadUgcImage(path, EditUserInfoActivity.this, photoHolder.photoImage, null);
                    }
                }
            } else {
                AddPhotoHolder holder1 = (AddPhotoHolder) holder;
                // The counter leaves out the avatar and the placeholder, so five entries read
                // "上传照片(3/9)".
                holder1.countText.setText("上传照片(" + (photoPaths.size() - 2) + "/" + 9 + ")");
            }
        }

        @Override
        public final int getItemViewType(int position) {
            if (position == 0) {
                return 1;
            }
            return photoPaths.get(position) == null ? 3 : 2;
        }

        @Override
        public final int getItemCount() {
            return photoPaths.size();
        }

        @Override
        public final boolean onMove(int fromPosition, int toPosition) {
            // The avatar slot can neither move nor be replaced by a drag.
            if (fromPosition == 0 || toPosition == 0) {
                return false;
            }
            // While the last entry is the null placeholder, it also stays fixed as both source and
            // target.
            int lastIndex = photoPaths.size() - 1;
            if (photoPaths.get(lastIndex) == null && (toPosition == lastIndex
                    || fromPosition == lastIndex)) {
                return false;
            }
            // Only the first step of a drag snapshots the list and records its origin. Later steps
            // only move the end point, so moving 2→3 then 3→4 leaves `dragFromIndex` 2 and
            // `dragToIndex` 4. Both are reset to -1 outside this class.
            if (dragFromIndex == -1) {
                photosBackup = new ArrayList<>(photoPaths);
                dragFromIndex = fromPosition;
            }
            dragToIndex = toPosition;
            // Remove then insert shifts the entries in between by one, keeping the others in
            // order, and the adapter is told of the single move.
            photoPaths.add(toPosition, photoPaths.remove(fromPosition));
            notifyItemMoved(fromPosition, toPosition);
            return true;
        }
    }

    /**
     * Handles the photo wall's reply. It ignores any action not suffixed with this instance's
     * `requestId`, then either passes the file to an `ActionRunnable` or places it in the grid and
     * starts a `TaskRunnable`.
     */
    public final class ImagesReceiver extends BroadcastReceiver {
        public final EditUserInfoActivity activity = EditUserInfoActivity.this;
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (("club.bradelix.dianjian.broadcast_local_select_images_" + requestId).equals(action)) {
                String filePath = intent.getStringExtra("name");
                File file = new File(filePath);
                // Mode 1 hands the file off with code 11 and leaves `photoPaths` untouched.
                if (pickMode == 1) {
                    ActionRunnable task = new ActionRunnable(this, file, 11);
                    HttpRequest.runAsync(task);
                } else {
                    filePath = file.getPath();
                    // It is an append when `pickStartIndex` still equals the size set by the add
                    // tile and the list ends in the placeholder (or has at most one entry).
                    // Otherwise the file replaces the entry at `pickStartIndex`.
                    boolean isAppend = pickStartIndex == photoPaths.size() &&
                            (photoPaths.size() <= 1 || photoPaths.get(photoPaths.size() - 1) == null);
                    // The list as it was before this change is given to the `TaskRunnable` along
                    // with the changed index.
                    ArrayList<String> backup = new ArrayList<>(photoPaths);
                    if (isAppend) {
                        // With ten entries ending in the placeholder, the new photo takes the
                        // placeholder's slot, so the grid becomes full with no add tile.
                        if (photoPaths.size() == 10 && photoPaths.get(9) == null) {
                            photoPaths.set(pickStartIndex - 1, filePath);
                            photoAdapter.notifyItemChanged(pickStartIndex);
                        } else {
                            // With fewer entries the photo is inserted just before the
                            // placeholder. At size 5 and `pickStartIndex` 5 it goes in at index 4,
                            // and the placeholder moves to 5.
                            photoPaths.add(pickStartIndex - 1, filePath);
                            photoAdapter.notifyItemInserted(pickStartIndex - 1);
                        }
                    } else {
                        photoPaths.set(pickStartIndex, filePath);
                        photoAdapter.notifyItemChanged(pickStartIndex);
                    }
                    // The index passed on is where the file actually landed: one before
                    // `pickStartIndex` for an append, `pickStartIndex` itself for a replacement.
                    int arg = isAppend ? pickStartIndex - 1 : pickStartIndex;
                    HttpRequest.runAsync(new TaskRunnable(arg, EditUserInfoActivity.this, filePath, backup));
                    if (isAppend) {
                        // Rebinds the last cell so the add tile's counter shows the new count.
                        photoAdapter.notifyItemChanged(photoPaths.size() - 1);
                    }
                }
            }
        }
    }

    /**
     * Single click listener for every settings row. The pickers are built on first use, kept in
     * fields, and reopened with the current value preselected.
     */
    public final class ClickHandler extends BaseClickListener {
        public final EditUserInfoActivity activity = EditUserInfoActivity.this, outer = EditUserInfoActivity.this, owner = EditUserInfoActivity.this;
        @Override
        public final void onViewClick(View view) {
            int viewId = view.getId();
            switch (viewId) {
                // The nickname editor is opened by request 2. The new value is shown only when a
                // result comes back with code 9.
                case R.id.nicknameItem:
                    NavigationHelper.openRequest(2, null);
                    break;
                case R.id.genderTtem:
                    // The gender picker's labels are built in the same order as the display rule
                    // in `onCreate`, so gender 1 maps to row 0.
                    if (genderPicker == null) {
                        EditUserInfoListener l = new EditUserInfoListener(this, 4);
                        DatePickerBuilder pickerBuilder = new DatePickerBuilder(1);
                        pickerBuilder.context = EditUserInfoActivity.this;
                        pickerBuilder.optionListener = l;
                        pickerBuilder.parentView = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
                        pickerBuilder.textColor = Color.BLACK;
                        pickerBuilder.confirmColor = Color.BLACK;
                        genderPicker = new ListPicker<>(pickerBuilder);
                        ArrayList<String> labels = new ArrayList<>(2);
                        labels.add("男生");
                        labels.add("女生");
                        genderPicker.setItems(labels);
                    }
                    // The selection is set and reloaded before each show, so the picker reflects
                    // the value as it is now, not as it was when the picker was built.
                    genderPicker.options.selectedOption = userInfo.getGender() == 1 ? 0 : 1;
                    genderPicker.reloadSelection();
                    genderPicker.show();
                    break;
                case R.id.birthdayItem:
                    // The birthday picker ranges from January 1 one hundred years before the
                    // current year up to now (field 1 is `Calendar.YEAR`). It opens on today's
                    // date, not on the stored birthday.
                    if (birthdayPicker == null) {
                        Date date = new Date();
                        Calendar endDate = new GregorianCalendar();
                        endDate.setTime(date);
                        Calendar startDate = new GregorianCalendar();
                        startDate.setTime(date);
                        startDate.set(Calendar.MONTH, Calendar.JANUARY);
                        startDate.set(Calendar.DAY_OF_MONTH, 1);
                        startDate.set(Calendar.HOUR_OF_DAY, 0);
                        startDate.set(Calendar.MINUTE, 0);
                        startDate.set(Calendar.SECOND, 0);
                        startDate.add(1, -100);
                        EditUserInfoListener l = new EditUserInfoListener(this, 3);
                        DatePickerBuilder pickerBuilder = new DatePickerBuilder(2);
                        pickerBuilder.context = EditUserInfoActivity.this;
                        pickerBuilder.dateListener = l;
                        pickerBuilder.startDate = startDate;
                        pickerBuilder.endDate = endDate;
                        pickerBuilder.selectedDate = endDate;
                        pickerBuilder.textColor = Color.BLACK;
                        pickerBuilder.confirmColor = Color.BLACK;
                        pickerBuilder.parentView = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
                        birthdayPicker = new DatePickerDialog(pickerBuilder);
                    }
                    birthdayPicker.show();
                    break;
                case R.id.sloganItem:
                    // With no slogan the editor opens directly. Otherwise an action sheet offers
                    // edit and delete; a tap outside closes it but the back key does not.
                    if (AppUtils.isEmpty(userInfo.getSlogan())) {
                        NavigationHelper.openRequest(1, null);
                    } else {
                        ActionSheetDialog dialog = new ActionSheetDialog(EditUserInfoActivity.this);
                        dialog.buildDialog();
                        dialog.dialog.setCancelable(false);
                        dialog.dialog.setCanceledOnTouchOutside(true);
                        dialog.addItem("编辑", new DispatchCallback(0));
                        dialog.addItem("删除", new EditUserInfoListener(this, 2));
                        dialog.show();
                    }
                    break;
                case R.id.isAllowFriendItem:
                    // Same pattern as the gender picker, using `canFriend` and listener variant 0.
                    if (canFriendPicker == null) {
                        EditUserInfoListener l = new EditUserInfoListener(this, 0);
                        DatePickerBuilder pickerBuilder = new DatePickerBuilder(1);
                        pickerBuilder.context = EditUserInfoActivity.this;
                        pickerBuilder.optionListener = l;
                        pickerBuilder.parentView = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
                        pickerBuilder.textColor = Color.BLACK;
                        pickerBuilder.confirmColor = Color.BLACK;
                        canFriendPicker = new ListPicker<>(pickerBuilder);
                        ArrayList<String> labels = new ArrayList<>(2);
                        labels.add("允许");
                        labels.add("不允许");
                        canFriendPicker.setItems(labels);
                    }
                    canFriendPicker.options.selectedOption = userInfo.getCanFriend() == 1 ? 0 : 1;
                    canFriendPicker.reloadSelection();
                    canFriendPicker.show();
                    break;
                case R.id.isAllowStrangerItem:
                    // Same pattern again, using `canStrangerTalk` and listener variant 1.
                    if (strangerTalkPicker == null) {
                        EditUserInfoListener l = new EditUserInfoListener(this, 1);
                        DatePickerBuilder pickerBuilder = new DatePickerBuilder(1);
                        pickerBuilder.context = EditUserInfoActivity.this;
                        pickerBuilder.optionListener = l;
                        pickerBuilder.parentView = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
                        pickerBuilder.textColor = Color.BLACK;
                        pickerBuilder.confirmColor = Color.BLACK;
                        strangerTalkPicker = new ListPicker<>(pickerBuilder);
                        ArrayList<String> labels = new ArrayList<>(2);
                        labels.add("允许");
                        labels.add("不允许");
                        strangerTalkPicker.setItems(labels);
                    }
                    strangerTalkPicker.options.selectedOption = userInfo.getCanStrangerTalk() == 1 ? 0 : 1;
                    strangerTalkPicker.reloadSelection();
                    strangerTalkPicker.show();
                    break;
                // A tap while the clip is playing stops it. Otherwise the clip is fetched by its
                // stored name through `ApiClient`, and the callbacks passed here handle the
                // result.
                case R.id.voiceButton:
                    if (voicePlayer != null && voicePlayer.isPlaying()) {
                        stopVoicePlayback();
                    } else {
                        String voiceFile = userInfo.getVoiceName();
                        ApiClient.loadImage(voiceFile, new EditUserInfoConsumer(EditUserInfoActivity.this, 1),
                                new EditUserInfoListener(this, 7),
                                new EditUserInfoCallback(EditUserInfoActivity.this), null, new EditUserInfoTask(this, 0));
                    }
                    break;
                case R.id.recordButton:
                    // If the panel is open, the tap discards the recording and closes the panel.
                    if (recorderLayoutParams.topMargin == 0) {
                        voiceRecorder.reset(true);
                        toggleRecording(false);
                    } else {
                        // With no voice yet, the panel opens at once. With an existing voice, an
                        // action sheet first offers to re-record or delete.
                        if (userInfo.getVoice() == null) {
                            toggleRecording(true);
                        } else {
                            ActionSheetDialog dialog = new ActionSheetDialog(EditUserInfoActivity.this);
                            dialog.buildDialog();
                            dialog.dialog.setCancelable(false);
                            dialog.dialog.setCanceledOnTouchOutside(true);
                            dialog.addItem("录音", new EditUserInfoListener(this, 5));
                            dialog.addItem("删除", new EditUserInfoListener(this, 6));
                            dialog.show();
                        }
                    }
                    break;
            }
        }
    }

    public static final int DEFAULT_FLAG = 0;
}
