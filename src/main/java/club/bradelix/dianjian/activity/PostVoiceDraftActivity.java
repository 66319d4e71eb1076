/*
 * Lists the user's voice post drafts as a vertical, paged column of centred cards, each of which
 * can be played, paused, deleted or opened for editing. onCreate sizes the cards from the screen
 * width and builds a DraftAdapter that pages drafts from UrlUtils.getDraftList. It also registers
 * a local broadcast receiver that removes or refreshes a draft by id. All cards share one
 * AudioPlayer owned by the activity. playingPosition and playingHolder record which card currently
 * owns it, and progressMap keeps each position's paused offset so a card resumes where it stopped.
 * onPause pauses the active card, and onDestroy unregisters the receiver and releases the player.
 */
package club.bradelix.dianjian.activity;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.callbacks.ActionConsumer;
import app.callbacks.AnimatorUpdateDispatcher;
import app.callbacks.DispatchCallback;
import app.callbacks.DraftRemoveCallback2;
import app.callbacks.VoiceDraftRunnable;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.base.DYApplication;
import club.bradelix.dianjian.customview.CircleProgressView;
import club.bradelix.dianjian.customview.CircularImageView;
import club.bradelix.dianjian.customview.ImageViewWithCallbacks;
import club.bradelix.dianjian.customview.PullRefreshView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import app.account.AccountManager;
import app.listener.BaseClickListener;

import app.provider.DraftModel;
import app.provider.PermissionCallback;

import app.api.AudioPlayer;

import app.model.Pair2;

import crash.report.HttpPoster;
import crash.report.UrlUtils;

import app.ui.ActionSheetDialog;

import com.bumptech.glide.load.model.GlideUrl;

import app.post.PagedAdapter;

import androidx.core.util.Pair;

import app.transition.SharedElementTransitions;

import app.net.ImageUtils;
import app.net.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class PostVoiceDraftActivity extends BaseActivity implements DraftModel {
    @Override
    public final Class provideActivityClass() {
        return null;
    }

    public DraftAdapter adapter;
    public int coverWidth;
    public int coverHeight;
    public int horizontalMargin;
    public float density;
    public AudioPlayer player;
    public DraftUpdateReceiver updateReceiver;
    public LocalBroadcastManager localBroadcastManager;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_note_draft);
        ImageUtils.makeStatusBarTransparent(this);
        RecyclerView grid = findViewById(R.id.post_voice_draft_grid);
        int width = ImageUtils.getScreenWidth(this);
        density = ImageUtils.getScreenDensity(this);
        // Each card is 56% of the screen wide and 1.3 times as tall as it is wide, and
        // horizontalMargin centres it. On a 1080 px screen, coverWidth is (int) 604.8 = 604,
        // coverHeight is (int) 785.2 = 785, and the margin is (1080 - 604) / 2 = 238.
        coverWidth = (int) (width * 0.56);
        coverHeight = (int) (coverWidth * 1.3);
        horizontalMargin = (width - coverWidth) / 2;
        grid.setLayoutManager(new LinearLayoutManager(grid.getContext(), LinearLayoutManager.VERTICAL, false));
        PullRefreshView prv = findViewById(R.id.post_voice_draft_prv);
        // The first load asks for 30 drafts, and each later page asks for 15, per the adapter's
        // initPageSize and pageSize parameters.
        adapter = new DraftAdapter(this, prv, grid, 30, 15);
        grid.setAdapter(adapter);
        adapter.loadFirstPage(null);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("club.bradelix.dianjian.broadcast_local_update_post_draft");
        updateReceiver = new DraftUpdateReceiver();
        // Registration comes after the adapter is built because onReceive reads adapter.dataList
        // and calls adapter methods.
        localBroadcastManager.registerReceiver(updateReceiver, filter);
    }

    public final class DraftUpdateReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (!"club.bradelix.dianjian.broadcast_local_update_post_draft".equals(intent.getAction())) return;
            // A missing id extra reads as 0, and a missing remove flag is treated as an update.
            long id = intent.getLongExtra("id", 0L);
            boolean remove = intent.getBooleanExtra("remove", false);
            if (remove) {
                List<JSONObject> dataList = adapter.dataList;
                for (int i = 0; i < dataList.size(); i++) {
                    JSONObject item = dataList.get(i);
                    // The scan stops at the first null entry, so entries after a null are never
                    // matched.
                    if (item == null) break;
                    if (item.optLong("id") == id) {
                        adapter.removeAt(i);
                        break;
                    }
                }
            } else {
                // On an update, the draft is reloaded by id; if none is found, the list is left
                // unchanged.
                JSONObject note = UrlUtils.getDraftById(id);
                if (note != null) {
                    // The last position is never checked because getItemViewType treats it as the
                    // footer.
                    for (int i = 0; i < adapter.getItemCount() - 1; i++) {
                        JSONObject temp = adapter.getItem(i);
                        if (temp.optLong("id") == id) {
                            adapter.replaceAt(i, note);
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        localBroadcastManager.unregisterReceiver(updateReceiver);
        if (player != null) {
            // The player is only created lazily in startPlayback, so it is null if nothing was
            // ever played.
            player.release();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // The active card is paused only while audio is actually playing. pausePlayback saves the
        // offset for playingPosition, so returning to the screen and tapping the card resumes from
        // there.
        if (player != null && player.isPlaying()
                && player.isPlaying() && playingPosition != -1) {
            DraftAdapter.DraftViewHolder.pausePlayback(playingHolder);
        }
    }

    /**
     * -1 means no card has taken the shared player yet; both fields are written from the click
     * handler on each card switch.
     */
    public volatile int playingPosition = -1;
    public volatile DraftAdapter.DraftViewHolder playingHolder;

    public final class DraftAdapter extends PagedAdapter<JSONObject> {
        public final PostVoiceDraftActivity activity = PostVoiceDraftActivity.this;
        /**
         * Maps an adapter position to a Pair2 whose first value is the player offset saved by
         * pausePlayback; the second value is always left null.
         */
        public final HashMap<Integer, Pair2<Integer, Object>> progressMap = new HashMap<>();

        public DraftAdapter(BaseActivity activity, PullRefreshView prv, RecyclerView grid, Integer initPageSize, Integer pageSize) {
            super(activity, prv, grid, initPageSize, pageSize);
        }

        @Override
        public final ArrayList<JSONObject> fetchPosts(int lastIndex, int pageSize) {
            return UrlUtils.getDraftList(3, lastIndex, pageSize);
        }

        @Override
        public final boolean loadPrevData() {
            PostVoiceDraftActivity.this.runOnUiThread(new app.callbacks.OwnerRunnable(17, this));
            return super.loadPrevData();
        }

        @Override
        public final boolean isFooterType(int position) {
            return position == -1;
        }

        @Override
        public final int getItemCount() {
            // The count includes the last entry, which getItemViewType renders as the footer.
            return dataList.size();
        }

        /**
         * Sizes each card to coverHeight with horizontalMargin on the left and sets the inner
         * content to coverWidth, so every card is the same centred size. One ItemClickListener
         * serves the card, its voice panel and its delete button, and dispatches by view id.
         */
        public final class DraftViewHolder extends RecyclerView.ViewHolder {
            public final DraftAdapter adapter = DraftAdapter.this;
            public static final int DEFAULT_MODE = 0;
            public ValueAnimator coverAnimator;
            public CardView card;
            public RelativeLayout contentLayout;
            public ImageViewWithCallbacks cover;
            public ImageView blurImage;
            public TextView contentText;
            public FrameLayout voicePanel;
            public CircularImageView avatar;
            public ImageView playIcon;
            public CircleProgressView progressView;
            public FrameLayout deleteLayout;

            public DraftViewHolder(View itemView) {
                super(itemView);
                // The inflated layout's root must be a CardView with margin layout params, or
                // these casts throw.
                this.card = (CardView) itemView;
                ViewGroup.MarginLayoutParams centerLp = (ViewGroup.MarginLayoutParams) card.getLayoutParams();
                centerLp.height = coverHeight;
                centerLp.leftMargin = horizontalMargin;
                card.setLayoutParams(centerLp);
                contentLayout = itemView.findViewById(R.id.post_ctn_content_layout);
                ViewGroup.LayoutParams lp = contentLayout.getLayoutParams();
                lp.width = coverWidth;
                contentLayout.setLayoutParams(lp);
                cover = itemView.findViewById(R.id.post_ctn_fm_iv);
                FrameLayout position = itemView.findViewById(R.id.post_ctn_vinyl_record_layout);
                blurImage = itemView.findViewById(R.id.post_ctn_blur_cover_iv);
                contentText = itemView.findViewById(R.id.post_ctn_content_tv);
                voicePanel = itemView.findViewById(R.id.post_ctn_vp_fl);
                avatar = itemView.findViewById(R.id.post_ctn_avatar_iv);
                playIcon = itemView.findViewById(R.id.post_ctn_play_iv);
                progressView = itemView.findViewById(R.id.post_ctn_cp_view);
                TextView deleteText = itemView.findViewById(R.id.item_ac_pv_draft_time_tv);
                deleteLayout = itemView.findViewById(R.id.voice_draft_delete_fl);
                ItemClickListener itemClickListener = new ItemClickListener();
                itemView.setOnClickListener(itemClickListener);
                voicePanel.setOnClickListener(itemClickListener);
                deleteLayout.setOnClickListener(itemClickListener);
            }

            /**
             * Lazily builds this holder's cover animator, which loops from 10 to 369 linearly over
             * 5000 ms indefinitely. It creates the shared player on first use only, so the
             * player's runnable and its progress listener (every 60) stay bound to the first
             * holder that played. It then resets the player, points it at the file, posts the UI
             * update, seeks and plays. The caller must set playingPosition first, because the
             * saved offset is looked up under it.
             */
            public static void startPlayback(DraftAdapter.DraftViewHolder holder, FileInputStream fis) {
                DraftAdapter adapter = holder.getAdapter();
                PostVoiceDraftActivity activity = adapter.getActivity();
                if (holder.coverAnimator == null) {
                    holder.coverAnimator = ValueAnimator.ofFloat(10f, 369f);
                    ValueAnimator animator = holder.coverAnimator;
                    animator.setInterpolator(new LinearInterpolator());
                    animator.setDuration(5000L);
                    animator.setRepeatCount(ValueAnimator.INFINITE);
                    AnimatorUpdateDispatcher updateListener = new AnimatorUpdateDispatcher(3, holder);
                    animator.addUpdateListener(updateListener);
                }
                if (activity.player == null) {
                    activity.player = new AudioPlayer(adapter.recyclerView, new VoiceDraftRunnable(holder, 0));
                    activity.player.setProgressListener(new ActionConsumer(7, holder), 60);
                }
                activity.player.reset();
                try {
                    activity.player.setSourceDescriptor(fis.getFD());
                } catch (IOException e) {
                    // An IOException from getFD becomes an unchecked exception that escapes the
                    // click handler.
                    throw new RuntimeException(e);
                }
                adapter.activity.runOnUiThread(new VoiceDraftRunnable(holder, 1));
                Pair2<Integer, Object> progress = adapter.progressMap.get(adapter.getActivity().playingPosition);
                // resume from the position saved when this draft was paused
                if (progress != null && progress.first != null) {
                    activity.player.player.seekTo(progress.first);
                }
                activity.player.play();
            }

            /**
             * Requires a prior startPlayback on this holder and on the activity, since
             * coverAnimator and player are dereferenced without checks. The offset is stored under
             * the current playingPosition, and the map entry is created on the first pause.
             */
            public static void pausePlayback(DraftAdapter.DraftViewHolder holder) {
                holder.coverAnimator.pause();
                holder.getAdapter().getActivity().player.pause();
                DraftAdapter adapter = holder.getAdapter();
                Pair2<Integer, Object> progress = adapter.progressMap.get(adapter.getActivity().playingPosition);
                if (progress == null) {
                    progress = new Pair2<>(null, null);
                    adapter.progressMap.put(adapter.getActivity().playingPosition, progress);
                }
                progress.first = adapter.getActivity().player.getCurrentPosition();
            }

            private DraftAdapter getAdapter() {
                return DraftAdapter.this;
            }

            public final class ItemClickListener extends BaseClickListener {
                public final DraftViewHolder viewHolder = DraftViewHolder.this;
                @Override
                public final void onViewClick(View v) {
                    switch (v.getId()) {
                        case R.id.voice_draft_delete_fl:
                            // Delete reads the draft id at the holder's current adapter position.
                            // It shows an action sheet with a single "删除" (delete) item, whose
                            // callback receives that id and position.
                            int postPosition = DraftViewHolder.this.getAdapterPosition();
                            DraftAdapter adapter = getAdapter();
                            JSONObject post = adapter.dataList.get(postPosition);
                            long id = post.optLong("id");
                            ActionSheetDialog dialog = new ActionSheetDialog(adapter.activity);
                            dialog.buildDialog();
                            dialog.dialog.setCancelable(false);
                            dialog.dialog.setCanceledOnTouchOutside(true);
                            dialog.addItem("删除", new DraftRemoveCallback2(this, id, postPosition));
                            dialog.show();
                            break;
                        case R.id.post_ctn_vp_fl:
                            postPosition = DraftViewHolder.this.getAdapterPosition();
                            adapter = getAdapter();
                            post = adapter.dataList.get(postPosition);
                            String voice = post.optString("voice");
                            FileInputStream fis;
                            // Tapping the card that already owns the player toggles between pause
                            // and resume without reloading the file. The resume path calls
                            // player.play() and resumes the animator directly.
                            if (playingPosition == postPosition) {
                                if (player.isPlaying()) {
                                    pausePlayback(DraftViewHolder.this);
                                } else {
                                    player.play();
                                    coverAnimator.resume();
                                }
                            } else {
                                // The previous card must be paused before playingPosition is
                                // reassigned below, because pausePlayback files the offset under
                                // playingPosition. Reversing the order would save the old card's
                                // offset under the new position.
                                if (playingPosition != -1 && player.isPlaying()
                                        && playingPosition != -1) {
                                    pausePlayback(playingHolder);
                                }
                                playingPosition = postPosition;
                                adapter = getAdapter();
                                adapter.getActivity().playingHolder =
                                        (DraftViewHolder) adapter.recyclerView.findViewHolderForAdapterPosition(postPosition);
                                try {
                                    // The "voice" value is used as a local file path; if that file
                                    // is missing, an unchecked exception is thrown.
                                    fis = new FileInputStream(voice);
                                } catch (FileNotFoundException e) {
                                    throw new RuntimeException(e);
                                }
                                try {
                                    startPlayback(DraftViewHolder.this, fis);
                                } finally {
                                    // The stream is closed after startPlayback returns or throws.
                                    HttpPoster.closeQuietly(fis);
                                }
                            }
                            break;
                        case R.id.post_ctn_main_layout:
                            DYApplication.finishActivitiesOf(PermissionCallback.class);
                            adapter = getAdapter();
                            Intent intent = new Intent(adapter.activity, PostVoiceActivity.class);
                            String key = AccountManager.DRAFT_KEY;
                            // The selected draft JSON is stored in AccountManager under DRAFT_KEY;
                            // the intent itself carries no extras.
                            AccountManager.put(getAdapter().dataList.get(DraftViewHolder.this.getAdapterPosition()), key);
                            // These four views are paired with transition names to build the
                            // shared-element scene transition passed as the start options bundle.
                            Pair<View, String> coverPair = new Pair<>(cover, "tran_ani_post_voice_cover_iv");
                            Pair<View, String> blurPair = new Pair<>(blurImage, "tran_ani_post_voice_blur_iv");
                            Pair<View, String> txtPair = new Pair<>(contentText, "tran_ani_post_voice_content_tv");
                            Pair<View, String> volTxtPair = new Pair<>(voicePanel, "tran_ani_post_voice_vp_fl");
                            SharedElementTransitions.TransitionBuilder builder = SharedElementTransitions.makeSceneTransition(
                                    getAdapter().activity, coverPair, blurPair, txtPair, volTxtPair
                            );
                            adapter.activity.startActivity(intent, builder.toBundle());
                            break;
                    }
                }
            }
        }

        @Override
        public final void bindItem(RecyclerView.ViewHolder holder, int position) {
            DraftViewHolder newHolder = (DraftViewHolder) holder;
            JSONObject post = dataList.get(position);
            newHolder.contentText.setText(post.optString("txt"));
            String coverPath = post.optString("cover");
            Object imageSource;
            if (!AppUtils.isEmpty(coverPath)) {
                imageSource = new File(coverPath);
            } else {
                imageSource = DYApplication.userInfo.getAvatar();
            }
            ImageViewWithCallbacks cover = newHolder.cover;
            CircleProgressView progressView = newHolder.progressView;
            CircularImageView avatar = newHolder.avatar;
            ImageView blurImage = newHolder.blurImage;
            getRequestBuilder(imageSource).into(new VoiceDraftImageTarget(
                    this, cover, progressView, avatar, blurImage
            ));
        }

        private RequestBuilder getRequestBuilder(Object url) {
            RequestBuilder requestBuilder;
            // A String source is treated as a path appended to a fixed base URL and built into a
            // GlideUrl with a DispatchCallback. Any other source is cast to File and loaded as a
            // drawable.
            if (url instanceof String) {
                requestBuilder = Glide.with(PostVoiceDraftActivity.this).load(
                        new GlideUrl("https://ugc-cdn.example/" + url,
                                new DispatchCallback(7)));
            } else {
                requestBuilder = Glide.with(PostVoiceDraftActivity.this).asDrawable();
                requestBuilder.load((File) url);
            }
            return requestBuilder;
        }

        @Override
        public final int getItemViewType(int position) {
            // the last item is the footer
            if (position == dataList.size() - 1) return -1;
            // Every other position, including a list of one entry's only item, is not the footer
            // only when it isn't last; all non-last items share type 0.
            return 0;
        }

        @Override
        public final RecyclerView.ViewHolder createItemHolder(RecyclerView parent, int viewType) {
            // The view is inflated with attachToRoot false so RecyclerView can attach it itself,
            // while the parent still supplies the layout params the holder casts.
            View view = LayoutInflater.from(activity).inflate(R.layout.layout_voice_draft_item_jz, parent, false);
            return new DraftViewHolder(view);
        }

        private PostVoiceDraftActivity getActivity() {
            return PostVoiceDraftActivity.this;
        }
    }
}
