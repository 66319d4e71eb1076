/*
 * Shows a pull-to-refresh list of recommended users and plays each user's voice clip from a header
 * bar and from the list rows. Every row shares one lazily created AudioPlayer, the playingUid
 * field that marks the selected user, and the playbackStates map from user id to saved position
 * and progress fraction. Pausing goes through UserViewHolder.stopPlayback when the selected row is
 * on screen, so its icon and rotation update too; otherwise the player is paused directly and
 * savePlaybackPosition is called. startPlayback seeks to any saved position before playing, so a
 * paused clip resumes where it stopped.
 */
package club.bradelix.dianjian.activity;

import android.view.LayoutInflater;
import app.model.Pair2;
import app.model.User;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.AudioPlayer;
import app.api.ApiClient;
import app.api.NavigationHelper;

import app.callbacks.ActionConsumer;
import app.callbacks.AnimatorUpdateDispatcher;
import app.callbacks.RecUserAnimEndListener;
import app.callbacks.RecUserRunnable;
import app.callbacks.RecUserTask;
import app.callbacks.VoiceDownloadCallback;

import app.listener.BaseClickListener;

import app.net.AppUtils;
import app.net.ImageUtils;

import app.post.PagedAdapter;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.customview.CircleProgressView;
import club.bradelix.dianjian.customview.CircularImageView;
import club.bradelix.dianjian.customview.PullRefreshView;

import crash.report.UrlUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecUserActivity extends BaseActivity {

    ///////////////////////////////////////////////////////////////////////////
    // 初始化

    public static final int DEFAULT_ZERO = 0;
    /**
     * Pixels per dp, used to turn the dp sizes in this file into pixels.
     */
    public float density;
    /**
     * Holds the value ImageUtils.getScreenWidth returns; the row holder subtracts dp margins from
     * it to size the photo row.
     */
    public int screenHeight;

    public RecyclerView recyclerView;
    public LinearLayout headerLayout;
    public ViewGroup.MarginLayoutParams headerParams;
    public FrameLayout sidePanel;
    public ImageView discIcon;
    public ImageView followButton;

    public UserAdapter adapter; // 适配器
    public AudioPlayer player; // 媒体播放器

    /**
     * Id of the user whose clip is loaded or playing; -1 means none is selected, and the click
     * handlers check for it before touching the player.
     */
    public volatile long playingUid = -1; // 正在播放的用户 ID
    /**
     * Maps a user id to a Pair2 whose first is the saved player position and whose second is the
     * fraction played, from 0 to 1; bindItem reads it to redraw a row's ring.
     */
    public final HashMap playbackStates = new HashMap<>(); // 播放状态映射

    public volatile boolean loading = false;
    /**
     * Guards slidePanel so that a second slide cannot start while one is set as running.
     */
    public boolean panelAnimating = false; // 侧边栏动画标志

    ///////////////////////////////////////////////////////////////////////////
    // 生命周期方法

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rec_user); // 设置布局

        ImageUtils.makeStatusBarTransparent(this); // 设置状态栏透明

        density = ImageUtils.getScreenDensity(this); // 获取屏幕密度因子
        screenHeight = ImageUtils.getScreenWidth(this); // 获取屏幕尺寸

        PullRefreshView refreshView = findViewById(R.id.refresh_view); // 上拉刷新组件
        recyclerView = findViewById(R.id.user_view); // 用户展示区
        // Rows stack vertically, top to bottom, without reversing.
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.VERTICAL, false)); // 设置垂直布局管理器

        adapter = new UserAdapter(this, refreshView, recyclerView); // 创建适配器
        // Turns off automatic paging, so only the first page is requested at start.
        adapter.autoLoadMore = false;
        recyclerView.setAdapter(adapter);
        adapter.loadFirstPage(null);

        // 初始化播放栏组件
        headerLayout = createTipLayout(null);
        ButtonClickListener buttonClickListener = new ButtonClickListener();
        // The cast needs the header's parent layout to give margin params, because slidePanel
        // reads and animates rightMargin.
        headerParams = (ViewGroup.MarginLayoutParams) headerLayout.getLayoutParams();
        sidePanel = headerLayout.findViewById(R.id.side_panel);
        FrameLayout buttonPlay = headerLayout.findViewById(R.id.button_play);
        discIcon = headerLayout.findViewById(R.id.disc_icon);
        followButton = headerLayout.findViewById(R.id.follow_button);
        // One listener handles all three header controls and tells them apart by view id.
        sidePanel.setOnClickListener(buttonClickListener);
        buttonPlay.setOnClickListener(buttonClickListener);
        followButton.setOnClickListener(buttonClickListener);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The player is created only on first playback, so it may still be null here.
        if (player != null) {
            player.release();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();

        // 记录播放位置并中断播放
        if (player != null && player.isPlaying()) {
            if (player.isPlaying() && playingUid != -1) {
                // A visible row is paused through stopPlayback so its icon and rotation change as
                // well; an off-screen row only needs the player paused and the position stored.
                UserAdapter.UserViewHolder h1 = currentHolder();
                if (h1 != null) {
                    UserAdapter.UserViewHolder.stopPlayback(h1);
                } else {
                    player.pause();
                    savePlaybackPosition();
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // 公共方法

    /**
     * 根据用户编号获取列表位置
     */
    public final int indexOfUid(long uid) {
        if (uid < 0) {
            return -1;
        }
        List<User> users = adapter.dataList;
        for (int i = 0; i < users.size(); i++) {
            User u1 = users.get(i);
            if (u1 != null && u1.getUid() == uid) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 当前用户项
     */
    public final UserAdapter.UserViewHolder currentHolder() {
        // RecyclerView returns null here when the row at that position is not laid out, so callers
        // must check for null and fall back to pausing the player directly.
        RecyclerView.ViewHolder holder;
        holder = recyclerView.findViewHolderForAdapterPosition(indexOfUid(playingUid));
        return (UserAdapter.UserViewHolder) holder;
    }

    /**
     * 记录播放位置
     */
    public final void savePlaybackPosition() {
        Pair2<Integer, Float> state = (Pair2<Integer, Float>) playbackStates.get(playingUid);
        if (state == null) {
            // The new pair is put into the map before its fields are set, so the writes below land
            // in the stored entry.
            playbackStates.put(playingUid, state = new Pair2<>(null, null));
        }
        state.first = player.getCurrentPosition();
        state.second = player.getCurrentPosition() * 1f / (float) player.player.getDuration();
    }

    /**
     * 展开或收起侧边栏
     */
    public final void slidePanel(final RecUserRunnable onPreAnim, final boolean onShow) {
        // While panelAnimating is set, the call returns at once, so overlapping slides cannot
        // fight over the margin.
        if (panelAnimating) {
            return;
        }
        panelAnimating = true;
        int start = headerParams.rightMargin;
        // Showing moves rightMargin to 0; hiding pushes the header right until only the side panel
        // stays on screen, so a 300 px header with a 60 px panel ends at -240.
        int finish = onShow ? 0 : -(headerLayout.getWidth() - sidePanel.getWidth());
        // Animates the margin over 180 ms from its current value to the target.
        ImageUtils.animateValue(180, new int[]{start, finish},
                new AnimatorUpdateDispatcher(4, this),
                new RecUserAnimEndListener(this, onPreAnim));
    }

    /**
     * Creates the shared player on first use. With replace set, it resets the player and loads the
     * stream's file descriptor; with replace false, the stream is not read and callers pass null
     * to resume the current source.
     */
    public static void startPlayback(RecUserActivity a, FileInputStream in, boolean replace) {
        if (a.player == null) {
            a.player = new AudioPlayer(a.recyclerView, new RecUserTask(a, 0));
            a.player.setProgressListener(new ActionConsumer(8, a), 60);
        }

        if (replace) {
            a.player.reset();
            try {
                a.player.setSourceDescriptor(in.getFD());
            } catch (IOException e) {
                // A failure to get the descriptor is rethrown unchecked, so playback does not
                // start with a half-reset player.
                throw new RuntimeException(e);
            }
        }

        // The seek comes after any source change, so the position applies to the clip that is
        // about to play.
        Pair2<Integer, Float> state = (Pair2<Integer, Float>) a.playbackStates.get(a.playingUid);
        if (state != null && state.first != null) {
            a.player.player.seekTo(state.first); // 从上次暂停的位置开始播放
        }

        a.player.play();
    }

    ///////////////////////////////////////////////////////////////////////////
    // 内部组件

    /**
     * 按钮点击监听器
     */
    public final class ButtonClickListener implements View.OnClickListener {
        public final RecUserActivity activity = RecUserActivity.this;

        @Override
        public final void onClick(View v) {
            switch (v.getId()) {
                case R.id.side_panel: // 收缩按钮
                    // A non-zero margin means the panel is hidden, so the click shows it; a zero
                    // margin hides it.
                    slidePanel(null, headerParams.rightMargin != 0);
                    break;
                case R.id.button_play: // 播放按钮组
                    // The play button does nothing until a clip has been selected and the player
                    // exists.
                    if (playingUid != -1 && player != null) {
                        UserAdapter.UserViewHolder h1 = currentHolder();
                        if (h1 != null) {
                            if (player.isPlaying()) { // 暂停

                                UserAdapter.UserViewHolder.stopPlayback(h1);
                                slidePanel(new RecUserRunnable(this, 0), false);

                            } else { // 恢复

                                UserAdapter.UserViewHolder.resumePlayback(h1, null, false);

                            }
                        } else if (player.isPlaying()) { // 暂停

                            player.pause();
                            savePlaybackPosition();
                            discIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_disc_rest));
                            slidePanel(new RecUserRunnable(this, 1), false);

                        } else { // 恢复

                            startPlayback(RecUserActivity.this, null, false);
                            discIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_disc_rotate));

                        }
                    }
                    break;
                case R.id.follow_button:
                    if (playingUid == -1) {
                        return;
                    }
                    // 查看用户信息
                    NavigationHelper.loadUser(playingUid, null, null, null);
                    break;
            }
        }
    }

    /**
     * 用户推荐适配器
     */
    public final class UserAdapter extends PagedAdapter<User> {
        public final RecUserActivity activity = RecUserActivity.this;

        public UserAdapter(BaseActivity context, PullRefreshView l1, RecyclerView l2) {
            // fetchPosts ignores the page number and asks for that many recommendations on each
            // call.
            super(1, context, l1, l2, 50, null);
        }

        @Override
        public final ArrayList<User> fetchPosts(int page, int size) {
            return ApiClient.fetchUserRecommendations(size);
        }

        @Override
        public final int getItemViewType(int index) {
            // The last entry of dataList gets type 0, which isFooterType reports as a footer;
            // every other position gets type 1.
            if (index == dataList.size() - 1) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public final boolean isFooterType(int itemType) {
            if (itemType == 0) {
                return true;
            }
            return false;
        }

        @Override
        public final int getItemCount() {
            // The footer is counted inside dataList, so no extra row is added to the count.
            return dataList.size();
        }

        @Override
        public final RecyclerView.ViewHolder createItemHolder(
                RecyclerView l1, int type) {
            ViewGroup
                    l2 = (ViewGroup) LayoutInflater.from(l1.getContext())
                    .inflate(R.layout.item_rec_user, l1, false);
            return new UserViewHolder(l2);
        }

        @Override
        public final void bindItem(RecyclerView.ViewHolder h1,
                                   int position) {
            UserViewHolder h2 = (UserViewHolder) h1;
            User user = dataList.get(position);

            // 用户头像
            ImageUtils.loadAvatar(user.getAvatar(), h2.avatarView.getContext(), h2.avatarView);

            // 用户昵称
            h2.nicknameText.setText(user.getNickname());

            // Gender 1 gets a blue palette and any other value gets a red palette; the badge
            // background is the age-text color at alpha 0x33, with 3 dp rounded corners.
            if (user.getGender() == 1) {
                GradientDrawable drawable;
                AppCompatActivity activity = h2.getAdapter().getActivity();

                drawable = new GradientDrawable();
                drawable.setCornerRadius(3 * activity.getResources().getDisplayMetrics().density);
                drawable.setColor(Color.parseColor("#335892DC"));
                h2.genderBadge.setBackground(drawable);

                h2.ageText.setTextColor(Color.parseColor("#5892DC"));
                h2.genderIcon.setImageDrawable(h2.getAdapter().getActivity().getResources().getDrawable(R.drawable.dc31));
            } else {
                GradientDrawable drawable;
                AppCompatActivity activity = h2.getAdapter().getActivity();

                drawable = new GradientDrawable();
                drawable.setCornerRadius(3 * activity.getResources().getDisplayMetrics().density);
                drawable.setColor(Color.parseColor("#33EC435E"));
                h2.genderBadge.setBackground(drawable);

                h2.ageText.setTextColor(Color.parseColor("#EC435E"));
                h2.genderIcon.setImageDrawable(h2.getAdapter().getActivity().getResources().getDrawable(R.drawable.dc20));
            }

            // 用户年龄
            h2.ageText.setText(String.valueOf(AppUtils.getAgeYears(user.getBirthday())));

            // 用户自述
            if (!AppUtils.isEmpty(user.getSlogan())) {
                if (h2.sloganText.getVisibility() != View.VISIBLE) {
                    h2.sloganText.setVisibility(View.VISIBLE);
                }
                h2.sloganText.setText(user.getSlogan());
            } else {
                if (h2.sloganText.getVisibility() == View.VISIBLE) {
                    h2.sloganText.setVisibility(View.GONE);
                }
            }

            // 相册图片
            JSONArray items = user.getLatestPostImages();
            // The first cover is read without a check; the second is read only if a second entry
            // exists, and the third only if the second does. A missing cover key gives an empty
            // string, which clears that photo below.
            String imagePath1 = items.optJSONObject(0).optString("cover"), imagePath2 = null, imagePath3 = null;
            JSONObject pictureItem;
            if ((pictureItem = items.optJSONObject(1)) != null) {
                imagePath2 = pictureItem.optString("cover");
                if ((pictureItem = items.optJSONObject(2)) != null) {
                    imagePath3 = pictureItem.optString("cover");
                }
            }
            if (!AppUtils.isEmpty(imagePath1)) {
                ImageUtils.loadUgcImage(UrlUtils.resolveUrl(imagePath1), h2.photoView1.getContext(), h2.photoView1, null);
            } else {
                // Clearing the image matters for recycled rows; ItemClickListener also treats a
                // null drawable on photos 2 and 3 as an empty slot and ignores the click.
                h2.photoView1.setImageDrawable(null);
            }
            if (!AppUtils.isEmpty(imagePath2)) {
                ImageUtils.loadUgcImage(UrlUtils.resolveUrl(imagePath2), h2.photoView2.getContext(), h2.photoView2, null);
            } else {
                h2.photoView2.setImageDrawable(null);
            }
            if (!AppUtils.isEmpty(imagePath3)) {
                ImageUtils.loadUgcImage(UrlUtils.resolveUrl(imagePath3), h2.photoView3.getContext(), h2.photoView3, null);
            } else {
                h2.photoView3.setImageDrawable(null);
            }

            // 用户语音
            if (user.getVoiceName() != null) { // 存在语音
                // Layout params change only when the visibility flips, so rebinding a row in the
                // same state causes no relayout.
                if (h2.voiceContainer.getVisibility() != View.VISIBLE) {
                    // 显示播放钮
                    h2.voiceContainer.setVisibility(View.VISIBLE);
                    // 缩小头像
                    ViewGroup.LayoutParams layoutParams = h2.avatarView.getLayoutParams();
                    // The avatar shrinks to 80 dp to make room for the voice control, which is 240
                    // px at a density of 3, against 255 px when there is no voice.
                    layoutParams.height = layoutParams.width = (int) (80 /*dp*/ * h2.getAdapter().getActivity().density);
                    h2.avatarView.setLayoutParams(layoutParams);
                }
            } else { // 不存在语音
                if (h2.voiceContainer.getVisibility() == View.VISIBLE) {
                    // 隐藏播放钮
                    h2.voiceContainer.setVisibility(View.GONE);
                    // 放大头像
                    ViewGroup.LayoutParams layoutParams = h2.avatarView.getLayoutParams();
                    layoutParams.height = layoutParams.width = (int) (85 /*dp*/ * h2.getAdapter().getActivity().density);
                    h2.avatarView.setLayoutParams(layoutParams);
                }
            }

            // 播放提示
            Pair2<Integer, Float> state = (Pair2<Integer, Float>) playbackStates.get(user.getUid());
            // A user with saved state gets the played fraction back on the ring; any other row
            // starts at zero with its avatar rotation reset, since a recycled holder may still be
            // turned from another user.
            if (state != null) {
                h2.progressView.setProgress(state.second);
            } else {
                h2.progressView.setProgress(0);
                if (Float.compare(h2.avatarView.getRotation(), 0.0F) != 0) { // 复位头像旋转
                    h2.avatarView.setRotation(0);
                }
            }

            // 播放按钮
            if (playingUid == user.getUid()) { // 选中当前用户
                if (player != null && player.isPlaying()) { // 正在播放
                    if (h2.rotateAnimator != null && h2.rotateAnimator.isPaused()) { // 恢复动画
                        h2.rotateAnimator.resume();
                    }
                    h2.playIcon.setImageDrawable(getHostActivity().getDrawable(R.drawable.ic_pause));
                } else {
                    if (h2.rotateAnimator != null && h2.rotateAnimator.isRunning()) { // 暂停动画
                        h2.rotateAnimator.pause();
                    }
                    h2.playIcon.setImageDrawable(getHostActivity().getDrawable(R.drawable.ic_play));
                }
            } else {
                if (h2.rotateAnimator != null && h2.rotateAnimator.isRunning()) { // 暂停动画
                    h2.rotateAnimator.pause();
                }
                h2.playIcon.setImageDrawable(getHostActivity().getDrawable(R.drawable.ic_play));
            }
        }

        private RecUserActivity getActivity() {
            return RecUserActivity.this;
        }

        public final class UserViewHolder extends RecyclerView.ViewHolder {
            public final UserAdapter adapter = UserAdapter.this;

            public static final int DEFAULT_ZERO = 0;

            public CircularImageView avatarView;
            public TextView nicknameText;
            public TextView sloganText;

            public LinearLayout genderBadge;
            public ImageView genderIcon;
            public TextView ageText;

            public ImageView photoView1;
            public ImageView photoView2;
            public ImageView photoView3;
            public LinearLayout imageRow;

            public FrameLayout voiceContainer;
            public CircleProgressView progressView;
            public ImageView playIcon;

            public ValueAnimator rotateAnimator;

            public UserViewHolder(ViewGroup l1) {
                super(l1);

                // 初始化
                avatarView = l1.findViewById(R.id.avatar_view);
                nicknameText = l1.findViewById(R.id.nickname_text);
                sloganText = l1.findViewById(R.id.slogan_text);
                genderBadge = l1.findViewById(R.id.gender_badge);
                ageText = l1.findViewById(R.id.age_text);
                genderIcon = l1.findViewById(R.id.gender_image);
                imageRow = l1.findViewById(R.id.users_image_row);
                photoView1 = l1.findViewById(R.id.image_view_1);
                photoView2 = l1.findViewById(R.id.image_view_2);
                photoView3 = l1.findViewById(R.id.image_view_3);

                // 计算相册高度
                float pictureHeight = (screenHeight - 85f * density)
                        - 15f * density * 2 - 25f * density - 2 * density;
                // 设置图片高度
                ViewGroup.LayoutParams imageParams = imageRow.getLayoutParams();
                // The int cast binds before the division, so integer division drops the remainder.
                imageParams.height = (int) pictureHeight / 3;
                imageRow.setLayoutParams(imageParams);

                // 单击相册打开帖子
                ItemClickListener itemClickListener = new ItemClickListener();
                l1.setOnClickListener(itemClickListener);
                photoView1.setOnClickListener(itemClickListener);
                photoView2.setOnClickListener(itemClickListener);
                photoView3.setOnClickListener(itemClickListener);

                // 语音播放按钮 与 环形进度条
                voiceContainer = l1.findViewById(R.id.voice_container);
                progressView = l1.findViewById(R.id.progress_view);
                playIcon = l1.findViewById(R.id.play_icon);
                // The field is always null at this point, so each holder builds its own animator:
                // a linear sweep from 0 to 359 every 5 seconds that repeats forever and is not
                // started here.
                if (rotateAnimator == null) { // 创建音频旋转动画器
                    rotateAnimator = ValueAnimator.ofFloat(0f, 359f);
                    rotateAnimator.setInterpolator(new LinearInterpolator());
                    rotateAnimator.setDuration(5000L);
                    rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
                    rotateAnimator.addUpdateListener(new AnimatorUpdateDispatcher(5, this));
                }
                avatarView.setOnClickListener(itemClickListener);
            }

            /**
             * Switches the row icon to pause, starts or resumes the shared player through
             * startPlayback, and then posts a follow-up task for this holder on the UI thread.
             */
            public static void resumePlayback(UserViewHolder h1, FileInputStream in, boolean replace) {
                h1.playIcon.setImageDrawable(h1.getAdapter().getHostActivity().getDrawable(R.drawable.ic_pause));
                startPlayback(h1.getAdapter().getHostActivity(), in, replace);
                h1.getAdapter().getHostActivity().runOnUiThread(new app.callbacks.OwnerRunnable(19, h1));
            }

            /**
             * Expects the shared player to exist. It pauses it, saves the position under
             * playingUid, pauses this row's rotation, and sets both the row icon and the header
             * disc to their rest images.
             */
            public static void stopPlayback(UserViewHolder h1) {
                RecUserActivity a = h1.getAdapter().getHostActivity();
                a.player.pause();
                a.savePlaybackPosition();

                // 停止专辑封面旋转
                h1.rotateAnimator.pause();
                h1.playIcon.setImageDrawable(h1.getAdapter().getHostActivity().getDrawable(R.drawable.ic_play));
                a = h1.getAdapter().getHostActivity();
                a.discIcon.setImageDrawable(a.getResources().getDrawable(R.drawable.ic_disc_rest));
            }

            private UserAdapter getAdapter() {
                return UserAdapter.this;
            }

            /**
             * 用户项点击监听器
             */
            public final class ItemClickListener extends BaseClickListener {
                public final UserViewHolder holder = UserViewHolder.this, viewHolder = UserViewHolder.this;

                @Override
                public final void onViewClick(View v) {
                    // The adapter position selects the user, so the click always acts on the user
                    // now bound to this row.
                    int position = getAdapterPosition();
                    User user = dataList.get(position);
                    JSONArray items = user.getLatestPostImages();
                    switch (v.getId()) {
                        case R.id.image_view_1: {
                            int postSequence;
                            // 获取 相册帖子序号
                            postSequence = items.optJSONObject(0).optInt("seq");
                            // 查看用户相册
                            NavigationHelper.loadUser(user.getUid(), postSequence, null, null);
                            break;
                        }
                        case R.id.image_view_2: {
                            // An empty slot was cleared in bindItem, so a click on it is ignored.
                            if (((ImageView) v).getDrawable() == null) {
                                return;
                            }
                            int postSequence;
                            // 获取 相册帖子序号
                            if (items.length() >= 2) {
                                postSequence = items.optJSONObject(1).optInt("seq");
                            } else {
                                postSequence = items.optJSONObject(0).optInt("seq");
                            }
                            // 查看用户相册
                            NavigationHelper.loadUser(user.getUid(), postSequence, null, null);
                            break;
                        }
                        case R.id.image_view_3: {
                            if (((ImageView) v).getDrawable() == null) {
                                return;
                            }
                            int postSequence;
                            // 获取 相册帖子序号
                            int length = items.length();
                            // Picks the highest post index that exists, up to the third: three or
                            // more posts use index 2, two use index 1, and one uses index 0.
                            if (length >= 3) {
                                postSequence = items.optJSONObject(2).optInt("seq");
                            } else if (length >= 2) {
                                postSequence = items.optJSONObject(1).optInt("seq");
                            } else {
                                postSequence = items.optJSONObject(0).optInt("seq");
                            }
                            // 查看用户相册
                            NavigationHelper.loadUser(user.getUid(), postSequence, null, null);
                            break;
                        }
                        case R.id.avatar_view:
                            // A user with a voice clip toggles playback on an avatar tap; one
                            // without a clip opens the profile instead.
                            if (user.getVoice() != null) { // 播放语音
                                if (playingUid != user.getUid()) { // 播放新用户音频

                                    // Before switching users, a clip that is playing is paused and
                                    // its position saved, so returning to that user later resumes
                                    // from the same point.
                                    if (playingUid != -1 && player != null && player.isPlaying()) {
                                        UserViewHolder h1 = currentHolder();
                                        AudioPlayer audioPlayer;
                                        if (h1 != null) {
                                            stopPlayback(h1);
                                        } else if ((audioPlayer = player) != null) {
                                            audioPlayer.pause();
                                            savePlaybackPosition();
                                        }
                                    }

                                    // playingUid is set before the download starts, so the
                                    // download callbacks and later rebinding treat this user as
                                    // selected.
                                    playingUid = user.getUid();
                                    ApiClient.loadImage(user.getVoiceName(),
                                            new ActionConsumer(9, this),
                                            new VoiceDownloadCallback(this),
                                            new VoiceDownloadCallback(this),
                                            new VoiceDownloadCallback(this),
                                            new app.callbacks.OwnerRunnable(20, RecUserActivity.this)
                                    );
                                    break;
                                }
                                // Tapping the selected user before any player exists does nothing.
                                if (player == null) {
                                    break;
                                }
                                if (player.isPlaying()) { // 暂停播放
                                    stopPlayback(UserViewHolder.this);
                                } else { // 恢复播放
                                    resumePlayback(UserViewHolder.this, null, false);
                                }
                            } else { // 浏览用户信息
                                NavigationHelper.loadUser(user.getUid(), null, null, null);
                            }
                            break;
                        // A tap on the row's root layout opens the user's profile.
                        case R.id.item_ac_rec_user_rcy_ll: // 查看用户信息
                            NavigationHelper.loadUser(user.getUid(), null, null, null);
                            break;
                    }
                }
            }
        }

        final RecUserActivity getHostActivity() {
            return RecUserActivity.this;
        }
    }
}
