/*
 * Fragment that shows topic-chat cards in a RecyclerView, filtered by saved or chosen criteria,
 * with audio playback on the cards. requestCards turns filterParams into query arguments and
 * passes a CollectionConsumer as the callback. When a distance filter needs a fresh location, it
 * asks for location permission instead, and LocationReceiver reruns requestCards once a location
 * broadcast arrives while awaitingLocation is set. ChatAdapter starts with one null footer entry
 * and sizes cards to cardWidth by cardHeight. It tracks the card whose audio plays through one
 * shared AudioPlayer via playingPosition. Lifecycle hooks pause that playback when the page is
 * hidden or paused.
 */
package app.home;

import android.Manifest;
import com.bumptech.glide.Glide;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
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
import androidx.recyclerview.widget.RecyclerView;

import app.api.AudioPlayer;
import app.api.ConfigStore;
import app.api.ApiClient;
import app.api.LocationHelper;
import app.api.LocationJson;
import app.callbacks.ActionTask2;
import app.callbacks.AnimatorUpdateDispatcher;
import app.callbacks.BitmapConsumer;
import app.im.sync.JsonResultConverter;
import app.model.LocationInfo;
import app.model.TopicChat;
import app.net.AppUtils;
import app.net.HttpRequest;
import app.net.ImageUtils;
import app.net.PermissionHelper;
import app.post.SquareFeedAdapter;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.activity.BaseActivity;
import club.bradelix.dianjian.activity.TopicChatDetailActivity;
import club.bradelix.dianjian.activity.TopicChatFilterActivity;
import club.bradelix.dianjian.activity.TopicChatListActivity;
import club.bradelix.dianjian.customview.CircleProgressView;
import club.bradelix.dianjian.customview.CircularImageView;
import club.bradelix.dianjian.customview.ImageViewWithCallbacks;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.account.AccountManager;
import app.listener.BaseClickListener;
import crash.report.UrlUtils;
import inputcontent.CallbackDispatcher;
import app.transition.SharedElementTransitions;
import androidx.core.util.Pair;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 快速约聊区卡片Fragment
 */
public class TopicChatFragment extends VisibilityAwareFragment {

    /**
     * 按筛选条件查询卡片
     */
    public final void requestCards(final boolean renew, final boolean autoLocate) {
        try{
            // The finally block below runs on every exit from this try, including this return and
            // the permission return. So querying is cleared and activity.runOnLayout is called
            // each time.
            if (querying) return;
            querying = true;
            activity.dismissTip();

            Integer sex = null;
            Integer ageMin = null;
            Integer ageMax = null;
            String topic = null;
            String locationStr = null;
            Integer distanceLimit = null;   //距离条件
            try {
                if (filterParams != null) {
                    //距离条件
                    if (filterParams.has("distance")){
                        distanceLimit = filterParams.getInt("distance");
                    }

                    //如果取默认值，认为未指定距离
                    if (distanceLimit != null &&
                            defaultFilter != null &&
                            distanceLimit == defaultFilter.getInt("distanceLimit")) {
                        // A distance equal to defaultFilter's distanceLimit counts as no limit.
                        // For example, a default of 50 and a chosen 50 leave distanceLimit null,
                        // so no location is sent or needed.
                        distanceLimit = null;
                    }
                    if (distanceLimit != null) {
                        // A missing location, or one fixed 180000 ms or more ago, is not used. For
                        // example, a fix taken at time t is already too old when a query runs at t
                        // + 180000.
                        if (location == null ||
                                (locationTime + 180000L) <= System.currentTimeMillis()) {
                            //动态申请权限
                            PermissionHelper.requestPermissions2(this, 7,
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.ACCESS_FINE_LOCATION);
                            // The query is dropped here. Request code 7 is answered in onResult,
                            // which on grant sets awaitingLocation and starts locating, so
                            // LocationReceiver can rerun requestCards with the new fix.
                            return;
                        }
                        // The location JSON is only built when a distance limit applies, so
                        // queries without one send a null location.
                        locationStr = LocationJson.buildLocationJson(location, null);
                    }

                    // Each criterion is read only when its key exists, so an absent key stays null
                    // in the request. A value of the wrong type makes getInt or getString throw
                    // JSONException.
                    sex = filterParams.has("sex") ? filterParams.getInt("sex") : null;
                    ageMin = filterParams.has("ageMin") ? filterParams.getInt("ageMin") : null;
                    ageMax = filterParams.has("ageMax") ? filterParams.getInt("ageMax") : null;
                    topic = filterParams.has("topic") ? filterParams.getString("topic") : null;
                }
            }catch (JSONException e) {
                // The JSONException is rethrown unchecked here and wrapped again by the outer
                // catch.
                throw new RuntimeException(e);
            }
            // renew and autoLocate are not used in this method; they only travel on to the
            // CollectionConsumer that handles the response.
            ApiClient.fetchTopicChatList(sex, ageMin, ageMax, topic, locationStr, distanceLimit,
                    new CollectionConsumer(this, autoLocate, renew));

        } catch (Exception e) {
            // Every failure leaves this method as a RuntimeException, after the finally block has
            // reset querying.
            throw new RuntimeException(e);
        } finally {
            querying = false;
            activity.runOnLayout();
        }
    }

    /**
     * 判断是否正在查询或正在更新数据
     */
    public volatile boolean querying;
    /**
     * ChatAdapter
     */
    public ChatAdapter adapter;
    /**
     * context
     */
    public BaseActivity activity;
    /**
     * topic chat list
     */
    public RecyclerView recyclerView;
    /**
     * 筛选参数
     */
    public JSONObject filterParams;
    /**
     * 默认筛选参数
     */
    public volatile JSONObject defaultFilter;
    /**
     * 当前位置信息
     */
    public LocationInfo location;
    /**
     * 定位完成的时间戳，单位毫秒
     */
    public long locationTime;
    /**
     * 正在等待位置更新
     */
    public volatile boolean awaitingLocation;
    public final HashSet visitedIds = new HashSet<>();
    /**
     * 是否显示加载中
     */
    public volatile boolean loading;
    /**
     * root view
     */
    public View rootView;
    /**
     * screen density
     */
    public float density;
    /**
     * LocalBroadcastManager
     */
    public LocalBroadcastManager localBroadcastManager;
    /**
     * Holds the same instance registered in onCreateView, so onDestroyView can unregister it.
     */
    private LocationReceiver locationReceiver;

    /**
     * 位置更新通知接收器
     */
    public final class LocationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the action matches and a location was requested.
            // awaitingLocation is cleared before the payload is checked, so a broadcast without a
            // location ends the wait without a new query.
            if (!"club.bradelix.dianjian.broadcast_local_location_result".equals(intent.getAction())
                    || !awaitingLocation) return;
            awaitingLocation = false;
            location = (LocationInfo) intent.getSerializableExtra("location");
            if (location == null) return;
            // Stamping the time here means the rerun below passes the 180000 ms freshness check in
            // requestCards and sends this location.
            locationTime = System.currentTimeMillis();
            requestCards(true, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //初始化成员变量
        activity = (BaseActivity) getActivity();
        rootView = inflater.inflate(R.layout.topic_chat_fragment, container, false);

        // Registration happens with the view, and onDestroyView undoes it, so location results
        // only reach a fragment that has a live view.
        localBroadcastManager = LocalBroadcastManager.getInstance(activity);
        IntentFilter intentFilter = new IntentFilter("club.bradelix.dianjian.broadcast_local_location_result");
        locationReceiver = new LocationReceiver();
        localBroadcastManager.registerReceiver(locationReceiver, intentFilter);

        density = ImageUtils.getScreenDensity(activity);

        //事件监听器
        final ActionClickListener actionClickListener = new ActionClickListener();

        try {
            // Saved filter parameters are restored from the config store. An empty value means no
            // filter, and malformed JSON aborts view creation with a RuntimeException.
            String paramStr = ConfigStore.getConfigValue("topic_chat_filter_params");
            filterParams = AppUtils.isEmpty(paramStr) ? null : new JSONObject(paramStr);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        //快速约聊卡片
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

        //跳转至快速约聊列表按钮
        ImageView topicChatListSwitcher = (ImageView) rootView.findViewById(R.id.open_list_btn);
        // One ActionClickListener serves both buttons and tells them apart by view id.
        topicChatListSwitcher.setOnClickListener(actionClickListener);

        //设置筛选
        ImageView filterSwitcher = (ImageView) rootView.findViewById(R.id.setup_filter_btn);
        filterSwitcher.setOnClickListener(actionClickListener);

        return rootView;
    }

    @Override
    public void onBecameVisible() {
        // Card setup is posted to run on the UI thread after the first layout of the shown page,
        // since it sizes the cards from the list (a hidden page is never laid out).
        if (adapter == null) recyclerView.post(new CardSetupRunnable(this, 0));
        // This check runs after the setup was only posted, so on the first show adapter is still
        // null and only the setup happens. Later shows query again when the list holds just the
        // footer entry.
        if (adapter != null && adapter.items.size() <= 1) requestCards(true, false);
    }

    @Override
    public void onBecameHidden() {
        //pause audio playback
        if (adapter != null && adapter.playingPosition != -1) {
            // Playback is paused, not reset, so the same card can resume it. The disc animation
            // is paused when the playing card's holder is shown and its flipAnimator exists.
            ChatAdapter.CardViewHolder card = (ChatAdapter.CardViewHolder) recyclerView.findViewHolderForAdapterPosition(adapter.playingPosition);
            if (adapter.player != null) adapter.player.pause();
            if (card != null && card.flipAnimator != null) card.flipAnimator.pause();
        }
    }

    @Override
    public void onResult(int requestCode, boolean result) {
        //当获取地理位置权限
        if (requestCode == 7) {
            if (!result) {
                // Denial only clears the wait; no query runs. A distance filter keeps asking for
                // permission on each requestCards call until a fresh location exists.
                awaitingLocation = false;
            }else{
                //允许获取位置，则启动位置回调
                awaitingLocation = true;
                LocationHelper.startLocation();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 14 comes from openFilterActivity. The params extra holds the chosen filter
        // as a JSON string, which replaces filterParams before a renewed query that may
        // auto-locate.
        if (resultCode == Activity.RESULT_OK && requestCode == 14) {
            try {
                filterParams = new JSONObject(data.getStringExtra("params"));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            requestCards(true, true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        //pause audio playback
        if (adapter != null && adapter.playingPosition != -1) {
            // Same pause as in onBecameHidden, so pausing the host screen also stops the audio and
            // the disc spin of the playing card.
            ChatAdapter.CardViewHolder card = (ChatAdapter.CardViewHolder) recyclerView.findViewHolderForAdapterPosition(adapter.playingPosition);
            if (adapter.player != null) adapter.player.pause();
            if (card != null && card.flipAnimator != null) card.flipAnimator.pause();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // locationReceiver is only non-null once onCreateView has reached registration.
        if (locationReceiver != null) localBroadcastManager.unregisterReceiver(locationReceiver);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void openFilterActivity() {
        //设置候选参数
        Intent filterIntent = new Intent(activity, TopicChatFilterActivity.class);
        try {
            // Needs defaultFilter to be loaded; the click handler only calls this when it is
            // non-null. The three defaults go to the filter screen as extras, and its answer
            // returns through onActivityResult under code 14.
            filterIntent.putExtra("distanceLimit", defaultFilter.getInt("distanceLimit"));
            filterIntent.putExtra("ageMin", defaultFilter.getInt("ageMin"));
            filterIntent.putExtra("ageMax", defaultFilter.getInt("ageMax"));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        startActivityForResult(filterIntent, 14);
    }

    /**
     * 事件监听器
     */
    public final class ActionClickListener extends BaseClickListener {
        /**
         * Gives the CallbackDispatcher and ActionTask2 that receive this listener below a
         * reference to the enclosing fragment.
         */
        public final TopicChatFragment outer = TopicChatFragment.this;
        @Override
        public void onViewClick(View v) {
            switch (v.getId()) {
            //设置筛选
            case R.id.setup_filter_btn: {
                // With the defaults already loaded, the filter screen opens at once. Otherwise the
                // click starts a request for the filter config.
                if (defaultFilter != null) {
                    openFilterActivity();
                }else{
                    //排队等待
                    if (loading) return;
                    // While loading is set, further clicks on the filter button return without
                    // sending another request.
                    loading = true;
                    activity.dismissTip();

                    // The JSON reply passes through JsonResultConverter to a CallbackDispatcher,
                    // and ActionTask2 kind 22 is set as onFinally. No exception callback is set.
                    CallbackDispatcher callback = new CallbackDispatcher(29, this);
                    ActionTask2 task = new ActionTask2(22, this);
                    HttpRequest request = new HttpRequest("https://api.app.example/topic/chat/config/filerParams");
                    request.method = "POST";
                    request.jsonCallback = new JsonResultConverter(callback, 7);
                    request.exceptionCallback = null;
                    request.onFinally = task;
                    request.start();
                }
                break;
            }
            //跳转至快速约聊列表
            case R.id.open_list_btn:
                Intent listIntent = new Intent(activity, TopicChatListActivity.class);
                startActivity(listIntent);
                break;
            }
        }
    }


    /**
     * ChatAdapter
     */
    public final class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * 卡片数据，最后一项为底部占位
         */
        public final ArrayList<TopicChat> items = new ArrayList<>(50);
        /**
         * 卡片的宽度
         */
        public final int cardWidth;
        /**
         * 卡片的高度
         */
        public final int cardHeight;
        /**
         * 是否可继续加载
         */
        public volatile boolean hasMore = false;
        /**
         * The player
         */
        public AudioPlayer player;
        /**
         * 正在播音频的索引
         */
        public volatile int playingPosition = -1;
        /**
         * 底部
         */
        public Runnable footerAction;
        /**
         * Kept so holders, playback tasks and the footer can find the holder at playingPosition
         * and reach the activity and its resources.
         */
        public final RecyclerView recyclerView;
        public final BaseActivity activity;

        /**
         * @param cardWidth 卡片宽度
         * @param cardHeight 卡片高度
         */
        public ChatAdapter(BaseActivity activity, RecyclerView recyclerView, int cardWidth, int cardHeight) {
            this.activity = activity;
            this.recyclerView = recyclerView;
            this.cardWidth = cardWidth;
            this.cardHeight = cardHeight;
            // The null entry is the footer slot. An empty result still shows the footer, and the
            // last index renders as footer, not as a card.
            items.add(null);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == FooterViewHolder.ITEM_VIEW_TYPE) {
                //底部栏
                FooterViewHolder holder = new FooterViewHolder(LayoutInflater.from(activity).inflate(
                        R.layout.tinder_stack_footer, parent, false));
                return holder;
            }else{
                //返回一个卡片
                CardViewHolder cardViewHolder = new CardViewHolder(LayoutInflater.from(activity).inflate(
                        R.layout.topic_chat_card, parent, false));
                return cardViewHolder;
            }
        }

        /**
         * Compared against the current last index. For example, with 5 items, position 4 is the
         * footer and 0 to 3 are cards.
         */
        @Override
        public int getItemViewType(int position) {
            //如果最后一个卡片则显示为底部
            return position == (items.size() - 1) ? FooterViewHolder.ITEM_VIEW_TYPE : CardViewHolder.ITEM_VIEW_TYPE;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            //最后一个页面为footer
            if (position == items.size() - 1) return;

            final CardViewHolder cardViewHolder = (CardViewHolder) holder;
            TopicChat model = items.get(position);
            // formatConfig drives layout, colours and alignment. Each opt call below falls back to
            // its default when a key is missing.
            JSONObject formatConfig = model.formatConfig;

            final boolean isFullCover = formatConfig.optBoolean("full", false);

            //调整高度
            ViewGroup.LayoutParams contentParams = cardViewHolder.contentLayout.getLayoutParams();
            // A full cover gives the text area the whole card height; otherwise it gets a third.
            // For example, cardHeight 900 gives 900 or 300. Params are reapplied only when the
            // recycled holder's height differs.
            boolean updateLayout = false;
            if (isFullCover && contentParams.height != cardHeight) {
                updateLayout = true;
                contentParams.height = cardHeight;
            }else{
                int hre = cardHeight / 3;
                if (!isFullCover && contentParams.height != hre) {
                    updateLayout = true;
                    contentParams.height = hre;
                }
            }
            if (updateLayout) {
                cardViewHolder.contentLayout.setLayoutParams(contentParams);
            }

            //卡片文本内容
            cardViewHolder.contentText.setMaxLines(Integer.MAX_VALUE);
            cardViewHolder.contentText.setText(SquareFeedAdapter.buildMentionText(
                    ImageUtils.getFontHeight(cardViewHolder.contentText), model.content, null));
            //测量计算最大行
            int mwSpec = View.MeasureSpec.makeMeasureSpec(cardWidth, View.MeasureSpec.EXACTLY);
            int mhSpec = View.MeasureSpec.makeMeasureSpec(contentParams.height, View.MeasureSpec.EXACTLY);
            cardViewHolder.contentLayout.measure(mwSpec, mhSpec);
            cardViewHolder.contentText.setMaxLines(ImageUtils.getLineAtY(cardViewHolder.contentText,
                    cardViewHolder.contentText.getMeasuredHeight()));

            //文字颜色
            int foregroundColor = formatConfig.optInt("color", 0xFFFFFFFF);
            cardViewHolder.titleText.setTextColor(foregroundColor);
            cardViewHolder.contentText.setTextColor(foregroundColor);
            //文字对齐方式
            int alignment = formatConfig.optInt("gravity", 1);
            // Codes 1 to 5 map to left, center, right, bottom-right and bottom-left. Any other
            // value sets nothing, so a recycled holder keeps its previous gravity.
            switch (alignment) {
                case 1:
                    cardViewHolder.contentText.setGravity(Gravity.LEFT);
                    break;
                case 2:
                    cardViewHolder.contentText.setGravity(Gravity.CENTER);
                    break;
                case 3:
                    cardViewHolder.contentText.setGravity(Gravity.RIGHT);
                    break;
                case 4:
                    cardViewHolder.contentText.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
                    break;
                case 5:
                    cardViewHolder.contentText.setGravity(Gravity.BOTTOM | Gravity.LEFT);
                    break;
            }

            //音频视图背景
            int vpBgColor = formatConfig.optInt("vpBgColor", 0xFF000000);
            cardViewHolder.audioAvatar.setBgColor(vpBgColor);
            cardViewHolder.progressView.setColors(null, vpBgColor);

            //封面照片
            final boolean background = AppUtils.isEmpty(model.cover);
            final String bitmapFullUrl = UrlUtils.resolveUrl(background ? model.user.getAvatar() : model.cover);
            Context loadContext = cardViewHolder.backgroundImage.getContext();
            ImageUtils.loadRemoteBitmap(bitmapFullUrl, loadContext, cardWidth, cardHeight,
                    new BitmapConsumer(this, cardViewHolder, isFullCover, 1));

            //卡片用户头像
            ImageUtils.loadAvatar(model.user.getAvatar(), cardViewHolder.avatar.getContext(), cardViewHolder.avatar);
            //用户昵称
            cardViewHolder.nickname.setText(model.user.getNickname());

            int userAge = AppUtils.getAgeYears(model.user.getBirthday());
            //用户年龄
            cardViewHolder.ageText.setText(String.valueOf(userAge));
            //用户性别
            if (model.user.getGender() == 1) {
                GradientDrawable badgeBackground = new GradientDrawable();
                badgeBackground.setCornerRadius(
                        cardViewHolder.outerAdapterRef().activity.getResources().getDisplayMetrics().density * 3);
                badgeBackground.setColor(Color.parseColor("#335892DC"));
                cardViewHolder.ageBadge.setBackground(badgeBackground);
                cardViewHolder.ageText.setTextColor(Color.parseColor("#5892DC"));
                Glide.with(cardViewHolder.outerAdapterRef().activity).load(
                        R.drawable.male).into( cardViewHolder.genderIcon);
            }else{
                GradientDrawable badgeBackground = new GradientDrawable();
                badgeBackground.setCornerRadius(
                        cardViewHolder.outerAdapterRef().activity.getResources().getDisplayMetrics().density * 3);
                badgeBackground.setColor(Color.parseColor("#33EC435E"));
                cardViewHolder.ageBadge.setBackground(badgeBackground);
                cardViewHolder.ageText.setTextColor(Color.parseColor("#EC435E"));
                Glide.with(cardViewHolder.outerAdapterRef().activity).load(
                        R.drawable.female).into( cardViewHolder.genderIcon);
            }

            //是否显示音频
            if (model.voice == null) {
                // Visibility changes only when it differs. Hidden parts use INVISIBLE, which keeps
                // their space, so the card layout does not shift between recycled items.
                if (cardViewHolder.audioContainer.getVisibility() == View.VISIBLE) {
                    cardViewHolder.audioContainer.setVisibility(View.INVISIBLE);
                }
            }else{
                //显示
                if (cardViewHolder.audioContainer.getVisibility() != View.VISIBLE) {
                    cardViewHolder.audioContainer.setVisibility(View.VISIBLE);
                }
            }

            //地理位置信息
            LocationInfo location = model.location;
            // A card with no location or an empty POI hides the location row.
            if (location == null || AppUtils.isEmpty(location.getPoi())) {
                if (cardViewHolder.locationLayout.getVisibility() == View.VISIBLE) {
                    cardViewHolder.locationLayout.setVisibility(View.INVISIBLE);
                }
            }else{
                //显示
                if (cardViewHolder.locationLayout.getVisibility() != View.VISIBLE) {
                    cardViewHolder.locationLayout.setVisibility(View.VISIBLE);
                }

                // When the POI equals the city, only the city is shown; otherwise both are joined
                // with a middle dot. For example, city A and POI B show as A·B.
                String locationText = location.getCity().equals(location.getPoi()) ?
                        location.getCity() : (location.getCity() + "·" + location.getPoi());

                //位置
                cardViewHolder.locationText.setText(locationText);
            }
        }

        /**
         * 卡片
         */
        public final class CardViewHolder extends RecyclerView.ViewHolder {
            public final ChatAdapter adapter = ChatAdapter.this;
            /**
             * Type 0 for cards versus -1 for the footer lets getItemViewType and
             * onCreateViewHolder tell the two apart.
             */
            static final int ITEM_VIEW_TYPE = 0;

            public CardView cardView;

            public ImageViewWithCallbacks backgroundImage;
            public ImageView coverImage;
            public RelativeLayout contentLayout;
            public TextView titleText;
            public TextView contentText;

            public CircularImageView avatar;
            public LinearLayout ageGenderLayout;
            public TextView nickname;
            public LinearLayout ageBadge;
            public ImageView genderIcon;
            public TextView ageText;

            public FrameLayout audioContainer;
            public CircularImageView audioAvatar;
            public ImageView discIcon;
            /**
             * Created lazily by startPlayback on this card's first play, so it stays null on cards
             * that have never played. Callers check for null before pausing or resuming it.
             */
            public ValueAnimator flipAnimator;
            public CircleProgressView progressView;

            public LinearLayout locationLayout;
            public TextView locationText;

            public CardViewHolder(View cardView) {
                super(cardView);

                this.cardView = (CardView) cardView;

                // Relies on the layout params the inflater set from the parent list. Every card
                // gets the fixed cardWidth by cardHeight size.
                ViewGroup.LayoutParams layoutParams = cardView.getLayoutParams();
                layoutParams.width = cardWidth;
                layoutParams.height = cardHeight;
                cardView.setLayoutParams(layoutParams);

                backgroundImage = (ImageViewWithCallbacks) cardView.findViewById(R.id.topic_chat_bg_img);
                coverImage = (ImageView) cardView.findViewById(R.id.topic_chat_img);
                contentLayout = (RelativeLayout) cardView.findViewById(R.id.bottom_section);
                titleText = (TextView) cardView.findViewById(R.id.content_title_tv);
                contentText = (TextView) cardView.findViewById(R.id.content_text_tv);

                avatar = (CircularImageView) cardView.findViewById(R.id.user_avatar_iv);
                ageGenderLayout = (LinearLayout) cardView.findViewById(R.id.nickname_container);
                nickname = (TextView) cardView.findViewById(R.id.nickname);
                ageBadge = (LinearLayout) cardView.findViewById(R.id.age_container);
                genderIcon = (ImageView) cardView.findViewById(R.id.iv_gender);
                ageText = (TextView) cardView.findViewById(R.id.age_tv);

                audioContainer = (FrameLayout) cardView.findViewById(R.id.audio_vp_container);
                audioAvatar = (CircularImageView) cardView.findViewById(R.id.user_small_avatar_iv);
                discIcon = (ImageView) cardView.findViewById(R.id.disc_icon_iv);
                progressView = (CircleProgressView) cardView.findViewById(R.id.audio_progress_cpv);

                locationLayout = (LinearLayout) cardView.findViewById(R.id.geo_location_container);
                locationText = (TextView) cardView.findViewById(R.id.geo_location_tv);

                //事件监听器
                CardClickListener clickListener = new CardClickListener();

                // One listener serves both the whole card and the audio container, told apart by
                // view id in onViewClick.
                this.cardView.setOnClickListener(clickListener);//添加事件监听器

                //正楷体
                Typeface mTypeface = Typeface.createFromAsset(outerAdapterRef().activity.getAssets(), "FZKTJW.TTF");
                contentText.setTypeface(mTypeface);
                audioContainer.setOnClickListener(clickListener);
            }

            /**
             * 重置卡片到未播放状态
             */
            public void resetCard() {
                // Expects the adapter's player and this card's flipAnimator to exist, as they do
                // once startPlayback has run for this card. Clearing playingPosition affects the
                // whole adapter.
                outerAdapterRef().playingPosition = -1;
                progressView.setProgress(0);
                outerAdapterRef().player.reset();
                flipAnimator.end();
                // 10 is the animator's start value, so the disc rests where a new spin begins.
                discIcon.setRotation(10);
            }

            /**
             * 用已下载的音频文件开始播放
             */
            public static void startPlayback(CardViewHolder card, final FileInputStream descriptor) {
                // The animator runs linearly from 10 to 369 every 5000 ms and repeats without end.
                // AnimatorUpdateDispatcher kind 21 receives each value for this card.
                if (card.flipAnimator == null) {
                    card.flipAnimator = ValueAnimator.ofFloat(10.0f, 369f);
                    card.flipAnimator.setInterpolator(new LinearInterpolator());
                    card.flipAnimator.setDuration(5000);
                    card.flipAnimator.setRepeatCount(ValueAnimator.INFINITE);
                    card.flipAnimator.addUpdateListener(new AnimatorUpdateDispatcher(21, card));
                }

                //创建播放器
                if (card.outerAdapterRef().player == null) {
                    // One AudioPlayer serves every card of the adapter. Its CardTaskRunnable kind
                    // 0 looks up the card at playingPosition, so it resets whichever card is
                    // playing, not only the card that created the player.
                    card.outerAdapterRef().player = new AudioPlayer(card.outerAdapterRef().recyclerView,
                            new CardTaskRunnable(card, 0));
                    card.outerAdapterRef().player.setProgressListener(new ValueConsumer(card, 0), 60);
                }

                //重置播放器
                card.outerAdapterRef().player.reset();
                // The shared player is reset before each new source. Then CardTaskRunnable kind 1
                // starts this card's flip animator on the UI thread.
                card.outerAdapterRef().activity.runOnUiThread(new CardTaskRunnable(card, 1));

                // The player gets the stream's file descriptor, which is only valid while the
                // stream stays open. An IOException from getFD or the player is rethrown
                // unchecked.
                try {
                    //设置数据源
                    card.outerAdapterRef().player.setSourceDescriptor(descriptor.getFD());
                    //播放
                    card.outerAdapterRef().player.play();

                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }

            /**
             * 卡片点击监听器
             */
            public final class CardClickListener extends BaseClickListener {
                public final CardViewHolder holder = CardViewHolder.this;
                @Override
                public void onViewClick(View v) {
                    switch (v.getId()) {
                    case R.id.audio_vp_container: {
                        int position = CardViewHolder.this.getAdapterPosition();
                        TopicChat model = items.get(position);
                        // Taps on the audio area of a card without voice do nothing.
                        if (model.voice == null) return;

                        // A tap on the card that owns playback toggles pause and resume of both
                        // player and animator. Nothing happens while either is still missing, for
                        // example during this card's first download.
                        if (playingPosition == position) {
                            if (player == null || flipAnimator == null) break;
                            //如果正在播放
                            if (player.isPlaying()) {
                                outerAdapterRef().player.pause();
                                flipAnimator.pause();
                            }else{
                                //启动播放
                                player.play();
                                //翻转
                                flipAnimator.resume();
                            }
                        }else{
                            // playingPosition is claimed before the download, so a repeat tap on
                            // this card goes to the toggle branch instead of starting another
                            // download.
                            playingPosition = position;
                            //启动网络下载
                            String baseName = model.getVoiceName();
                            // The voice name and the ValueConsumer kind 1, VoiceDownloadCallback,
                            // TouchPagingListener and ActionTask2 kind 23 callbacks are passed to
                            // ApiClient.loadImage.
                            ApiClient.loadImage(baseName,
                                    new ValueConsumer(CardViewHolder.this, 1),
                                    new VoiceDownloadCallback(this),
                                    new TouchPagingListener(CardViewHolder.this),
                                    new VoiceDownloadCallback(this),
                                    new ActionTask2(23, this));
                        }
                        break;
                    }
                    case R.id.cardview:
                        // The tapped item is stored under AccountManager.TOPIC_CHAT_KEY before the detail
                        // screen starts.
                        TopicChat model = outerAdapterRef().items.get(CardViewHolder.this.getAdapterPosition());
                        //跳转至详情页
                        Intent intent = new Intent(activity, TopicChatDetailActivity.class);

                        //带上用户信息
                        AccountManager.put(outerAdapterRef().items.get(CardViewHolder.this.getAdapterPosition()), AccountManager.TOPIC_CHAT_KEY);

                        //跳转动画
                        Pair<View, String>[] transitions = new Pair[model.voice != null ? 4 : 3];
                        // The array gets a fourth shared element only when the card has voice, so
                        // it never holds a null pair. Each name must match the detail screen's
                        // transition names.
                        transitions[0] = new Pair<>(contentText,
                                "tran_ani_swipe_card_content_tv");
                        transitions[1] = new Pair<>(avatar,
                                "tran_ani_swipe_card_avatar");
                        transitions[2] = new Pair<>(ageGenderLayout,
                                "tran_ani_swipe_card_age_gender_ll");
                        if (model.voice != null) {
                            transitions[3] = new Pair<>(audioContainer,
                                    "tran_ani_swipe_card_vp_fl");
                        }
                        SharedElementTransitions.TransitionBuilder builder = SharedElementTransitions.makeSceneTransition(outerAdapterRef().activity, transitions);
                        // The detail screen is started from the activity with the scene-transition
                        // bundle, not through this fragment.
                        activity.startActivity(intent, builder.toBundle());
                        break;
                    }
                }
            }

            /**
             * Lets members, and the static startPlayback in particular, reach the adapter from a
             * holder instance.
             */
            final ChatAdapter outerAdapterRef() {
                return ChatAdapter.this;
            }
        }

        /**
         * 底部栏
         */
        public final class FooterViewHolder extends RecyclerView.ViewHolder {
            static final int ITEM_VIEW_TYPE = -1;

            public TextView textView;

            public FooterViewHolder(View footView) {
                super(footView);

                // Sized like a card, so the footer fills exactly one card slot at the end of the
                // list.
                ViewGroup.LayoutParams layoutParams = footView.getLayoutParams();
                layoutParams.width = cardWidth;
                layoutParams.height = cardHeight;
                footView.setLayoutParams(layoutParams);

                textView = (TextView) footView.findViewById(R.id.loading_more_btn);
                GradientDrawable background = new GradientDrawable();
                // The corner radius is 15 dp in pixels, for example 45 px at density 3, on a dark
                // grey fill.
                float density = activity.getResources().getDisplayMetrics().density;
                background.setColor(Color.rgb(26, 26, 26));
                background.setCornerRadius(density * 15);
                textView.setBackground(background);
                //事件监听器
                textView.setOnClickListener(new BaseClickListener() {
                    @Override
                    public void onViewClick(View v) {
                        // footerAction is read at tap time, so a runnable assigned later is the
                        // one used; a null value makes the tap do nothing.
                        if (footerAction != null) {
                            footerAction.run();
                        }
                    }
                });
            }
        }
    }
}
