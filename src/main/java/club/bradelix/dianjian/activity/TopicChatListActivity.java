/*
 * Lists the user's own topic monologues as tall cards in a vertical RecyclerView, paged through
 * ChatListAdapter with pull-to-refresh. One AudioPlayer is shared by all cards, together with the
 * playingPosition/playingHolder pair, while playerStates keeps each position's paused offset and
 * progress so a card resumes where it stopped. A location update passes through several steps
 * keyed on selectedPosition: the permission result, a local location broadcast caught by
 * LocationReceiver, SelectLocationActivity, then onActivityResult. A toolbar sheet changes
 * statusFilter, which fetchPosts sends with every page request.
 */
package club.bradelix.dianjian.activity;

import app.model.Holder;
import app.model.LocationInfo;
import app.model.Pair2;
import app.model.PoiInfo;
import app.model.TopicChat;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.AudioPlayer;
import app.api.ApiClient;
import app.api.LocationHelper;
import app.api.LocationJson;
import app.api.ResponseCallback;
import app.api.ResponseHandler;

import app.callbacks.ActionTask2;
import app.callbacks.AnimatorUpdateDispatcher;
import app.callbacks.BitmapConsumer;
import app.callbacks.DispatchCallback;
import app.callbacks.ReplyRefreshTask;
import app.callbacks.SwitchCallback;
import app.callbacks.TopicChatAnimationRunnable;
import app.callbacks.TopicChatCallback;
import app.callbacks.TopicChatUpdateTask;
import app.callbacks.TopicReplyCallback;
import app.callbacks.ValueConsumer;
import app.callbacks.VoiceDownloadCallable;

import app.net.HttpRequest;
import app.net.ImageUtils;
import app.net.AppUtils;

import app.post.PagedAdapter;
import app.post.SquareFeedAdapter;

import app.ui.ActionSheetDialog;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.base.DYApplication;
import club.bradelix.dianjian.customview.CircleProgressView;
import club.bradelix.dianjian.customview.CircularImageView;
import club.bradelix.dianjian.customview.ImageViewWithCallbacks;
import club.bradelix.dianjian.customview.PullRefreshView;

import crash.report.UrlUtils;

import inputcontent.CallbackDispatcher;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.transition.SharedElementTransitions;

import androidx.core.util.Pair;

import app.account.AccountManager;
import app.listener.BaseClickListener;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 包装话题个人发表的独白列表界面，有且只需要 {@link TopicChatDetailActivity} 实现转场动画，并进入独白的详情界面
 */
public class TopicChatListActivity extends BaseActivity {

    public static final int DEFAULT_FLAGS = 0;

    public volatile boolean isRequesting = false;

    public RecyclerView chatRecyclerView;
    public ChatListAdapter chatAdapter;

    /**
     * Card size in pixels, computed once in onCreate and read by every ChatViewHolder and by
     * bindItem, so it must be set before the adapter creates any holder.
     */
    public int itemWidth, itemHeight;

    /**
     * Created lazily by the first startPlayback and shared by every card; it stays null until a
     * voice clip has been played.
     */
    public AudioPlayer audioPlayer;

    // 当前正在播放语音的位置及其 ViewHolder
    public volatile int playingPosition = -1;
    /**
     * Holder of the card at playingPosition; pausePlayback is called on it when another card
     * starts or the activity pauses.
     */
    public volatile ChatListAdapter.ChatViewHolder playingHolder;

    /**
     * Null means no status is sent with a page request; the toolbar sheet labels its item by
     * whether this is null.
     */
    public Integer statusFilter = null;

    public LocationReceiver locationReceiver;
    public LocalBroadcastManager localBroadcastManager;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 加载 UI
        setContentView(R.layout.topic_list_swipe_card);
        // 调整状态栏
        ImageUtils.makeStatusBarTransparent(this);

        localBroadcastManager=LocalBroadcastManager.getInstance(this);
        // The same action string is checked again in LocationReceiver, so both must change
        // together.
        var intentFilter=new IntentFilter("club.bradelix.dianjian.broadcast_local_location_result");
        locationReceiver=new LocationReceiver();
        localBroadcastManager.registerReceiver(locationReceiver,intentFilter);

        // 初始化 RecyclerView
        chatRecyclerView = findViewById(R.id.topic_list_swipe_card_rv);

        // On a 1080 px wide screen the card is (int)(1080 * 0.83) = 896 px wide and (int)(896 /
        // 0.618) = 1449 px tall.
        itemWidth = (int) (ImageUtils.getScreenWidth(this) * 0.83);
        itemHeight = (int) (itemWidth / 0.618);

        // Orientation 1 is RecyclerView.VERTICAL, and the list is not reversed.
        chatRecyclerView.setLayoutManager(new LinearLayoutManager(chatRecyclerView.getContext(), 1, false));

        // 加载数据
        var refreshView = (PullRefreshView) findViewById(R.id.topic_list_swipe_card_prv);
        // Created after itemWidth and itemHeight are set, because the holders it creates read them
        // in their constructor.
        chatAdapter = new ChatListAdapter(this, refreshView,
                chatRecyclerView, 30, 15);
        chatRecyclerView.setAdapter(chatAdapter);
        // 初始加载独白
        chatAdapter.loadFirstPage(null);

        // 添加事件监听器
        var base_click_listener = new ToolbarClickListener();
        findViewById(R.id.topic_toolbar_show_status_button_fl)
                .setOnClickListener(base_click_listener);
        findViewById(R.id.topic_toolbar_back_btn_rl)
                .setOnClickListener(base_click_listener);
    }

    // 定位权限的申请结果
    @Override
    public final void onResult(int requestCode, boolean hasPermission) {
        // A denied permission resets selectedPosition so LocationReceiver ignores any later
        // location broadcast; a granted one starts a fix whose result arrives as that broadcast.
        if (requestCode == 7) {
            if (!hasPermission) {
                selectedPosition=-1;
            }else{
                LocationHelper.startLocation();
            }
        }
    }

    /**
     * Turns a location broadcast into a place-picker screen, but only while a card is waiting for
     * a new location.
     */
    public final class LocationReceiver extends BroadcastReceiver{
        @Override
        public final void onReceive(Context context, Intent intent){
            var action=intent.getAction();
            // When selectedPosition is -1 the broadcast is dropped, so a location that no card
            // asked for never opens the picker.
            if("club.bradelix.dianjian.broadcast_local_location_result".equals(action)&&selectedPosition!=-1){
                // Kept in a field because onActivityResult later combines it with the chosen
                // place.
                selectedLocation=(LocationInfo) intent.getSerializableExtra("location");
                if(selectedLocation==null){
                    return;
                }
                // Request code 13 is what onActivityResult matches to finish the update.
                Intent it=new Intent(TopicChatListActivity.this,SelectLocationActivity.class);
                it.putExtra("location",selectedLocation);
                startActivityForResult(it,13);
            }
        }
    }
    /**
     * Position of the card whose location is being updated, or -1 when none is; LocationReceiver
     * and onActivityResult both read it.
     */
    public volatile int selectedPosition=-1;
    /**
     * The card whose location is being removed, or -1; only one removal runs at a time.
     */
    public volatile int pendingPosition = -1;
    /**
     * Last location received from the broadcast; sent together with the picked place in the update
     * request.
     */
    public LocationInfo selectedLocation;
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        if(requestCode==13){
            // A cancelled pick returns here without sending any request.
            if(resultCode!=RESULT_OK)return;
            var selectedPoi=(PoiInfo) data.getSerializableExtra("poi");
            dismissTip();
            // The card is taken from selectedPosition, so that field must still hold the position
            // the update began on.
            var r=chatAdapter.getItem(selectedPosition);
            // The request body is built from both the received location and the picked place; the
            // last argument clears selectedPosition and hides the loading view, ending the update.
            ApiClient.updateChatLocation(r.id,
                 LocationJson.buildLocationJson(selectedLocation,selectedPoi),
                    new TopicChatUpdateTask(this,selectedPoi,r,0),
                    new CallbackDispatcher(14,this)
                    ,() -> { selectedPosition = -1; hideLoading(); });
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The player exists only after a clip has been played, hence the null check.
        if (audioPlayer != null)
            audioPlayer.release();
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        localBroadcastManager.unregisterReceiver(locationReceiver);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Pauses the playing card when the activity leaves the foreground, which also saves the
        // player's offset for later resumption.
        if (audioPlayer != null && audioPlayer.isPlaying() && audioPlayer.isPlaying() && playingPosition != -1)
            ChatListAdapter.ChatViewHolder.pausePlayback(playingHolder);
    }

    // 显示独白的列表
    public final class ChatListAdapter extends PagedAdapter<TopicChat> {
        /**
         * Both fields point to the enclosing activity.
         */
        public final TopicChatListActivity outer = TopicChatListActivity.this, activity = TopicChatListActivity.this;

        /**
         * Guard for updateChatStatus: while true, further status requests are not sent.
         */
        public volatile boolean isUpdating = false;
        public volatile boolean isLoadingMore = false;
        /**
         * Set while a request ending a monologue's chats runs, so a second tap sends nothing.
         */
        public volatile boolean clearing = false;

        // 每个位置的语音播放进度：first 为播放器的位置，second 为进度条的值
        public final HashMap<Integer, Pair2<Integer, Float>> playerStates = new HashMap<>();

        /**
         * initSize and loadStep are handed to PagedAdapter unchanged; onCreate passes 30 and 15.
         */
        public ChatListAdapter(BaseActivity activity, PullRefreshView pp, RecyclerView rv, Integer initSize, Integer loadStep) {
            super(activity, pp, rv, initSize, loadStep);
        }

        // 加载数据
        @Override
        public final ArrayList<TopicChat> fetchPosts(int offset, int step) {
            // Read once, so one page uses one filter even if the toolbar changes it meanwhile.
            Integer status = statusFilter;

            var holder = new Holder<ArrayList<TopicChat>>();
            // Starts as an empty list, so if nothing replaces it the caller receives an empty page
            // rather than null.
            holder.value = new ArrayList<>(0);

            var hr = new HttpRequest("https://api.app.example/topic/chat/list/self");
            hr.method = "POST";
            // With no filter the status parameter is added with a null value.
            hr.addParam("status", status == null ? null : status.toString());
            hr.addParam("offset", String.valueOf(offset));
            hr.jsonCallback = new ResponseHandler(holder, 9);
            hr.exceptionCallback = null;
            hr.onFinally = null;
            hr.execute();

            // Returns whatever the response handler left in holder.value once execute returns.
            return holder.value;
        }

        // 实现下拉刷新的控制逻辑
        @Override
        public final boolean loadPrevData() {
            // Posts an extra task to the UI thread before the base class performs the refresh and
            // supplies the result.
            TopicChatListActivity.this.runOnUiThread(new ActionTask2(0, this));
            return super.loadPrevData();
        }

        public final class ChatViewHolder extends RecyclerView.ViewHolder {
            public static final int DEFAULT_VALUE = 0;
            /**
             * Both fields point to the enclosing adapter.
             */
            public final ChatListAdapter adapter = ChatListAdapter.this, outer = ChatListAdapter.this;

            public static final int HOLDER_FLAGS = 0;

            // 卡片顶级 View、封面图片、标题、内容和时间日期
            public CardView cardView;

            public ImageViewWithCallbacks avatarImage;
            public ImageView coverImage;
            public TextView titleText;
            public TextView contentText;
            public TextView replyCountText;
            public TextView timeText;
            public LinearLayout locationLayout;
            public TextView locationText;

            // 播放语音讨论客的相关组件
            public CircularImageView avatarView;
            public ImageView playIcon;
            public CircleProgressView progressView;
            public ValueAnimator progressAnimator;
            public FrameLayout playLayout;
            public RelativeLayout imageContainer;
            public CardView statusCard;
            public RelativeLayout menuLayout;

            /**
             * Holds one card's views; the shared click listener tells the card, menu and play area
             * apart by view id.
             */
            public ChatViewHolder(View itemView) {
                super(itemView);

                //region * 初始化所有子控件
                // 调整好封面的长宽值
                cardView = itemView.findViewById(R.id.topic_list_swipe_card_card_view);
                // Forces every card to the size computed in onCreate, whatever the layout
                // declares.
                var lp = cardView.getLayoutParams();
                lp.width = itemWidth;
                lp.height = itemHeight;
                cardView.setLayoutParams(lp);

                avatarImage = itemView.findViewById(R.id.topic_list_swipe_card_go_btn_civ);
                coverImage = itemView.findViewById(R.id.topic_list_swipe_card_cover_civ);
                imageContainer = itemView.findViewById(R.id.topic_list_swipe_card_vp_background_rl);
                titleText = itemView.findViewById(R.id.topic_list_swipe_card_title_tv);
                contentText = itemView.findViewById(R.id.topic_list_swipe_card_content_tv);
                timeText = itemView.findViewById(R.id.topic_list_swipe_card_time_tv);
                replyCountText=itemView.findViewById(R.id.topic_list_swipe_card_reply_count_tv);
                // 语音部分
                playLayout = itemView.findViewById(R.id.topic_list_swipe_card_vp_fl);
                avatarView = itemView.findViewById(R.id.topic_list_swipe_card_vp_civ);
                playIcon = itemView.findViewById(R.id.topic_list_swipe_card_vp_play_state_icon_iv);
                progressView = itemView.findViewById(R.id.topic_list_swipe_card_vp_play_progress_cpv);

                statusCard=itemView.findViewById(R.id.topic_swipe_chat_status_card);
                menuLayout=itemView.findViewById(R.id.topic_swipe_chat_menu_layout);
                locationLayout=itemView.findViewById(R.id.topic_locaion_bar_select_location_layout);
                locationText=itemView.findViewById(R.id.topic_locaion_bar_city_tv);
                //endregion * 初始化所有子控件

                // 设置字体
                contentText.setTypeface(Typeface.createFromAsset(ChatListAdapter.this.activity.getAssets(), "FZKTJW.TTF"));

                //region * 事件监听器挂载
                var itemClickListener = new ItemClickListener();
                // One listener instance serves all three views; the menu view's listener is
                // replaced on its first tap.
                playLayout.setOnClickListener(itemClickListener);
                menuLayout.setOnClickListener(itemClickListener);
                cardView.setOnClickListener(itemClickListener);
                //endregion * 事件监听器挂载
            }

            /**
             * Gives the nested listener and static helpers a route from a holder to its adapter.
             */
            final ChatListAdapter getAdapter(){
                return ChatListAdapter.this;
            }

            public final class ItemClickListener extends BaseClickListener {
                public final ChatViewHolder holder = ChatViewHolder.this;

                @Override
                public final void onViewClick(View v) {
                    switch (v.getId()) {
                        case R.id.topic_list_swipe_card_card_view:
                            // The chat is looked up by the holder's current adapter position at
                            // click time, not by the position it was bound at.
                            var target = getAdapter().dataList.get(getAdapterPosition());
                            var it = new Intent(ChatListAdapter.this.activity, TopicChatDetailActivity.class);
                            // The chat is handed to the detail screen through AccountManager; the
                            // intent itself carries no extras.
                            AccountManager.put(
                                    getAdapter().dataList.get(getAdapterPosition())
                                    , AccountManager.TOPIC_CHAT_KEY);
                            // 共享元素：内容文字，有语音时再加上播放区域
                            Pair[] pairs;
                            // Index 1 holds the play area only when the chat has a voice clip, so
                            // the array is sized to exactly the shared elements it holds.
                            if(target.voice!=null){
                                pairs=new Pair[2];
                                pairs[1]=new Pair<>(playLayout,"tran_ani_swipe_card_vp_fl");
                            }else{
                                pairs=new Pair[1];
                            }
                            // The content text is always shared, at index 0.
                            pairs[0]=new Pair<>(contentText,"tran_ani_swipe_card_content_tv");
                            SharedElementTransitions.TransitionBuilder tb=SharedElementTransitions.makeSceneTransition(getAdapter().activity,pairs);
                            ChatListAdapter.this.activity.startActivity(it, tb.toBundle());
                            break;
                        case R.id.topic_swipe_chat_menu_layout:
                            var pos = getAdapterPosition();
                            // Replaces the ItemClickListener on the menu view, so from here on
                            // taps on it open the action sheet directly.
                            menuLayout.setOnClickListener(new TopicChatActionListener(this) {
                                @Override
                                public final void onViewClick(View v) {
                                    // Read at tap time so the sheet acts on the item the holder
                                    // shows now.
                                    var current = getAdapterPosition();
                                    var chat = dataList.get(current);
                                    var dialog=new ActionSheetDialog(ChatListAdapter.this.activity);
                                    dialog.buildDialog();
                                    dialog.dialog.setCancelable(false);
                                    dialog.dialog.setCanceledOnTouchOutside(true);
                                    // The first item reads close when status is 1 and open
                                    // otherwise.
                                    dialog.addItem((chat.status.intValue()==1?"关闭":"开启")
                                            ,new TopicReplyCallback(current,0,this,chat));
                                    dialog.addItem("结束所有进行中的聊天",new SwitchCallback(this,chat,6));
                                    dialog.addItem("更新定位",new TopicChatCallback(current,this));
                                    // The remove-location item is offered only when the chat has a
                                    // location.
                                    if(chat.location!=null){
                                        dialog.addItem("删除定位",new TopicReplyCallback(current,this,chat));
                                    }
                                    // Delete is offered only when status is 0.
                                    if(chat.status.intValue()==0)
                                        dialog.addItem("删除",new TopicReplyCallback(current,2,this,chat));
                                    dialog.show();
                                }
                            });
                            // The tap that set the sheet's listener opens the sheet too.
                            menuLayout.performClick();
                            break;
                        case R.id.topic_list_swipe_card_vp_fl:
                            // Tapping the playing card toggles pause and resume; tapping another
                            // card stops the current one and starts loading the new clip.
                            var position = getAdapterPosition();
                            var chat = getAdapter().dataList.get(position);
                            if (chat.voice == null)
                                break;
                            // Resuming needs both the shared player and this holder's animator,
                            // which exist only after startPlayback has run.
                            if (playingPosition == position) {
                                if (audioPlayer == null || progressAnimator == null)
                                    break;
                                if (audioPlayer.isPlaying())
                                    pausePlayback(ChatViewHolder.this);
                                else {
                                    audioPlayer.play();
                                    progressAnimator.resume();
                                }
                            } else {
                                // Pauses the previous card first, which stores its offset in
                                // playerStates under the old playingPosition before that value is
                                // overwritten.
                                if (playingPosition != -1 && audioPlayer != null && audioPlayer.isPlaying() && playingPosition != -1)
                                    pausePlayback(playingHolder);
                                // playingPosition and playingHolder are set before the download
                                // begins, so startPlayback later reads the new position.
                                playingPosition = position;
                                playingHolder = (ChatViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
                                // Starts fetching the clip by its voice name; the callbacks given
                                // here handle the result.
                                ApiClient.loadImage(chat.getVoiceName()
                                        , new ValueConsumer(ChatViewHolder.this, 1)
                                        , new VoiceDownloadCallable(this)
                                        , new CallbackDispatcher(16, ChatViewHolder.this)
                                        , new VoiceDownloadCallable(this)
                                        , new ReplyRefreshTask(this, 0));
                            }
                            break;
                    }
                }

                private ChatViewHolder getHolder(){
                    return ChatViewHolder.this;
                }

                // 请求修改独白的状态，同一时间只发起一个请求
                public static void updateChatStatus(ItemClickListener instance, long tid, int status, Runnable updater){
                    // Only one status request runs at a time: the flag is checked and then set
                    // before the request starts, and nothing in this method clears it, so the flag
                    // must be reset once the request ends for a later update to be sent.
                    if(!instance.getHolder().getAdapter().isUpdating){
                        instance.getHolder().getAdapter().isUpdating=true;
                        instance.getHolder().getAdapter().getOuterActivity().dismissTip();
                        var hr=new HttpRequest("https://api.app.example/topic/chat/status");
                        hr.method="POST";
                        hr.addParam("id",String.valueOf(tid));
                        hr.addParam("status",String.valueOf(status));
                        hr.jsonCallback=new ResponseCallback(16,updater);
                        hr.errorCallback=new DispatchCallback(20);
                        hr.exceptionCallback=null;
                        hr.onFinally=new ReplyRefreshTask(instance,1);
                        hr.start();
                    }
                }
            }

            private ChatListAdapter getOuterAdapter() {
                return ChatListAdapter.this;
            }

            /**
             * Pauses the animator and the player, then records the player's offset for the current
             * playingPosition, creating an empty entry when none exists; both the holder's
             * animator and the shared player must already exist.
             */
            public static void pausePlayback(ChatViewHolder holder) {
                holder.progressAnimator.pause();
                holder.getOuterAdapter().getOuterActivity().audioPlayer.pause();
                // The key is the activity's playingPosition, not the holder's own position, so the
                // offset is stored for the card that is playing.
                var state = holder.getOuterAdapter().playerStates.get(holder.getOuterAdapter().getOuterActivity().playingPosition);
                if (state == null) {
                    state = new Pair2<>(null, null);
                    holder.getOuterAdapter().playerStates
                            .put(holder.getOuterAdapter().getOuterActivity().playingPosition, state);
                }
                // Only first is written here; second, the ring progress, is left as it was.
                state.first = holder.getOuterAdapter().getOuterActivity().audioPlayer.getCurrentPosition();

            }

            /**
             * A non-null stream switches the player to a new clip; null keeps the current source
             * and just resumes it.
             */
            public static void startPlayback(ChatViewHolder holder, FileInputStream sourceDescriptor) {
                if (holder.progressAnimator == null) {
                    // Created once per holder and reused: it sweeps 10 to 369 over 5000 ms with
                    // linear timing and repeats until ended.
                    holder.progressAnimator = ValueAnimator.ofFloat(10.0F, 369.0F);
                    holder.progressAnimator.setInterpolator(new LinearInterpolator());
                    holder.progressAnimator.setDuration(5000L);
                    holder.progressAnimator.setRepeatCount(ValueAnimator.INFINITE);
                    holder.progressAnimator.addUpdateListener(new AnimatorUpdateDispatcher(9, holder));
                }

                //region * 初始化播放器
                if (holder.getOuterAdapter().getOuterActivity().audioPlayer == null) {
                    // Created once for the whole activity, so every card shares this player and
                    // its progress listener.
                    holder.getOuterAdapter().getOuterActivity().audioPlayer = new AudioPlayer(holder.getOuterAdapter().recyclerView, new TopicChatAnimationRunnable(holder, 0));
                    holder.getOuterAdapter().getOuterActivity().audioPlayer.setProgressListener(new ValueConsumer(holder, 0), 60);
                }
                // Reset comes first so the new descriptor replaces the previous clip.
                if (sourceDescriptor != null) {
                    holder.getOuterAdapter().getOuterActivity().audioPlayer.reset();
                    try {
                        holder.getOuterAdapter().getOuterActivity().audioPlayer.setSourceDescriptor(sourceDescriptor.getFD());
                    } catch (IOException e) {
                        // A failure to read the descriptor is rethrown unchecked, so playback does
                        // not start.
                        throw new RuntimeException(e);
                    }
                }
                //endregion * 初始化播放器

                holder.getOuterAdapter().activity.runOnUiThread(new TopicChatAnimationRunnable(holder, 1));

                // 从上次暂停的位置继续播放
                var state = holder.getOuterAdapter().playerStates.get(holder.getOuterAdapter().getOuterActivity().playingPosition);
                // Seeking happens after any new source is set, so a saved offset applies to the
                // clip now loaded; with no saved entry the clip starts from the beginning.
                if (state != null && state.first != null)
                    holder.getOuterAdapter().getOuterActivity().audioPlayer.player.seekTo(state.first);
                holder.getOuterAdapter().getOuterActivity().audioPlayer.play();
            }
       }

        @Override
        public final boolean isFooterType(int viewType) {
            // -1 is the type getItemViewType returns for the last row.
            return viewType == -1;
        }

        @Override
        public final RecyclerView.ViewHolder createItemHolder(RecyclerView viewGroup, int viewType) {
            // Every row, the last one included, is built as a ChatViewHolder from the same layout.
            return new ChatViewHolder(
                    LayoutInflater.from(activity).inflate(R.layout.post_detail_eight_image_item, viewGroup, false)
            );
        }

        // 具体数据接入方法
        @Override
        public final void bindItem(RecyclerView.ViewHolder viewHolder, int position) {
            var holder = (ChatViewHolder) viewHolder;
            var data = dataList.get(position);

            var formatConfig = data.formatConfig;

            //region * 设置字符串的颜色、背景色和封面的长、宽值
            var full = formatConfig.optBoolean("full", false);
            // The cover area is itemHeight tall when full is set and one third of it otherwise,
            // for example 1449 or 483 px; the layout is touched only when the height differs,
            // since recycled holders often already have the right one.
            var p = holder.imageContainer.getLayoutParams();
            if (full && p.height != itemHeight) {
                p.height = itemHeight;
                holder.imageContainer.setLayoutParams(p);
            } else if (!full && p.height != itemHeight / 3) {
                p.height = itemHeight / 3;
                holder.imageContainer.setLayoutParams(p);
            }
            // The line limit is lifted before the text is set, so the measurement below is not
            // held back by a limit left from an earlier bind.
            holder.contentText.setMaxLines(Integer.MAX_VALUE);
            holder.contentText.setText(SquareFeedAdapter.buildMentionText(
                    ImageUtils.getFontHeight(holder.contentText),
                    data.content,
                    null)
            );

            // 计算出合适的最大行数
            holder.imageContainer.measure(
                    View.MeasureSpec.makeMeasureSpec(itemWidth, View.MeasureSpec.EXACTLY)
                    , View.MeasureSpec.makeMeasureSpec(p.height, View.MeasureSpec.EXACTLY));
            // Measures the cover area exactly at the card width and the height chosen above, then
            // limits the text to the lines that fit in its measured height.
            holder.contentText.setMaxLines(ImageUtils.getLineAtY(holder.contentText, holder.contentText.getMeasuredHeight()));

            // Title and content share one color, opaque white by default.
            holder.titleText.setTextColor(formatConfig.optInt("color", 0xffffffff));
            holder.contentText.setTextColor(formatConfig.optInt("color", 0xffffffff));
            // 1 左、2 居中、3 右、4 右下、5 左下
            switch (formatConfig.optInt("gravity", 1)) {
                case 1:
                    holder.contentText.setGravity(Gravity.LEFT);
                    break;
                case 2:
                    holder.contentText.setGravity(Gravity.CENTER);
                    break;
                case 3:
                    holder.contentText.setGravity(Gravity.RIGHT);
                    break;
                case 4:
                    holder.contentText.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
                    break;
                case 5:
                    holder.contentText.setGravity(Gravity.LEFT | Gravity.BOTTOM);
                    break;
            }

            // One background color, opaque black by default, is applied to both the avatar circle
            // and the progress ring.
            var vpColor=formatConfig.optInt("vpBgColor", 0xff000000);
            holder.avatarView.setBgColor(vpColor);
            holder.progressView.setColors(null,vpColor);
            //endregion * 设置字符串的颜色、背景色和封面的长、宽值

            //region * 设置头像、封面、时间日期
            var avatar = data.cover;
            // When the chat has no cover, the current user's avatar is loaded in its place.
            avatar = UrlUtils.resolveUrl(AppUtils.isEmpty(avatar) ? DYApplication.userInfo.getAvatar() : avatar);
            ImageUtils.loadRemoteBitmap(
                    avatar
                    , holder.avatarImage.getContext()
                    , itemWidth
                    , itemHeight
                    , new BitmapConsumer(this, holder, full, 0));
            // A new formatter is made on each bind and uses the device's default locale.
            holder.timeText.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(data.time));
            holder.replyCountText.setText(String.valueOf(data.chatCount));
            LocationInfo dl=data.location;
            // The bar is shown only when a place name exists; otherwise it is made invisible,
            // keeping its space in the layout.
            if(dl!=null&&!AppUtils.isEmpty(dl.getPoi())){
                if(holder.locationLayout.getVisibility()!=View.VISIBLE)
                    holder.locationLayout.setVisibility(View.VISIBLE);
                // A city equal to the place name is shown once; city A with place B reads A·B.
                var loc=dl.getCity().equals(dl.getPoi())?dl.getCity():dl.getCity()+"·"+dl.getPoi();
                holder.locationText.setText(loc);
            }else{
                // The visibility is compared first so a view is updated only when its state
                // actually changes.
                if(holder.locationLayout.getVisibility()==View.VISIBLE)
                    holder.locationLayout.setVisibility(View.INVISIBLE);
            }
            // Cards without a clip keep the play area's space but hide it.
            if(data.voice==null){
                if(holder.playLayout.getVisibility()==View.VISIBLE)
                    holder.playLayout.setVisibility(View.INVISIBLE);
            }else if(holder.playLayout.getVisibility()!=View.VISIBLE){
                holder.playLayout.setVisibility(View.VISIBLE);
            }
            //endregion * 设置头像、封面、时间日期

            //region * 加载播放语音讨论客的控制器
            var player = playerStates.get(position);
            // Restores the saved ring progress for this position, or 0 for a position never
            // played, since holders are reused across positions.
            if (player != null)
                holder.progressView.setProgress(player.second);
            else holder.progressView.setProgress(0.0F);
            // The animator runs only on the card at playingPosition while the player is playing;
            // every other card that reuses a holder has its animator ended.
            if (playingPosition == position) {
                if (audioPlayer.isPlaying()) {
                    if (holder.progressAnimator != null && !holder.progressAnimator.isStarted())
                        holder.progressAnimator.start();
                } else {
                    if (holder.progressAnimator != null && holder.progressAnimator.isStarted())
                        holder.progressAnimator.end();
                }
            } else if (holder.progressAnimator != null && holder.progressAnimator.isStarted()) {
                holder.progressAnimator.end();
            }
            //endregion * 加载播放语音讨论客的控制器

            //region * 设置独白状态的变化
            var statusVal=data.status;
            // The status card is shown for status 1 and hidden for status 0; other values leave it
            // unchanged.
            if(statusVal.intValue()==1&&holder.statusCard.getVisibility()!=View.VISIBLE){
                holder.statusCard.setVisibility(View.VISIBLE);
            }else if(statusVal.intValue()==0&&holder.statusCard.getVisibility()==View.VISIBLE){
                holder.statusCard.setVisibility(View.INVISIBLE);
            }
            //endregion * 设置独白状态的变化
        }

        @Override
        public final int getItemCount() {
            return dataList.size();
        }

        // 对话界面中，除最后一个 item 为加载 item 之外，其余的与普通 item 无异
        @Override
        public final int getItemViewType(int position) {
            // Position 2 of a three-item list gets type -1 and is treated as the footer by
            // isFooterType.
            if (position == dataList.size() - 1)
                return -1;
            return 0;
        }

        final TopicChatListActivity getOuterActivity() {
            return TopicChatListActivity.this;
        }
    }

    /**
     * Handles the toolbar's two buttons: the filter sheet and back.
     */
    public final class ToolbarClickListener extends BaseClickListener {
        public final TopicChatListActivity activity = TopicChatListActivity.this, outer = TopicChatListActivity.this;
        @Override
        public final void onViewClick(View view) {
            switch (view.getId()) {
                // The sheet's cancel setting blocks dismissal by the back key, while a touch
                // outside still closes it.
                case R.id.topic_toolbar_show_status_button_fl:
                    var dialog=new ActionSheetDialog(TopicChatListActivity.this);
                    dialog.buildDialog();
                    dialog.dialog.setCancelable(false);
                    dialog.dialog.setCanceledOnTouchOutside(true);
                    // The item reads show opened only while statusFilter is null and show all
                    // otherwise.
                    dialog.addItem(statusFilter==null?"仅看已开启的独白":"查看全部",new CallbackDispatcher(15,this));
                    dialog.show();
                    break;
                // Finishing triggers onDestroy, which releases the player and unregisters the
                // location receiver.
                case R.id.topic_toolbar_back_btn_rl:
                    finish();
                    break;
            }
        }
    }
}
