/*
 * Lists the saved topic-chat drafts stored in the local SQLite table as a paged vertical list,
 * newest first, and draws each card from the draft's format config, cover, text and optional voice
 * and place. Tapping a card's play button plays that draft's voice file, the delete area opens an
 * action sheet, and the card itself opens PostTopicChatActivity with a shared-element transition.
 * The activity owns one AudioPlayer shared by all cards and records which draft plays in
 * playingDraftId and each draft's position in progressMap. bindItem reads both so that recycled
 * cards show the right progress and animation state. A local broadcast receiver, registered in
 * onCreate and removed in onDestroy, replaces or drops single rows when a draft changes elsewhere.
 */
package club.bradelix.dianjian.activity;

import app.model.Pair2;
import com.bumptech.glide.RequestBuilder;
import app.model.TopicChat;

import app.account.AccountManager;
import app.listener.BaseClickListener;

import app.transition.SharedElementTransitions;

import app.api.AudioPlayer;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.callbacks.ActionConsumer;
import app.callbacks.AnimatorUpdateDispatcher;
import app.callbacks.DispatchCallback;
import app.callbacks.DraftRemoveCallback;
import app.callbacks.TopicDraftRunnable;
import app.callbacks.UiUpdateTask;

import app.provider.DraftModel;
import app.provider.PermissionCallback;

import com.bumptech.glide.load.model.GlideUrl;

import app.net.AppUtils;
import app.net.ImageUtils;

import app.post.PagedAdapter;
import app.post.SquareFeedAdapter;

import app.ui.ActionSheetDialog;

import androidx.core.util.Pair;

import crash.report.HttpPoster;
import crash.report.UrlUtils;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.base.DYApplication;
import club.bradelix.dianjian.customview.CircleProgressView;
import club.bradelix.dianjian.customview.CircularImageView;
import club.bradelix.dianjian.customview.ImageViewWithCallbacks;
import club.bradelix.dianjian.customview.PullRefreshView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

public class TopicChatDraftActivity extends BaseActivity implements DraftModel {
    public static final int defaultIndex = 0;

    public RecyclerView recyclerView;

    public DraftAdapter adapter;

    public AudioPlayer player;

    public LocalBroadcastManager localBroadcastManager;

    public DraftUpdateReceiver updateReceiver;

    /**
     * Card width in pixels, set once in onCreate as 83% of the screen width and applied to every
     * holder's card and cover request.
     */
    public int itemWidth;

    /**
     * Card height derived from itemWidth by dividing by 0.618, so cards are taller than wide; for
     * example itemWidth 896 gives 1449.
     */
    public int maxItemHeight;

    /**
     * Id of the draft whose voice was last started, or -1 when none has been started yet; it is
     * never reset to -1, so it still names a paused draft.
     */
    public volatile long playingDraftId = -1L;

    // Playback position (ms) and progress fraction per draft id
    public final HashMap<Long, Pair2<Integer, Float>> progressMap = new HashMap<>();

    @Override
    public final Class provideActivityClass() {
        return null;
    }

    /**
     * Records the player's position in milliseconds and its fraction of the duration under
     * playingDraftId, creating the map entry on first use. For example, 30000 ms into a 120000 ms
     * clip stores (30000, 0.25). It must run before playingDraftId changes, or the position is
     * filed under the wrong draft.
     */
    public static void saveProgress(TopicChatDraftActivity activity) {
        Pair2<Integer, Float> progress = activity.progressMap.get(activity.playingDraftId);
        if (progress == null) {
            activity.progressMap.put(activity.playingDraftId, progress = new Pair2<>(null, null));
        }
        progress.first = activity.player.getCurrentPosition();
        progress.second = activity.player.getCurrentPosition() * 1.0F / activity.player.player.getDuration();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_chat_draft);
        ImageUtils.makeStatusBarTransparent(this);
        recyclerView = findViewById(R.id.recycler_view);
        // With a 1080-pixel-wide screen this gives (int) 896.4 = 896, and the next line gives
        // (int) (896 / 0.618) = 1449.
        this.itemWidth = (int) (ImageUtils.getScreenWidth(this) * 0.83);
        this.maxItemHeight = (int) (this.itemWidth / 0.618);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.VERTICAL, false));
        // The adapter is stored in the field before the first page loads, because the receiver and
        // findPlayingHolder read it through the field.
        DraftAdapter adapter = this.adapter = new DraftAdapter(this, findViewById(R.id.refresh_view), recyclerView, 30, 15);
        recyclerView.setAdapter(adapter);
        adapter.loadFirstPage(null);
        RelativeLayout backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new BackClickListener());
        // Only this action is registered, and onReceive checks it again before reading extras.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("club.bradelix.dianjian.broadcast_local_update_topic_chat_draft");
        this.updateReceiver = new DraftUpdateReceiver();
        (this.localBroadcastManager = LocalBroadcastManager.getInstance(this)).registerReceiver(updateReceiver, intentFilter);
    }

    public final class BackClickListener extends BaseClickListener {

        @Override
        public final void onViewClick(View v) {
            // The same listener could be attached to other views, so only the back button's id
            // finishes the activity.
            int id = v.getId();
            if (id == R.id.back_btn) {
                TopicChatDraftActivity.this.finish();
            }
        }
    }

    public final class DraftUpdateReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            if ("club.bradelix.dianjian.broadcast_local_update_topic_chat_draft".equals(intent.getAction())) {
                // A missing id extra reads as 0.
                long id = intent.getLongExtra("id", 0L);
                boolean remove = intent.getBooleanExtra("remove", false);
                // For an update the draft is read back from the database by id and swapped into
                // the list. For a removal a fresh TopicChat with only its id set is handed to
                // removeItem.
                if (!remove) {
                    TopicChat draft = UrlUtils.queryDraft(id);
                    adapter.replaceItem(draft);
                } else {
                    TopicChat draft = new TopicChat();
                    draft.id = id;
                    adapter.removeItem(draft);
                }
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Playback is paused only when a draft has been started and the player is running. If the
        // playing card is off screen no holder is found, and nothing is paused here.
        if (player != null && player.isPlaying() && player.isPlaying() && playingDraftId != -1L) {
            DraftAdapter.DraftViewHolder playingHolder = this.findPlayingHolder();
            if (playingHolder != null) {
                DraftAdapter.DraftViewHolder.pausePlayback(playingHolder);
            }
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate; the player is released only if a playback ever
        // created it.
        this.localBroadcastManager.unregisterReceiver(updateReceiver);
        if (player != null) {
            player.release();
        }
    }

    // Holder of the draft that is currently playing, or null if it is not on screen
    public final DraftAdapter.DraftViewHolder findPlayingHolder() {
        // Linear scan of the loaded list for the draft with the playing id. A negative id skips
        // the scan, and no match leaves index at -1.
        long id = this.playingDraftId;
        int index = -1;
        if (id >= 0L) {
            for (int i = 0; i < adapter.dataList.size(); i++) {
                TopicChat draft = adapter.dataList.get(i);
                if (draft != null && draft.id == id) {
                    index = i;
                    break;
                }
            }
        }
        return (DraftAdapter.DraftViewHolder) recyclerView.findViewHolderForAdapterPosition(index);
    }

    /**
     * Pages rows out of the draft table through fetchPosts and binds them into DraftViewHolder
     * cards. The last row is reported as a footer type.
     */
    public final class DraftAdapter extends PagedAdapter<TopicChat> {
        public final TopicChatDraftActivity activity = TopicChatDraftActivity.this;

        public DraftAdapter(BaseActivity activity, PullRefreshView pullRefreshView, RecyclerView recyclerView, Integer initialSize, Integer offset) {
            super(activity, pullRefreshView, recyclerView, initialSize, offset);
        }

        public final class DraftViewHolder extends RecyclerView.ViewHolder {
            public final DraftAdapter adapter = DraftAdapter.this;

            public CardView itemCard;

            public CardView statusCard;

            public ImageViewWithCallbacks coverImage;

            public ImageView blurBackground;

            public RelativeLayout contentLayout;

            public TextView contentText;

            public TextView quotationText;

            public TextView timeText;

            public RelativeLayout deleteLayout;

            public FrameLayout playButton;

            /**
             * Every card is forced to itemWidth by maxItemHeight, whatever its content. One click
             * listener serves the play button, the delete area and the card, and tells them apart
             * by view id. The content font is loaded from the assets file for each new holder.
             */
            public DraftViewHolder(View itemView) {
                super(itemView);
                itemCard = itemView.findViewById(R.id.item_card);
                ViewGroup.LayoutParams cardParams = itemCard.getLayoutParams();
                cardParams.width = itemWidth;
                cardParams.height = maxItemHeight;
                itemCard.setLayoutParams(cardParams);
                coverImage = itemView.findViewById(R.id.cover_image);
                blurBackground = itemView.findViewById(R.id.blur_background);
                contentLayout = itemView.findViewById(R.id.content_layout);
                quotationText = itemView.findViewById(R.id.quotation_text);
                contentText = itemView.findViewById(R.id.content_text);
                timeText = itemView.findViewById(R.id.time_text);
                playButton = itemView.findViewById(R.id.play_button);
                avatarView = itemView.findViewById(R.id.avatar_view);
                playIcon = itemView.findViewById(R.id.play_icon);
                progressView = itemView.findViewById(R.id.progress_view);
                quoteLayout = itemView.findViewById(R.id.quote_layout);
                authorName = itemView.findViewById(R.id.author_name);
                statusCard = itemView.findViewById(R.id.status_card);
                deleteLayout = itemView.findViewById(R.id.delete_layout);
                DraftItemClickListener clickListener = new DraftItemClickListener();
                contentText.setTypeface(Typeface.createFromAsset(activity.getAssets(), "FZKTJW.TTF"));
                playButton.setOnClickListener(clickListener);
                deleteLayout.setOnClickListener(clickListener);
                itemCard.setOnClickListener(clickListener);
            }

            /**
             * Created lazily by the first startPlayback on this holder and kept for the holder's
             * life, so other methods must null-check it.
             */
            public ValueAnimator rotationAnimator;

            public CircularImageView avatarView;

            public ImageView playIcon;

            public CircleProgressView progressView;

            public LinearLayout quoteLayout;

            public TextView authorName;

            /**
             * Static, so the holder is passed in and reaches the adapter and activity through
             * outerAdapter. The animator sweeps 10 to 369 degrees linearly every 5 seconds without
             * end. Its start value 10 matches the resting rotation that bindItem restores. The
             * player is built only on the first call in the activity and reused afterward. Each
             * call resets it, sets the new file descriptor, and seeks to any position saved under
             * playingDraftId before play.
             */
            public static void startPlayback(DraftViewHolder holder, FileInputStream inputStream) {
                if (holder.rotationAnimator == null) {
                    holder.rotationAnimator = ValueAnimator.ofFloat(10, 10 + 359);
                    holder.rotationAnimator.setInterpolator(new LinearInterpolator());
                    holder.rotationAnimator.setDuration(5 * 1000);
                    holder.rotationAnimator.setRepeatCount(ValueAnimator.INFINITE);
                    holder.rotationAnimator.addUpdateListener(new AnimatorUpdateDispatcher(8, holder));
                }
                DraftAdapter adapter = holder.outerAdapter();
                TopicChatDraftActivity activity = adapter.getActivity();
                if (activity.player == null) {
                    activity.player = new AudioPlayer(adapter.recyclerView, new TopicDraftRunnable(holder, 0));
                    activity.player.setProgressListener(new ActionConsumer(15, holder), 60);
                }
                adapter.getActivity().player.reset();
                try {
                    adapter.getActivity().player.setSourceDescriptor(inputStream.getFD());
                } catch (IOException e) {
                    // An I/O failure while reading the descriptor is rethrown unchecked and stops
                    // playback setup.
                    throw new RuntimeException(e);
                }
                adapter.activity.runOnUiThread(new TopicDraftRunnable(holder, 1));
                TopicChatDraftActivity activity1 = adapter.getActivity();
                // The caller sets playingDraftId to the new draft before calling this method, so
                // this lookup resumes that draft where it was last paused, or from the start if it
                // has no entry.
                Pair2<Integer, Float> progress = activity1.progressMap.get(activity1.playingDraftId);
                if (progress != null && progress.first != null) {
                    adapter.getActivity().player.player.seekTo(progress.first);
                }
                adapter.getActivity().player.play();
            }

            /**
             * rotationAnimator exists only after startPlayback has run on this holder, so it is
             * paused only when present. Progress is saved after pausing so the stored position is
             * where playback stopped.
             */
            public static void pausePlayback(DraftViewHolder holder) {
                if (holder.rotationAnimator != null) {
                    holder.rotationAnimator.pause();
                }
                holder.outerAdapter().getActivity().player.pause();
                saveProgress(holder.outerAdapter().getActivity());
            }

            public final class DraftItemClickListener extends BaseClickListener {
                public final DraftViewHolder holder = DraftViewHolder.this;

                @Override
                public final void onViewClick(View v) {
                    int id = v.getId();
                    switch (id) {
                        case R.id.play_button:
                            // The adapter position picks the draft from dataList. Drafts without a
                            // voice ignore the tap.
                            int pos = DraftViewHolder.this.getAdapterPosition();
                            TopicChat item = getAdapter().dataList.get(pos);
                            if (item.voice != null) {
                                // A tap on the draft that already plays toggles it: running audio
                                // pauses and saves progress, while paused audio resumes with its
                                // animator.
                                if (TopicChatDraftActivity.this.playingDraftId == item.id) {
                                    if (TopicChatDraftActivity.this.player.isPlaying()) {
                                        pausePlayback(DraftViewHolder.this);
                                    } else {
                                        TopicChatDraftActivity.this.player.play();
                                        if (rotationAnimator != null) {
                                            rotationAnimator.resume();
                                        }
                                    }
                                } else {
                                    // Switching drafts first stops the running one. If its card is
                                    // visible, pausePlayback also pauses that card's animator. If
                                    // it is off screen, only the player is paused and its progress
                                    // saved, still under the old id.
                                    if (TopicChatDraftActivity.this.playingDraftId != -1L && TopicChatDraftActivity.this.player.isPlaying()) {
                                        DraftAdapter.DraftViewHolder prevPlaying = TopicChatDraftActivity.this.findPlayingHolder();
                                        if (prevPlaying != null) {
                                            pausePlayback(prevPlaying);
                                        } else {
                                            if (TopicChatDraftActivity.this.player != null) {
                                                TopicChatDraftActivity.this.player.pause();
                                                saveProgress(TopicChatDraftActivity.this);
                                            }
                                        }
                                    }
                                    TopicChatDraftActivity.this.playingDraftId = item.id;
                                    try {
                                        // The voice file is looked up by name in the app's files
                                        // directory. A missing file is rethrown unchecked. The
                                        // finally block closes the stream whether startPlayback
                                        // returns or throws.
                                        FileInputStream inputStream = new FileInputStream(new File(getFilesDir(), item.getVoiceName()));
                                        try {
                                            startPlayback(DraftViewHolder.this, inputStream);
                                        } finally {
                                            HttpPoster.closeQuietly(inputStream);
                                        }
                                    } catch (FileNotFoundException e) {
                                        throw new RuntimeException(e);
                                    }
                                }
                            }
                            break;
                        case R.id.delete_layout:
                            pos = DraftViewHolder.this.getAdapterPosition();
                            item = getAdapter().dataList.get(pos);

                            // Build an action sheet with a remove option
                            ActionSheetDialog actionDialog = new ActionSheetDialog(activity);
                            actionDialog.buildDialog();
                            // Back does not dismiss the sheet, but a touch outside it does. The
                            // remove callback receives both the draft and its position.
                            actionDialog.dialog.setCancelable(false);
                            actionDialog.dialog.setCanceledOnTouchOutside(true);
                            actionDialog.addItem("删除", new DraftRemoveCallback(this, item, pos));
                            actionDialog.show();
                            break;
                        case R.id.item_card:
                            DYApplication.finishActivitiesOf(PermissionCallback.class);
                            Intent intent = new Intent(activity, PostTopicChatActivity.class);
                            // The chosen draft is handed over under AccountManager.DRAFT_KEY
                            // rather than as an intent extra.
                            String flag = AccountManager.DRAFT_KEY;
                            pos = DraftViewHolder.this.getAdapterPosition();
                            item = getAdapter().dataList.get(pos);
                            AccountManager.put(item, flag);
                            // Each pair links a card view to a transition name. The receiving
                            // screen's views need the same names for the shared-element animation
                            // to match them.
                            Pair<View, String> pair1 = new Pair<>(contentText, "tran_ani_post_tpc_content_et");
                            Pair<View, String> pair2 = new Pair<>(quotationText, "tran_ani_post_tpc_quotation_tv");
                            Pair<View, String> pair3 = new Pair<>(coverImage, "tran_ani_post_tpc_bottom_bg");
                            Pair<View, String> pair4 = new Pair<>(blurBackground, "tran_ani_post_tpc_blur_bg");
                            SharedElementTransitions.TransitionBuilder transitions = SharedElementTransitions.makeSceneTransition(getAdapter().activity, pair1, pair2, pair3, pair4);
                            activity.startActivity(intent, transitions.toBundle());
                            break;
                        default:
                            break;
                    }
                }

                private DraftAdapter getAdapter() {
                    return DraftAdapter.this;
                }
            }

            private DraftAdapter outerAdapter() {
                return DraftAdapter.this;
            }
        }

        @Override
        public final DraftViewHolder createItemHolder(RecyclerView recyclerView, int viewType) {
            // Inflated with the RecyclerView as parent but not attached, so the layout params fit
            // the list.
            View itemView = LayoutInflater.from(activity).inflate(R.layout.layout_item_post_topic_chat_draft, recyclerView, false);
            return new DraftViewHolder(itemView);
        }

        @Override
        public final void bindItem(RecyclerView.ViewHolder holder, int position) {
            DraftViewHolder holder1 = (DraftViewHolder) holder;
            TopicChat item = dataList.get(position);
            JSONObject formatConfig = item.formatConfig;
            // A "full" draft lets the text area fill the whole card height. Otherwise it takes a
            // third, for example 1449 / 3 = 483 pixels. Layout params are reassigned only when the
            // height actually changes.
            boolean full = formatConfig.optBoolean("full", false);
            ViewGroup.LayoutParams contentParams = holder1.contentLayout.getLayoutParams();
            if (full && contentParams.height != maxItemHeight) {
                contentParams.height = maxItemHeight;
                holder1.contentLayout.setLayoutParams(contentParams);
            } else if (!full && contentParams.height != (maxItemHeight / 3)) {
                contentParams.height = (maxItemHeight / 3);
                holder1.contentLayout.setLayoutParams(contentParams);
            }

            // Codes 1 to 5 pick left, center, right, bottom-right and bottom-left, and 1 is the
            // default. Any other code leaves the gravity from the previous binding.
            int gravity = formatConfig.optInt("gravity", 1);
            switch (gravity) {
                case 1:
                    holder1.contentText.setGravity(Gravity.LEFT);
                    break;
                case 2:
                    holder1.contentText.setGravity(Gravity.CENTER);
                    break;
                case 3:
                    holder1.contentText.setGravity(Gravity.RIGHT);
                    break;
                case 4:
                    holder1.contentText.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
                    break;
                case 5:
                    holder1.contentText.setGravity(Gravity.BOTTOM | Gravity.LEFT);
                    break;
            }
            // The line cap is lifted before the text is set so the measurement is not limited by a
            // cap from the holder's last draft. The text area is then measured at its exact size,
            // and the line at the measured bottom becomes the new cap, so only lines that fit are
            // shown.
            holder1.contentText.setMaxLines(Integer.MAX_VALUE);
            TextView contentText = holder1.contentText;
            contentText.setText(SquareFeedAdapter.buildMentionText(ImageUtils.getFontHeight(contentText), item.content, null));
            holder1.contentLayout.measure(View.MeasureSpec.makeMeasureSpec(itemWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(contentParams.height, View.MeasureSpec.EXACTLY));
            contentText = holder1.contentText;
            contentText.setMaxLines(ImageUtils.getLineAtY(contentText, contentText.getMeasuredHeight()));
            // Quotation and content share one text color, white by default. vpBgColor, black by
            // default, tints both the avatar background and the progress ring.
            holder1.quotationText.setTextColor(formatConfig.optInt("color", Color.WHITE));
            holder1.contentText.setTextColor(formatConfig.optInt("color", Color.WHITE));
            int avatarBgColor = formatConfig.optInt("vpBgColor", Color.BLACK);
            holder1.avatarView.setBgColor(avatarBgColor);
            holder1.progressView.setColors(null, avatarBgColor);
            // Load the cover image:
            // Without a cover, the current user's avatar is loaded from the CDN
            // Otherwise, the cover file is loaded from the app's files directory
            RequestBuilder request = Glide.with(holder1.coverImage.getContext()).asBitmap();
            String cover = item.cover;
            // An empty cover name falls back to the signed-in user's avatar. Otherwise the cover
            // is read from a file of that name in the files directory.
            if (AppUtils.isEmpty(cover)) {
                String avatar = DYApplication.userInfo.getAvatar();
                request.load(new GlideUrl("https://ugc.cdn.example/" + avatar, new DispatchCallback(11)));
            } else {
                File cacheFile = new File(TopicChatDraftActivity.this.getFilesDir(), cover);
                request.load(cacheFile);
            }
            // The bitmap is requested at the card's full size. When it arrives, a draw callback is
            // attached to the cover view with the full flag captured from this binding.
            request = (RequestBuilder) request.override(itemWidth, TopicChatDraftActivity.this.maxItemHeight);
            request.into(new CustomTarget<Bitmap>() {

                @Override
                public final void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    Bitmap image = (Bitmap) resource;
                    holder1.coverImage.setImageBitmap(image);
                    holder1.coverImage.pendingDrawCallback = new UiUpdateTask(this, full, holder1, 0);
                }

                @Override
                public final void onLoadCleared(Drawable placeholder) {}
            });
            // The draft time is shown as year-month-day hour:minute with a new formatter on every
            // bind.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            holder1.timeText.setText(sdf.format(item.time));
            // The hidden play button and place row use INVISIBLE, so they keep their space in the
            // layout. The author name is set only when a place exists.
            if (item.voice == null) {
                if (holder1.playButton.getVisibility() == View.VISIBLE) {
                    holder1.playButton.setVisibility(View.INVISIBLE);
                }
            } else {
                if (holder1.playButton.getVisibility() != View.VISIBLE) {
                    holder1.playButton.setVisibility(View.VISIBLE);
                }
            }
            if (item.poi == null) {
                if (holder1.quoteLayout.getVisibility() == View.VISIBLE) {
                    holder1.quoteLayout.setVisibility(View.INVISIBLE);
                }
            } else {
                if (holder1.quoteLayout.getVisibility() != View.VISIBLE) {
                    holder1.quoteLayout.setVisibility(View.VISIBLE);
                }
                holder1.authorName.setText(item.poi.getName());
            }
            // Saved progress restores the ring's fraction. Without it the ring is cleared and the
            // play icon returns to the 10-degree resting angle the rotation animator starts from.
            Pair2<Integer, Float> progress = TopicChatDraftActivity.this.progressMap.get(item.id);
            if (progress != null) {
                holder1.progressView.setProgress(progress.second);
            } else {
                holder1.progressView.setProgress(0.0F);
                if (Float.compare(holder1.playIcon.getRotation(), 10.0F) != 0) {
                    holder1.playIcon.setRotation(10.0F);
                }
            }

            // Keep the rotation animation in step with the player:
            // it runs only on the item that is playing and is paused everywhere else
            if (TopicChatDraftActivity.this.playingDraftId == item.id) {
                if (TopicChatDraftActivity.this.player.isPlaying()) {
                    if (holder1.rotationAnimator != null && holder1.rotationAnimator.isPaused()) {
                        holder1.rotationAnimator.resume();
                    }
                } else {
                    if (holder1.rotationAnimator != null && holder1.rotationAnimator.isRunning()) {
                        holder1.rotationAnimator.pause();
                    }
                }
            } else {
                if (holder1.rotationAnimator != null && holder1.rotationAnimator.isRunning()) {
                    holder1.rotationAnimator.pause();
                }
            }

            // Status 1 hides the status card and 0 shows it. Any other status leaves the
            // visibility from the previous binding.
            if (item.status == 1 && holder1.statusCard.getVisibility() == View.VISIBLE) {
                holder1.statusCard.setVisibility(View.INVISIBLE);
            } else if (item.status == 0 && holder1.statusCard.getVisibility() != View.VISIBLE) {
                holder1.statusCard.setVisibility(View.VISIBLE);
            }
        }

        // The last position is reported as the footer type
        @Override
        public final int getItemViewType(int position) {
            // With an empty list no position matches, since size - 1 is -1.
            if (position == dataList.size() - 1) {
                return -1;
            }
            return 0;
        }

        @Override
        public final boolean isFooterType(int viewType) {
            return viewType == -1;
        }

        @Override
        public final int getItemCount() {
            return dataList.size();
        }

        private TopicChatDraftActivity getActivity() {
            return TopicChatDraftActivity.this;
        }

        @Override
        public final ArrayList<TopicChat> fetchPosts(int offset, int size) {
            ArrayList<TopicChat> dataList = new ArrayList<>();
            String[] selectionArgs = {String.valueOf(offset), String.valueOf(size)};
            Cursor cursor = DYApplication.database.rawQuery("select * from zy_topic_chat_draft order by time desc limit ?, ?", selectionArgs);
            if (cursor.moveToFirst()) {
                do {
                    try {
                        TopicChat draft = UrlUtils.readDraft(cursor);
                        dataList.add(draft);
                    } catch (JSONException e) {
                        cursor.close();
                        throw new RuntimeException(e);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            return dataList;
        }
    }

}
