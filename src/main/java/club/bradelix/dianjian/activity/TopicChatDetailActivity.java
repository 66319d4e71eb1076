/*
 * Shows one topic chat post full-screen and plays its optional voice clip. onCreate reads the post
 * from AccountManager, fills in the author header and the cover image, and styles the description
 * from the post's formatConfig JSON. One ClickHandler serves four views and switches on view id:
 * the background closes the screen, the avatar or nickname opens the author, and the voice layout
 * lazily builds the AudioPlayer and a repeating ValueAnimator, then toggles both. audioPlayer and
 * animator are shared by the click handler, onPause, onDestroy and playStream.
 */
package club.bradelix.dianjian.activity;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.api.AudioPlayer;
import app.api.ApiClient;
import app.api.NavigationHelper;
import app.callbacks.ActionConsumer;
import app.callbacks.AnimatorUpdateDispatcher;
import app.callbacks.MultiActionCallback;
import app.callbacks.TopicChatDetailTask;
import app.callbacks.TopicChatVoiceCallback;
import app.model.TopicChat;
import app.net.AppUtils;
import app.net.ImageUtils;
import app.post.SquareFeedAdapter;
import inputcontent.CallbackDispatcher;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.base.DYApplication;
import club.bradelix.dianjian.customview.CircleProgressView;
import club.bradelix.dianjian.customview.CircularImageView;

import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONObject;

import app.account.AccountManager;
import app.listener.BaseClickListener;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

public class TopicChatDetailActivity extends BaseActivity {

    public final static int INITIAL_STATE = 0;
    /**
     * Null until the first voice click, and assigned in the same branch as animator, so code that
     * finds audioPlayer set also uses animator.
     */
    public AudioPlayer audioPlayer;
    public ImageView playIcon;
    public ValueAnimator animator;
    public CircleProgressView progressView;
    public volatile boolean playing = false;
    public TopicChat chatInfo;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageUtils.makeStatusBarTransparent(this);
        setContentView(R.layout.topic_chat_detail);
        // The stored value is cast and its fields are read at once, so a TopicChat must be stored
        // under this key before the activity starts.
        chatInfo = (TopicChat) AccountManager.get(AccountManager.TOPIC_CHAT_KEY);
        // A post without an author is shown as the current user's own, which the header lines
        // below depend on.
        if (chatInfo.user == null)
            chatInfo.user = DYApplication.userInfo;
        int width = ImageUtils.getScreenWidth(this);
        CircularImageView userIcon = (CircularImageView) findViewById(R.id.user_icon);
        ImageUtils.loadAvatar(chatInfo.user.getAvatar(), userIcon.getContext(), userIcon);
        TextView nickName = (TextView) findViewById(R.id.nickname);
        nickName.setText(chatInfo.user.getNickname());
        LinearLayout ageLayout = (LinearLayout) findViewById(R.id.age_layout);
        TextView age = (TextView) findViewById(R.id.age);
        ImageView gender = (ImageView) findViewById(R.id.gender);
        age.setText(String.valueOf(AppUtils.getAgeYears(chatInfo.user.getBirthday())));
        // Gender 1 gets the male icon and style; any other value gets the female one. Each badge
        // background repeats its text color's RGB with an added alpha byte, and the corner radius
        // is 3 dp in pixels, e.g. 9 px at density 3.
        if (chatInfo.user.getGender() == 1) {
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(3 * getResources().getDisplayMetrics().density);
            background.setColor(Color.parseColor("#335892DC"));
            ageLayout.setBackground(background);
            age.setTextColor(Color.parseColor("#5892DC"));
            gender.setImageDrawable(getResources().getDrawable(R.drawable.ic_male));
        } else {
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(3 * getResources().getDisplayMetrics().density);
            background.setColor(Color.parseColor("#33EC435E"));
            ageLayout.setBackground(background);
            age.setTextColor(Color.parseColor("#EC435E"));
            gender.setImageDrawable(getResources().getDrawable(R.drawable.ic_female));
        }
        ImageView content = (ImageView) findViewById(R.id.content);
        String imgUrl = chatInfo.cover;
        // Falls back to the author's avatar when the post has no cover.
        if (AppUtils.isEmpty(imgUrl))
            imgUrl = chatInfo.user.getAvatar();
        JSONObject config = chatInfo.formatConfig;
        TextView description = (TextView) findViewById(R.id.description);
        TextView titleView = findViewById(R.id.topic);
        Typeface typeHuakang = Typeface.createFromAsset(getAssets(), "FZKTJW.TTF");
        description.setTypeface(typeHuakang);
        // The same color, white when the key is absent, is used for both the title and the
        // description.
        int color = config.optInt("color", Color.WHITE);
        titleView.setTextColor(color);
        description.setTextColor(color);
        CharSequence t = SquareFeedAdapter.buildMentionText(ImageUtils.getFontHeight(description),
                chatInfo.content, null);
        description.setText(t);
        // Map the configured alignment code to the text gravity
        switch (config.optInt("gravity", 1)) {
            // Codes outside 1 to 5 leave the layout's gravity as it is; a missing key acts as 1,
            // left. For example, code 4 gives bottom-right.
            default:
                break;
            case 1:
                description.setGravity(Gravity.LEFT);
                break;
            case 2:
                description.setGravity(Gravity.CENTER);
                break;
            case 3:
                description.setGravity(Gravity.RIGHT);
                break;
            case 4:
                description.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
                break;
            case 5:
                description.setGravity(Gravity.BOTTOM | Gravity.LEFT);
                break;
        }
        // Requested as a square of screen width on each side, e.g. 1080 by 1080 on a 1080 px wide
        // screen.
        ImageUtils.loadRemoteBitmap(imgUrl, content.getContext(), width, width, new MultiActionCallback(this, content, 1));
        ClickHandler clickHandler = new ClickHandler();
        FrameLayout voiceWrapper = (FrameLayout) findViewById(R.id.voice_layout);
        CircularImageView voiceBackground = (CircularImageView) findViewById(R.id.voice_background);
        // One configured color, black by default, is shared by the voice button background and the
        // progress ring.
        int vpBg = config.optInt("vpBgColor", Color.BLACK);
        voiceBackground.setBgColor(vpBg);
        playIcon = (ImageView) findViewById(R.id.voice_play);
        progressView = (CircleProgressView) findViewById(R.id.progress_view);
        progressView.setColors(null, vpBg);
        // Made visible only when the post has a voice; otherwise the layout's own visibility is
        // kept.
        if (chatInfo.voice != null)
            voiceWrapper.setVisibility(View.VISIBLE);
        // One handler for all four views; onViewClick tells them apart by id.
        voiceWrapper.setOnClickListener(clickHandler);
        ((RelativeLayout) findViewById(R.id.bg_wrapper)).setOnClickListener(clickHandler);
        userIcon.setOnClickListener(clickHandler);
        nickName.setOnClickListener(clickHandler);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Both are still null if the voice button was never pressed.
        if (audioPlayer != null)
            audioPlayer.release();
        if (animator != null)
            animator.cancel();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Pauses only while playing; nothing here restarts playback, so the next voice click
        // resumes the player and the paused animator.
        if (audioPlayer != null) {
            if (audioPlayer.isPlaying()) {
                audioPlayer.pause();
                animator.pause();
            }
        }
    }

    // Plays the downloaded voice file from the given stream
    public static void playStream(TopicChatDetailActivity m, FileInputStream s) {
        // Resets the player before giving it a new source. runOnUiThread runs the task inline when
        // already on the UI thread and posts it otherwise.
        m.audioPlayer.reset();
        m.runOnUiThread(new app.callbacks.OwnerRunnable(27, m));
        try {
            m.audioPlayer.setSourceDescriptor(s.getFD());
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        m.audioPlayer.play();
    }

    /**
     * Inner class, so it reads and writes the activity's audioPlayer, animator and chatInfo
     * directly.
     */
    public final class ClickHandler extends BaseClickListener {
        public final TopicChatDetailActivity activity = TopicChatDetailActivity.this;
        @Override
        public final void onViewClick(View v) {
            switch (v.getId()) {
                default:
                    break;
                case R.id.bg_wrapper:
                    // Closes the screen, reversing an activity transition if one was set.
                    finishAfterTransition();
                    break;
                case R.id.user_icon:
                case R.id.nickname:
                    // Only the author's uid is passed; the other three arguments are null.
                    NavigationHelper.loadUser(chatInfo.user.getUid(), null, null, null);
                    break;
                case R.id.voice_layout:
                    // First press only: builds the player with a progress listener (argument 60)
                    // and the animator, then requests the voice file named by the post.
                    if (audioPlayer == null) {
                        audioPlayer = new AudioPlayer(progressView, new TopicChatDetailTask(this, 0));
                        audioPlayer.setProgressListener(new ActionConsumer(13, this), 60);
                        // Sweeps linearly from 10 to 369 every 5000 ms and repeats forever, about
                        // 71.8 units per second.
                        animator = ValueAnimator.ofFloat(10, 369);
                        animator.setInterpolator(new LinearInterpolator());
                        animator.setDuration(5000);
                        animator.setRepeatCount(ValueAnimator.INFINITE);
                        animator.addUpdateListener(new AnimatorUpdateDispatcher(7, this));
                        ApiClient.loadImage(chatInfo.getVoiceName(), new ActionConsumer(14, TopicChatDetailActivity.this),
                                new TopicChatVoiceCallback(this), new CallbackDispatcher(13, TopicChatDetailActivity.this),
                                new TopicChatVoiceCallback(this),
                                new TopicChatDetailTask(this, 1));
                    }
                    // Runs on every press, including the first, and toggles playback; a paused
                    // animator resumes from its current value instead of restarting.
                    if (audioPlayer.isPlaying()) {
                        audioPlayer.pause();
                        animator.pause();
                    } else {
                        audioPlayer.play();
                        if (animator.isPaused())
                            animator.resume();
                        else
                            animator.start();
                    }
                    break;
            }
        }

    }

    /**
     * Glide target that sets a loaded drawable on one image view; clearing the load leaves the
     * current drawable in place.
     */
    public static final class DrawableTarget extends CustomTarget<Drawable> {
        public final ImageView imageView;

        public DrawableTarget(ImageView iv) {
            super();
            imageView = iv;
        }

        @Override
        public final void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
            imageView.setImageDrawable(resource);
        }

        @Override
        public final void onLoadCleared(Drawable placeholder) {
        }
    }
}
