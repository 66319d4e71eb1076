/*
 * Shows a single chat conversation and keeps it current while it is open. onCreate loads the
 * conversation into session, registers a local broadcast receiver for five actions, builds the
 * message list around a ChatAdapter and wires the input layer's panels and buttons.
 * MessageReceiver then applies incoming IM events, upload progress, image downloads and profile
 * updates to the adapter and header views. Loads and acknowledgements lock on the adapter object.
 * The receiver and input listeners registered in onCreate are removed in onDestroy, and
 * DYApplication.sessionCounter holds this conversation's uid only between onResume and onPause.
 */
package club.bradelix.dianjian.activity;

import app.model.Conversation;
import app.model.Message3;
import app.model.Pair2;
import app.model.TopicChat;
import app.model.User;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.AudioPlayer;
import app.api.ConfigStore;
import app.api.ApiClient;
import app.api.NavigationHelper;

import app.account.AccountManager;
import app.listener.BaseClickListener;

import app.callbacks.ActionConsumer;
import app.callbacks.BackgroundTask;
import app.callbacks.ChatActionTask;
import app.callbacks.ChatActivityRunnable;
import app.callbacks.ChatCallback;
import app.callbacks.ChatMessageCallback;
import app.callbacks.ChatSendCallback;
import app.callbacks.MultiActionCallback;
import app.callbacks.ImageUploadTask;
import app.callbacks.ClickActionListener;
import app.callbacks.SwitchCallback;

import app.util.IdGenerator;

import app.im.sync.JsonResultConverter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.net.HttpRequest;
import app.net.ImageUtils;

import picker.ListPicker;

import app.post.ChatAdapter;
import app.post.LoadTask;

import app.tasks.ActionRunnable;
import app.tasks.ProgressUpdater;

import app.ui.ActionSheetDialog;
import app.ui.ChatInputConsumer;
import app.ui.ChatInputTextWatcher;
import app.ui.InputPanelManager;


import club.bradelix.dianjian.R;
import club.bradelix.dianjian.base.DYApplication;
import club.bradelix.dianjian.customview.ChatInputLayer;
import club.bradelix.dianjian.customview.CircleProgressView;
import club.bradelix.dianjian.customview.CircularImageView;
import club.bradelix.dianjian.customview.EmojiToolSpace;
import club.bradelix.dianjian.customview.PullRefreshView;
import club.bradelix.dianjian.customview.VoiceRecorder;

import crash.report.UrlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for one conversation; session may be replaced at runtime by updateStatus and by the
 * profile-update branch of MessageReceiver, so code reads session.uid at each use instead of
 * caching it.
 */
public class ChatActivity extends BaseActivity {

    /**
     * 聊天信息
     */
    public Conversation session;
    public LocalBroadcastManager localBroadcaster;
    /**
     * Registered in onCreate and unregistered in onDestroy; it must stay registered for the whole
     * lifetime because message, progress and download updates only reach the screen through it.
     */
    public MessageReceiver receiver;
    public RecyclerView messageList;
    public ChatAdapter messageAdapter;
    public ChatInputLayer inputLayer;
    public static final int defaultType = 0;

    public CircleProgressView progressView;
    public CircularImageView avatarView;
    public TextView nicknameView;

    /**
     * Screen density from ImageUtils, used to turn dp sizes into pixels, as in the 28dp progress
     * avatar.
     */
    public float density;
    public FrameLayout bottomPanel;

    /**
     * Taken from a shared counter, so each instance gets its own value; the receiver listens for
     * the select-images action suffixed with it, and onResult passes the same value as
     * broadcastId, so image picks reach only this instance.
     */
    public final int selectImagesRequestId = IdGenerator.counter.addAndGet(1);
    /**
     * kfPanel, chatInfoBar, chatNameView, statusView and actionView are looked up only in the uid
     * 10000001 branch of onCreate and stay null for other conversations.
     */
    public LinearLayout kfPanel;
    public RelativeLayout chatInfoBar;
    public TextView chatNameView;
    public TextView statusView;
    public TextView actionView;
    /**
     * Last object passed to showChatInfo, or null once showChatInfo is called with null.
     */
    public JSONObject chatInfo = null;
    /**
     * Stays null until the kf types have been loaded; while null a tap on kf_close_service starts
     * a load instead of showing the picker.
     */
    public ListPicker<String> kfTypePicker;
    public List<String> kfTypeNames;
    public List<Long> kfTypeIds;
    public TopicChat chatHelper;
    public boolean kfRequested = false;

    /**
     * Busy flags shared with callbacks that may run on other threads; volatile makes a write on
     * one thread visible to reads on another.
     */
    public volatile boolean deletingConversation;
    public volatile boolean blacklisting;
    public volatile boolean endingResonance;
    public volatile boolean kfTypesLoading;
    public volatile boolean kfClosing;
    public volatile boolean chatLoading;

    /**
     * Builds the screen in a fixed order: the receiver is registered before any request starts,
     * session and its latest message are filled in before the adapter is created from session.uid
     * and session.type, and the input layer is fully wired before the extra callbacks are attached
     * to it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_message_list);
        ImageUtils.makeStatusBarTransparent(this);
        density = ImageUtils.getScreenDensity(this);

        localBroadcaster = LocalBroadcastManager.getInstance(this);
        // One filter covers the IM events, profile updates, this instance's image picks,
        // file-upload progress and carousel download completion; MessageReceiver tells them apart
        // by action string.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("club.bradelix.dianjian.broadcast_local_im");
        intentFilter.addAction("club.bradelix.dianjian.broadcast_local_user_info_updated");
        intentFilter.addAction("club.bradelix.dianjian.broadcast_local_select_images_" + selectImagesRequestId);
        intentFilter.addAction("club.bradelix.dianjian.broadcast_local_send_chat_file_progress");
        intentFilter.addAction("club.bradelix.dianjian.broadcast_local_chat_image_carousel_download_finish");
        receiver = new MessageReceiver();
        localBroadcaster.registerReceiver(receiver, intentFilter);

        // The conversation is fetched from AccountManager by its current key and cast; the whole
        // activity depends on this object being present.
        session = (Conversation) AccountManager.get(AccountManager.currentKey);
        if (session.latestMessage == null) {
            long uid = session.uid;
            // When the conversation carries no latest message, the newest zy_message row for this
            // fid (highest id) is read; latestMessage stays null if the table has no such row, and
            // the cursor is closed either way.
            Cursor cursor = DYApplication.database.rawQuery("select * from zy_message where fid = ? order by id desc limit 1",
                    new String[]{String.valueOf(uid)});
            Message3 latest = cursor.moveToFirst() ? UrlUtils.messageFromCursor(cursor) : null;
            cursor.close();
            session.latestMessage = latest;
        }

        // 聊天信息
        loadChatInfo();

        // 读取用户信息
        avatarView = (CircularImageView) findViewById(R.id.avatar);
        progressView = (CircleProgressView) findViewById(R.id.circleProgressView);

        nicknameView = (TextView) findViewById(R.id.nickname);
        User user = session.user;
        if (user != null) {
            ImageUtils.loadAvatar(user.getAvatar(), this, avatarView);
            nicknameView.setText(session.user.getNickname());
        }

        // 请求更新用户信息
        ApiClient.fetchUserInfo(session.uid, new ChatMessageCallback(this, 0), null);

        PullRefreshView messageWrapper = (PullRefreshView) findViewById(R.id.swipeRefreshLayout);

        messageList = (RecyclerView) findViewById(R.id.messageList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        messageList.setLayoutManager(layoutManager);
        // The adapter receives the pull-refresh wrapper and the list, and is keyed by the
        // conversation's uid and type.
        messageAdapter = new ChatAdapter(this, messageWrapper, messageList, session.uid, session.type);
        messageList.setAdapter(messageAdapter);

        ChatAdapter ma = messageAdapter;
        // The frozen check and thread start happen under the adapter's lock, the same lock the
        // receiver takes, so a load is not started while the adapter is frozen.
        synchronized (ma) {
            if (!ma.frozen) {
                (new Thread(new LoadTask(ma, 0))).start();
            }
        }

        bottomPanel = (FrameLayout) findViewById(R.id.chatInputWrapper);
        inputLayer = (ChatInputLayer) findViewById(R.id.inputLayer);

        // 初始化输入栏：工具面板、表情面板、语音面板及发送按钮
        ChatInputLayer layer = inputLayer;
        layer.activity = this;
        layer.density = ImageUtils.getScreenDensity(this);
        LinearLayout inputBar = (LinearLayout) layer.findViewById(R.id.cv_chat_input_layer_tool_bar_ll);
        FrameLayout panelContainer = (FrameLayout) layer.findViewById(R.id.cv_chat_input_layer_tool_work_space_fl);
        layer.emojiToolSpace = (EmojiToolSpace) layer.findViewById(R.id.cv_chat_input_layer_emoji_tool_space);
        layer.toolList = (RecyclerView) layer.findViewById(R.id.cv_chat_input_layer_more_tool_rcy);
        // Five columns, but the tool list is built with a single entry.
        layer.toolList.setLayoutManager(new GridLayoutManager(layer.toolList.getContext(), 5));
        layer.toolList.setAdapter(layer.new ToolAdapter(new ArrayList<>(Arrays.asList("照片"))));
        ImageView emojiIcon = (ImageView) layer.findViewById(R.id.cv_chat_input_layer_emoji_icon);
        layer.editText = (EditText) layer.findViewById(R.id.cv_chat_input_layer_et);
        // Panels are registered with ids 0 (tools), 1 (emoji) and 3 (voice recorder);
        // onWindowFocusChanged switches to id 0, and onResult looks the recorder's id up through
        // panelToId instead of hard-coding 3.
        layer.softKeyboardController = new InputPanelManager(this, layer, inputBar, panelContainer, layer.editText, true, 2);
        layer.softKeyboardController.addPanel(layer.toolList, 0, new ChatInputConsumer(layer, 0));
        layer.softKeyboardController.addPanel(layer.emojiToolSpace, 1, new MultiActionCallback(layer, emojiIcon, 7));
        layer.voiceRecorder = (VoiceRecorder) layer.findViewById(R.id.cv_chat_input_layer_vr_tool_rcy);
        layer.softKeyboardController.addPanel(layer.voiceRecorder, 3, new ChatInputConsumer(layer, 1));
        layer.sendButton = (TextView) layer.findViewById(R.id.cv_chat_input_layer_send_tv);
        GradientDrawable sendBackground = new GradientDrawable();
        // Corner radius is in pixels, so it is scaled by display density: 3dp on a density-3.0
        // screen gives 9px; the input background below uses 4dp the same way.
        sendBackground.setCornerRadius(getResources().getDisplayMetrics().density * 3.0f);
        sendBackground.setColor(Color.BLACK);
        layer.sendButton.setBackground(sendBackground);
        layer.inputScroll = (ScrollView) layer.findViewById(R.id.cv_chat_input_layer_et_sv);
        GradientDrawable inputBackground = new GradientDrawable();
        inputBackground.setCornerRadius(getResources().getDisplayMetrics().density * 4.0f);
        inputBackground.setColor(Color.parseColor("#ffffff"));
        layer.inputScroll.setBackground(inputBackground);
        layer.editText.addTextChangedListener(new ChatInputTextWatcher(layer));
        // The same listener object is kept on the layer because onDestroy needs that exact
        // instance to remove it from the view tree observer.
        layer.layoutListener = layer.new LayoutListener();
        layer.editText.getViewTreeObserver().addOnGlobalLayoutListener(layer.layoutListener);
        // One ToolClickListener instance serves the emoji, attach and voice icons.
        ChatInputLayer.ToolClickListener iconClickListener = layer.new ToolClickListener();
        emojiIcon.setOnClickListener(iconClickListener);
        layer.attachIcon = (ImageView) layer.findViewById(R.id.cv_chat_input_layer_more_tool_icon);
        layer.attachIcon.setOnClickListener(iconClickListener);
        layer.voiceIcon = (ImageView) layer.findViewById(R.id.cv_chat_input_layer_voice_icon);
        layer.voiceIcon.setOnClickListener(iconClickListener);
        layer.sendButton.setOnClickListener(new ClickActionListener(layer, this, 2));

        // These callbacks are attached after the inner wiring above so they act on fully built
        // views; each is told apart by the numeric code it is created with.
        inputLayer.setOnImgToolIconClick(new ChatActivityRunnable(this, 0));

        inputLayer.setOnPopUpListener(new ChatMessageCallback(this, 1));

        messageWrapper.setOnDispatchTouchEventListener(new ChatMessageCallback(this, 2));

        inputLayer.setOnSendButtonClickListener(new ChatMessageCallback(this, 3));

        InputPanelManager panelManager = inputLayer.getSoftKeyboardController();

        // Set for every conversation here, then replaced in the uid 10000001 branch below, so the
        // later call decides what a voice-icon tap does there.
        inputLayer.setOnVoiceIconClick(new ActionRunnable(this, panelManager, 4));

        panelManager.addHideListener(new ActionConsumer(2, this));

        // One listener serves the title bar, avatar and nickname, plus the kf panel views in the
        // uid 10000001 branch; ChatClickListener dispatches on view id.
        ChatClickListener clickListener = new ChatClickListener();
        View titleBar = findViewById(R.id.titleBar);
        titleBar.setOnClickListener(clickListener);
        avatarView.setOnClickListener(clickListener);
        nicknameView.setOnClickListener(clickListener);

        // 新手小助手特殊处理
        if (session.uid == 10000001L) {

            // The kf panel and chat info bar exist only for this conversation, so their views are
            // found and wired here.
            kfPanel = (LinearLayout) findViewById(R.id.kf_panel);
            kfPanel.setVisibility(View.VISIBLE);

            ImageView close = (ImageView) findViewById(R.id.close);
            TextView action1 = (TextView) findViewById(R.id.kf_activity_cate);
            TextView action2 = (TextView) findViewById(R.id.kf_close_service);

            chatInfoBar = (RelativeLayout) findViewById(R.id.chatInfoBar);
            chatNameView = (TextView) findViewById(R.id.chatName);
            statusView = (TextView) findViewById(R.id.chatStatusTip);
            actionView = (TextView) findViewById(R.id.chatAction);

            action1.setOnClickListener(clickListener);
            action2.setOnClickListener(clickListener);
            actionView.setOnClickListener(clickListener);
            close.setOnClickListener(clickListener);

            // The kf in-process object from ConfigStore is read before the request and handed to
            // the SwitchCallback, so the response is handled against that value; network errors
            // have no handler.
            JSONObject obj = ConfigStore.getKfInProcess();
            SwitchCallback kfCallback = new SwitchCallback(this, obj, 0);
            HttpRequest request = new HttpRequest("https://api.chat.example/kf/get");
            request.method = "POST";
            request.jsonCallback = new JsonResultConverter(kfCallback, 6);
            request.onNetworkError = null;
            request.start();

            // Replaces the voice-icon action set above and swaps its drawable, so in this
            // conversation the icon no longer opens the recorder through ActionRunnable.
            inputLayer.setOnVoiceIconClick(new ChatActivityRunnable(this, 1));

            inputLayer.getVoiceIcon().setImageDrawable(getResources().getDrawable(R.drawable.btn_voicing));
        }
    }

    /**
     * Posts the conversation uid as fid and routes the JSON response through JsonResultConverter
     * to ChatMessageCallback with code 4; it is called from onCreate and again by the receiver on
     * event 3 and on type -88 messages, with onNetworkError left null.
     */
    public void loadChatInfo() {
        long uid = session.uid;
        ChatMessageCallback callback = new ChatMessageCallback(this, 4);
        HttpRequest request = new HttpRequest("https://api.chat.example/topic/chat/con/info");
        request.method = "POST";
        request.addParam("fid", String.valueOf(uid));
        request.jsonCallback = new JsonResultConverter(callback, 9);
        request.onNetworkError = null;
        request.start();
    }

    /**
     * Fills the chat info bar from obj, or hides it and clears chatInfo when obj is null; in both
     * cases the list then scrolls so its last item sits at the top edge (offset 0), e.g. position
     * 19 of a 20-item list.
     */
    public void showChatInfo(JSONObject obj) {

        if (obj != null) {
            chatInfo = obj;

            String name = obj.optString("name");
            int status = obj.optInt("status");

            chatNameView.setText("[" + name + "]");

            // Status 1 shows a cancel action with a queueing tip; any other status, including 0
            // when the key is missing, shows an end action with a processing tip.
            if (status == 1) {
                actionView.setText("取消");
                statusView.setText("排队等待中...");
            } else {
                actionView.setText("结束");
                statusView.setText("正在处理中...");
            }

            if (chatInfoBar.getVisibility() != View.VISIBLE) {
                chatInfoBar.setVisibility(View.VISIBLE);
            }
        } else {
            chatInfo = null;
            if (chatInfoBar.getVisibility() == View.VISIBLE) {
                chatInfoBar.setVisibility(View.GONE);
            }
        }

        ((LinearLayoutManager) messageList.getLayoutManager()).scrollToPositionWithOffset(messageAdapter.getItemCount() - 1, 0);
    }

    /**
     * Visibility is only changed when it differs from the current state, and the avatar's size is
     * toggled between MATCH_PARENT and a fixed size so it fits inside the progress ring.
     */
    public void setAvatarLoading(boolean visible) {

        if (visible) {
            if (progressView.getVisibility() != View.VISIBLE) {
                progressView.setVisibility(View.VISIBLE);
            }

            ViewGroup.LayoutParams lp = avatarView.getLayoutParams();
            if (lp.width == ViewGroup.LayoutParams.MATCH_PARENT) {
                // 28dp converted with the stored density: at density 2.0 the avatar becomes 56x56
                // pixels.
                int margin = (int) (28 * density);
                lp.width = margin;
                lp.height = margin;
                avatarView.setLayoutParams(lp);
            }

            // Each call with visible = true resets the ring to these two colours; updateStatus
            // flag 3 replaces them right after.
            progressView.setColors(Color.parseColor("#f05053"), Color.parseColor("#ffdde1"));
        } else {
            if (progressView.getVisibility() == View.VISIBLE) {
                progressView.setVisibility(View.GONE);
            }

            ViewGroup.LayoutParams lp = avatarView.getLayoutParams();
            if (lp.width != ViewGroup.LayoutParams.MATCH_PARENT) {
                int margin = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.width = margin;
                lp.height = margin;
                avatarView.setLayoutParams(lp);
            }
        }
    }

    /**
     * Drives the avatar ring: flag 2 shows elapsed-time progress, flag 3 a full ring, flag 1 hides
     * it; any other value changes nothing.
     */
    public void updateStatus(int flag) {

        if (flag == 2) {

            setAvatarLoading(true);

            JSONObject extra = session.extra;
            if (extra == null) {
                // Without extra the deadline cannot be read, so the conversation is reloaded by
                // uid and session is replaced with the result.
                session = UrlUtils.loadConversation(session.uid);
                extra = session.extra;
            }

            long deadline = extra.optLong("deadline");
            long startTime = extra.optLong("startTime");
            // Fraction of the window from startTime to deadline already passed, e.g. start 1000,
            // deadline 3000, now 2000 gives 1000 / 2000 = 0.5; after the deadline it exceeds 1 and
            // is clamped.
            float percent = (System.currentTimeMillis() - startTime) * 1.0f / (deadline - startTime);
            if (percent > 1f) {
                percent = 1f;
            }

            progressView.setProgress(percent);
            nicknameView.setTextColor(Color.BLACK);

        } else if (flag == 3) {

            setAvatarLoading(true);

            int color;
            // Other conversations get a dark grey ring and black name; uid 10000001 uses
            // secondColorPressed for both ring and name.
            if (session.uid != 10000001L) {
                color = Color.parseColor("#434343");
                nicknameView.setTextColor(Color.BLACK);
            } else {
                color = getResources().getColor(R.color.secondColorPressed);
                nicknameView.setTextColor(color);
            }

            // A full ring (progress 1) with only the second colour set.
            progressView.setColors(null, color);
            progressView.setProgress(1f);

        } else if (flag == 1) {
            setAvatarLoading(false);
            nicknameView.setTextColor(Color.BLACK);
        }
    }

    /**
     * Called with a request code and whether it was granted; nothing happens when not granted, and
     * codes other than 1, 11 and 3 are ignored.
     */
    @Override
    public void onResult(int reqCode, boolean granted) {

        if (!granted) {
            return;
        }

        // Opens the photo wall with this instance's broadcast id, so the chosen images come back
        // through the select-images action the receiver listens for.
        if (reqCode == 1) {
            Intent intent = new Intent(ChatActivity.this, PhotoWallActivity.class);
            intent.putExtra("action", 2);
            intent.putExtra("broadcastId", selectImagesRequestId);
            intent.putExtra("showCompressRadionButton", true);
            startActivity(intent);
        } else if (reqCode == 11) {
            messageAdapter.saveRecording();
        } else if (reqCode == 3) {

            InputPanelManager spm = inputLayer.getSoftKeyboardController();
            VoiceRecorder voiceRecorder = inputLayer.getVoiceRecorder();
            // The recorder panel must be shown before recording is set up; its panel id comes from
            // the manager's own map.
            spm.switchPanel((Integer) spm.panelToId.get(voiceRecorder));

            // A fresh .aac file in the app temp directory named by IdGenerator.nextId(); the same
            // File is given to the recorder and to the send callback, so both refer to one
            // recording.
            File audioFile = new File(DYApplication.tmpDir, IdGenerator.nextId() + ".aac");
            voiceRecorder.setup(2, 60, audioFile, new BackgroundTask(1),
                    new ChatSendCallback(this, audioFile, spm, 0));

        }
    }

    /**
     * Only a RESULT_OK for request 15 is handled: the info bar is refreshed from ConfigStore, then
     * the message whose id came back in the "id" extra is added and the list scrolls to its last
     * item.
     */
    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        super.onActivityResult(reqCode, resCode, data);

        if (resCode == RESULT_OK && reqCode == 15) {
            showChatInfo(ConfigStore.getKfInProcess());

            ChatAdapter adapter = messageAdapter;
            long id = data.getLongExtra("id", 0L);
            Cursor cursor = DYApplication.database.rawQuery("select * from zy_message where id = ?",
                    new String[]{String.valueOf(id)});
            // message is null when no zy_message row has that id, including the default id 0 when
            // the extra is missing.
            Message3 message = cursor.moveToFirst() ? UrlUtils.messageFromCursor(cursor) : null;
            cursor.close();
            adapter.addMessage(message);
            messageList.scrollToPosition(messageAdapter.getItemCount() - 1);
        }
    }

    /**
     * Teardown mirrors onCreate: the layout listener is removed with the stored instance, the
     * panel manager released, any recording reset, the receiver unregistered, and any audio player
     * released.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        ChatInputLayer layer = inputLayer;
        layer.editText.getViewTreeObserver().removeOnGlobalLayoutListener(layer.layoutListener);
        layer.softKeyboardController.release();
        VoiceRecorder recorder = layer.voiceRecorder;
        if (recorder != null) {
            recorder.reset(true);
        }

        // Unregistering stops later broadcasts from touching the views of this destroyed activity.
        localBroadcaster.unregisterReceiver(receiver);

        AudioPlayer player = messageAdapter.audioPlayer;
        if (player != null) {
            player.release();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Each time the screen comes to the front it records this uid, broadcasts event 10 with fid
     * set to it, and marks the conversation read.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Holds this conversation's uid only while resumed; onPause puts it back to 0.
        DYApplication.sessionCounter.set(session.uid);

        Intent intent = new Intent("club.bradelix.dianjian.broadcast_local_im");
        intent.putExtra("event", 10);
        intent.putExtra("fid", session.uid);
        localBroadcaster.sendBroadcast(intent);

        UrlUtils.markConversationRead(session.uid);
    }

    @Override
    public void onPause() {
        super.onPause();
        DYApplication.sessionCounter.set(0L);
    }

    /**
     * On losing window focus, audio playback, recording and open input panels are all stopped so
     * nothing keeps running behind another window.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (!hasFocus) {

            ChatAdapter adapter = messageAdapter;
            // playingPosition -1 means nothing is playing; otherwise the player is reset and, when
            // an image is attached, its play animation stopped.
            if (adapter.playingPosition != -1) {
                adapter.audioPlayer.reset();

                ImageView view = adapter.playingImage;
                if (view != null) {
                    adapter.stopPlayAnimation(view);
                }
            }

            inputLayer.getVoiceRecorder().reset(true);
            // Panel id 0 is the tool panel registered in onCreate.
            inputLayer.getSoftKeyboardController().switchPanel(0);
        }
    }

    /**
     * Applies local broadcasts to this activity; it runs on the main thread, so it can update
     * views directly.
     */
    public final class MessageReceiver extends BroadcastReceiver {
        /**
         * Both fields refer to the enclosing activity.
         */
        public final ChatActivity activity = ChatActivity.this, outer = ChatActivity.this;

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("club.bradelix.dianjian.broadcast_local_im".equals(action)) {
                // IM broadcasts carry an event code; events 3, 2, 1, 13, 14 and 9 are handled and
                // all others are ignored.
                int event = intent.getIntExtra("event", 0);

                if (event == 3) {

                    long sender = intent.getLongExtra("sender", 0);
                    // Event 3 from this conversation's peer triggers a fresh load (under the same
                    // lock and frozen check as onCreate), a chat info reload and a read mark;
                    // events for other senders are ignored.
                    if (session.uid == sender) {
                        ChatAdapter ma = messageAdapter;
                        synchronized (ma) {
                            if (!ma.frozen) {
                                (new Thread(new LoadTask(ma, 0))).start();
                            }
                        }

                        loadChatInfo();
                        UrlUtils.markConversationRead(session.uid);
                    }

                } else if (event == 2) {

                    Message3 message = Message3.fromIntent(intent);
                    // Only messages for this conversation are added, but the type -88 check below
                    // runs for any incoming message and the type -89 check in the assistant chat.
                    if (session.uid == message.fid) {
                        messageAdapter.addMessage(message);
                    }

                    // The type -89 branch is taken only in the uid 10000001 conversation;
                    // otherwise a type -88 message reloads chat info, whichever conversation it
                    // belongs to.
                    if (message.type == -89 && session.uid == 10000001L) {
                        showChatInfo(ConfigStore.getKfInProcess());
                    } else if (message.type == -88) {
                        loadChatInfo();
                    }

                } else if (event == 1) {
                    // Event 1 carries the server-assigned id, sort key, time and conversation type
                    // for a message this side sent; missing numbers default to 0 and a missing
                    // time to now.
                    long mid = intent.getLongExtra("mid", 0);
                    long sort = intent.getLongExtra("sort", 0);
                    long clientSeq = intent.getLongExtra("clientSeq", 0);
                    Date time = new Date(intent.getLongExtra("time", new Date().getTime()));
                    int conType = intent.getIntExtra("conType", 0);

                    ChatAdapter ma = messageAdapter;
                    // The whole update holds the adapter lock so it does not interleave with a
                    // LoadTask started by onCreate or event 3.
                    synchronized (ma) {
                        ma.updateConversationType(conType);

                        // The return leaves onReceive entirely; with a single entry the scan below
                        // would have nothing to look at.
                        if (ma.frozen || ma.messages.size() == 1) {
                            return;
                        }

                        // clientSeq is registered with a null holder before the matching message
                        // is searched for.
                        ma.registerHolder(clientSeq, null);

                        int position = -1;
                        // The scan starts at size - 2, so the final entry of the list is not
                        // examined; the newest match wins because it walks backwards and stops at
                        // the first outgoing (direction 2) message with this clientSeq.
                        for (int i = ma.messages.size() - 2; i >= 0; i--) {
                            Message3 message = ma.messages.get(i);
                            if (message.clientSeq == clientSeq && message.direction == 2) {
                                message.mid = mid;
                                message.time = time;
                                message.status = 0;
                                if (message.sort != sort) {
                                    // 排序变化，需要移动到新位置
                                    message.sort = sort;
                                    position = i;
                                } else {
                                    //更新状态
                                    ma.refreshItem(i);
                                }
                                break;
                            }
                        }

                        // position stays -1 when nothing matched or the sort key was unchanged;
                        // with exactly two entries the moved message has nowhere else to go, so it
                        // is only redrawn.
                        if (position > -1 && ma.messages.size() == 2) {
                            ma.refreshItem(position);
                        } else if (position > -1) {
                            Message3 message = ma.messages.get(position);
                            // Removed at its old index and passed back to insertMessage, which the
                            // existing comment expects to place it by its new sort.
                            ma.deleteMessage(null, position);
                            ma.insertMessage(message, false);
                        }
                    }

                } else if (event == 13) {
                    long clientSeq = intent.getLongExtra("clientSeq", 0);

                    ChatAdapter ma = messageAdapter;
                    // Event 13 redraws the newest outgoing message with this clientSeq whose
                    // status is -1; no lock is taken here, and nothing happens while the adapter
                    // is frozen.
                    if (!ma.frozen) {
                        int position = -1;
                        for (int i = ma.messages.size() - 2; i >= 0; i--) {
                            Message3 m = (Message3) ma.messages.get(i);
                            if (m.clientSeq == clientSeq && m.direction == 2 && m.status == -1) {
                                position = i;
                                ma.refreshItem(position);
                                break;
                            }
                        }
                    }

                } else if (event == 14) {
                    // Event 14 reports a send failure; events for other conversations are dropped
                    // before any state changes.
                    long fid = intent.getLongExtra("fid", 0);
                    if (fid != session.uid) {
                        return;
                    }

                    long clientSeq = intent.getLongExtra("clientSeq", 0);
                    String errorCode = intent.getStringExtra("code");

                    ChatAdapter adapter = messageAdapter;
                    // These two codes switch the adapter to conversation type 3 before the failed
                    // message is marked.
                    if ("NOT_FRIEND".equals(errorCode) || "USER_NOT_EXIST".equals(errorCode)) {
                        adapter.updateConversationType(3);
                    }

                    // The newest outgoing message with this clientSeq gets status -2 and is
                    // redrawn.
                    if (!adapter.frozen) {

                        int position = -1;
                        for (int i = adapter.messages.size() - 2; i >= 0; i--) {
                            Message3 m = (Message3) adapter.messages.get(i);
                            if (m.clientSeq == clientSeq && m.direction == 2) {
                                position = i;
                                m.status = -2;
                                adapter.refreshItem(position);

                                break;
                            }
                        }
                    }

                    // Each known error code shows its own toast; an unknown or missing code shows
                    // nothing, though the message above is still marked.
                    if ("INTERNAL_ERROR".equals(errorCode)) {
                        ChatActivity.this.showToast("通讯服务器开了小差...");
                    } else if ("USER_NOT_EXIST".equals(errorCode)) {
                        ChatActivity.this.showToast("用户不可见或已注销");
                    } else if ("NOT_FRIEND".equals(errorCode)) {
                        ChatActivity.this.showToast("对方限制了只有好友才能聊天");
                    } else if ("BLACKLISTED".equals(errorCode)) {
                        ChatActivity.this.showToast("您已经被拉黑");
                    } else if ("BLACKLIST_PEER".equals(errorCode)) {
                        ChatActivity.this.showToast("您已经拉黑了对方");
                    } else if ("INVALID_PEER".equals(errorCode)) {
                        ChatActivity.this.showToast("对方为无效用户");
                    } else if ("INVALID_STRING".equals(errorCode)) {
                        ChatActivity.this.showToast("非法字符");
                    } else if ("INVALID_FILE_TOKEN".equals(errorCode)) {
                        ChatActivity.this.showToast("文件上传失败");
                    } else if ("KF_CON_NOT_OPEN".equals(errorCode)) {
                        ChatActivity.this.showToast("客服会话未开启");
                    } else if ("PEER_INVISIBLE".equals(errorCode)) {
                        ChatActivity.this.showToast("对方被关小黑屋了");
                    } else if ("SILENCE".equals(errorCode)) {
                        ChatActivity.this.showToast("你被禁言了");
                    }

                } else if (event == 9) {
                    // Event 9 closes the screen when its fid is this conversation.
                    if (ChatActivity.this.session.uid == intent.getLongExtra("fid", 0)) {
                        ChatActivity.this.finish();
                    }
                }

            } else if (("club.bradelix.dianjian.broadcast_local_select_images_" + selectImagesRequestId).equals(action)) {

                // The picked file list and compress flag (default true) go to ImageUploadTask, run
                // through HttpRequest.runAsync, together with whether this is the uid 10000001
                // conversation.
                List files = (List) intent.getSerializableExtra("images");
                final boolean compress = intent.getBooleanExtra("compress", true);

                final boolean isAssistant = ChatActivity.this.session.uid == 10000001L;

                HttpRequest.runAsync(new ImageUploadTask(this, compress, isAssistant, files));

            } else if ("club.bradelix.dianjian.broadcast_local_send_chat_file_progress".equals(action)) {

                // Upload progress applies only when cid is this conversation; the percent is
                // clamped to at least 1 and shown as 99 once all bytes are sent, e.g. 50 of 200
                // bytes gives 25, 1 of 500 gives 0.2 and is raised to 1.
                if (session.uid == intent.getLongExtra("cid", 0)) {
                    long clientSeq = intent.getLongExtra("clientSeq", 0);
                    long totalLength = intent.getLongExtra("fileLength", 0);
                    long completeLength = intent.getLongExtra("transferredLength", 0);

                    float percent = (float) completeLength / (float) totalLength * 100;
                    if (percent < 1) {
                        percent = 1f;
                    } else if (totalLength == completeLength) {
                        percent = 99f;
                    }

                    ChatAdapter adapter = messageAdapter;
                    int progress = (int) percent;
                    HashMap uploadProgress = adapter.pendingHolders;
                    // pendingHolders is locked while the holder and its last progress are read and
                    // replaced; broadcasts for a clientSeq with no pending holder are ignored.
                    synchronized (uploadProgress) {
                        Pair2 pair = (Pair2) adapter.pendingHolders.get(clientSeq);
                        if (pair != null) {
                            ChatAdapter.ImageHolder holder = (ChatAdapter.ImageHolder) pair.first;
                            if (((Integer) pair.second).intValue() != progress) {
                                pair.second = progress;
                                // Only a changed integer progress schedules a redraw, delayed
                                // progress * 3 ms, e.g. 25 percent after 75 ms.
                                holder.imageContainer.postDelayed(new ProgressUpdater(progress, 3, holder), progress * 3);
                            }
                        }
                    }
                }

            } else if ("club.bradelix.dianjian.broadcast_local_chat_image_carousel_download_finish".equals(action)) {
                // A finished carousel download swaps the matching message's content to the origin
                // string and sets status 2 in its extra.
                long mid = intent.getLongExtra("mid", 0);
                String origin = intent.getStringExtra("origin");
                ChatAdapter adapter = messageAdapter;

                int position = -1;
                for (int i = adapter.messages.size() - 2; i >= 0; i--) {
                    Message3 message3 = (Message3) adapter.messages.get(i);
                    // The match is on message3.id, compared against the broadcast's "mid" extra;
                    // like the other scans it starts at size - 2.
                    if (message3.id == mid) {
                        position = i;
                        break;
                    }
                }

                if (position > -1) {
                    Message3 message = (Message3) messageAdapter.messages.get(position);
                    message.content = origin;
                    try {
                        // A JSONException from put is rethrown unchecked, so a failure here ends
                        // onReceive with an exception.
                        message.getExtra().put("status", 2);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                    messageAdapter.refreshItem(position);
                }

            } else if ("club.bradelix.dianjian.broadcast_local_user_info_updated".equals(action)) {
                // When the broadcast's cid is this conversation, session is replaced by the
                // conversation loaded for it, and the avatar and nickname are redrawn from it.
                long uid = intent.getLongExtra("cid", 0l);
                if (uid != session.uid) {
                    return;
                }
                Conversation conversation = UrlUtils.loadConversation(uid);

                ChatActivity.this.session = conversation;
                ImageUtils.loadAvatar(conversation.user.getAvatar(), ChatActivity.this, avatarView);
                nicknameView.setText(ChatActivity.this.session.user.getNickname());
            }
        }
    }

    /**
     * Dispatches taps by view id; the kf ids only exist in the uid 10000001 layout wiring, and
     * unknown ids do nothing.
     */
    public final class ChatClickListener extends BaseClickListener {
        public final ChatActivity activity = ChatActivity.this, chatActivity = ChatActivity.this, owner = ChatActivity.this;
        @Override
        public void onViewClick(View v) {

            switch (v.getId()) {
                case R.id.kf_activity_cate : {
                    Intent intent = new Intent(ChatActivity.this, ActivityActivity.class);
                    startActivity(intent);
                    break;
                }

                case R.id.kf_close_service : {

                    // The kf types are fetched once: kfTypesLoading blocks repeat taps while set,
                    // the tip is dismissed, and the request's onFinally runs ChatActionTask code 0
                    // whatever the outcome.
                    if (kfTypePicker == null) {

                        if (kfTypesLoading) {
                            return;
                        }
                        kfTypesLoading = true;
                        dismissTip();

                        ChatCallback typesCallback = new ChatCallback(this, 6);
                        ChatActionTask errorTask = new ChatActionTask(this, 0);
                        HttpRequest request = new HttpRequest("https://api.chat.example/kf/types");
                        request.method = "POST";
                        request.jsonCallback = new JsonResultConverter(typesCallback, 11);
                        request.onFinally = errorTask;
                        request.start();

                    } else {
                        // Once the picker exists it is shown again instead of reloading.
                        kfTypePicker.show();
                    }
                    break;
                }

                case R.id.close : {
                    kfPanel.setVisibility(View.GONE);
                    break;
                }

                case R.id.chatAction : {

                    // A confirmation dialog runs ChatActionTask code 1 for the info bar action.
                    showLoadingDialog("确定操作？", new ChatActionTask(this, 1), true);
                    break;
                }

                case R.id.nickname : {
                    NavigationHelper.loadUser(ChatActivity.this.session.uid, null, null, null);
                    break;
                }

                case R.id.avatar : {

                    Conversation c = ChatActivity.this.session;
                    // Type 3 offers delete, blacklist and profile, with blacklist left out for uid
                    // 10000001; type 2 offers ending the resonance, profile and topic details; any
                    // other type opens the profile directly.
                    if (c.type == 3) {
                        ActionSheetDialog sheet = new ActionSheetDialog(ChatActivity.this);
                        sheet.buildDialog();
                        sheet.dialog.setCancelable(false);
                        sheet.dialog.setCanceledOnTouchOutside(true);
                        sheet.addItem("关闭并删除会话", new ChatCallback(this, 0));
                        if (ChatActivity.this.session.uid != 10000001L) {
                            sheet.addItem("拉黑", new ChatCallback(this, 1));
                        }
                        sheet.addItem("查看主页", new ChatCallback(this, 2));
                        sheet.show();
                    } else if (c.type == 2) {
                        ActionSheetDialog sheet = new ActionSheetDialog(ChatActivity.this);
                        sheet.buildDialog();
                        sheet.dialog.setCancelable(false);
                        sheet.dialog.setCanceledOnTouchOutside(true);
                        sheet.addItem("结束共鸣", new ChatCallback(this, 3));
                        sheet.addItem("查看主页", new ChatCallback(this, 4));
                        sheet.addItem("话题详情", new ChatCallback(this, 5));
                        sheet.show();
                    } else {
                        NavigationHelper.loadUser(c.uid, null, null, null);
                    }
                    break;
                }

                case R.id.titleBar : {
                    // The title bar acts as a back control and closes the screen.
                    ChatActivity.this.finish();
                    break;
                }

                default:
                    break;
            }
        }
    }
}
