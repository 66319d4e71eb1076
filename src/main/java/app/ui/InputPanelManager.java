/*
 * Keeps an input toolbar and a set of swappable panels (soft keyboard, emoji grid, colour picker,
 * others) on screen by animating the bottom margin of rootView. addPanel registers each panel view
 * with an id and its measured height. switchPanel(id) hides or shows the keyboard, toggles panel
 * visibility, notifies listeners and animates the margin to -toolbarHeight plus the chosen panel's
 * height. onGlobalLayout watches the visible window frame to detect the keyboard opening or
 * closing and calls switchPanel in turn, coordinated through the layoutBusy, ignoreNextLayout,
 * keyboardWasShown, pendingShow and suppressed flags. A local broadcast receiver keyed by
 * sessionId inserts chosen mentions into the input field, and release undoes both registrations.
 */
package app.ui;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;

import com.bumptech.glide.Glide;

import app.api.ConfigStore;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.callbacks.ActionConsumer;
import app.callbacks.ItemMenuAction;
import app.callbacks.ActionTask2;
import app.callbacks.AnimatorUpdateDispatcher;
import app.callbacks.FocusChangeDispatcher;
import app.util.IdGenerator;
import app.util.PairCountComparator;
import app.im.sync.JsonResultConverter;
import app.model.Callback;
import app.model.PairConsumer;
import app.net.AppUtils;
import app.net.HttpRequest;
import app.net.ImageUtils;
import app.net.MentionHighlighter;
import app.post.ActionClickListener;
import app.post.EmojiAdapter;
import app.post.PermissionClickListener;
import club.bradelix.dianjian.activity.BaseActivity;
import club.bradelix.dianjian.customview.ColorPickerToolSpace;
import club.bradelix.dianjian.customview.EmojiToolSpace;
import inputcontent.CallbackDispatcher;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public final class InputPanelManager implements ViewTreeObserver.OnGlobalLayoutListener {
    public final BaseActivity activity;
    public final View decorView, rootView;
    public final EditText inputField;
    /**
     * Reused by every onGlobalLayout call as the target of getWindowVisibleDisplayFrame.
     */
    public final Rect visibleFrame = new Rect();
    /**
     * When false, the collapsed position also pushes contentView's height off screen, not just the
     * toolbar.
     */
    public final boolean anchorAtBottom;
    public final ViewGroup.MarginLayoutParams toolbarLayoutParams; // 控制该View(完整视图)的位置
    public final HashMap panelToId; // mapping a view to panel ID
    /**
     * Raw maps: panelToId holds view to Integer id and panelHeights holds id to the height
     * measured in addPanel, so readers cast, and an unregistered id makes the Integer unboxing
     * throw NullPointerException.
     */
    public final HashMap panelHeights; // 不同面板高度
    public final int toolbarHeight;

    public final LocalBroadcastManager broadcastManager;
    /**
     * Appended to the broadcast action name so only broadcasts addressed to this manager instance
     * match its receiver.
     */
    public final long sessionId;
    public final AtTargetReceiver atTargetReceiver;

    /**
     * showListeners get the target id before the margin animation starts, and hideListeners get
     * true or false (false only when collapsing) after it ends.
     */
    public final LinkedList<Callback<Integer> > showListeners = new LinkedList<>();
    public final LinkedList<Callback<Boolean> > hideListeners = new LinkedList<>();
    public final LinkedList<View.OnFocusChangeListener> focusListeners = new LinkedList<>();
    public final MentionHighlighter mentionHelper;

    public View contentView;
    public EmojiToolSpace emojiSpace;
    public ColorPickerToolSpace colorPickerSpace;
    public PairConsumer<Long, String> atTargetCallback;
    public View currentPanel; // 当前视图
    /**
     * Set to the full screen height and used only as the AT_MOST bound when rootView is
     * pre-measured in the constructor.
     */
    public int defaultKeyboardHeight;
    /**
     * Computed in onGlobalLayout and zero until the keyboard is first seen, so switchPanel(1)
     * before that targets a margin of just -toolbarHeight.
     */
    public int keyboardHeight; // 键盘面板的最新高度
    public int maxPanelHeight; // 除键盘面板的其他面板最大高度
    /**
     * Holds the visible frame height from the last layout, and a layout pass with the same height
     * is ignored.
     */
    public int lastWindowHeight;
    public boolean layoutBusy = false; // 是否忙
    public boolean keyboardWasShown = false; // 键盘是否展开
    public boolean ignoreNextLayout = false; // 忽略下一次布局变化
    public boolean pendingShow = false; // 键盘弹出时是否自动切换到键盘面板
    public final HashMap panelCallbacks = new HashMap<>(2); // 面板选中状态回调
    public int lastPanel = 0; // 上一个展示的面板
    public boolean suppressed = false; // 临时忽略键盘监测
    /**
     * Pre-incremented in addPanel, so the first panel gets id 2 and ids 0 (collapsed) and 1
     * (keyboard) stay free.
     */
    public int nextPanelId = 1; // 面板标识符

    /**
     * Measures rootView against the exact screen width and at most the screen height, so the
     * toolbar and requiredHeight heights are known before any layout pass. It then moves rootView
     * down by those heights so the whole control starts hidden, and registers the layout listener
     * and the mention receiver.
     */
    public InputPanelManager(BaseActivity context, ViewGroup rootView, ViewGroup requiredHeight,
            FrameLayout toolbarView, EditText inputField, boolean panelAtBottom, int panelCount) {
        this.activity = context;
        Window window = context.getWindow();
        window.setSoftInputMode(0x12); // adjustResize | stateHidden

        this.decorView = window.getDecorView();
        this.rootView = rootView;
        this.inputField = inputField;
        this.anchorAtBottom = panelAtBottom;
        this.contentView = requiredHeight;
        this.defaultKeyboardHeight = ImageUtils.getScreenHeight(context);

        this.panelToId = new HashMap<>(panelCount);
        this.panelHeights = new HashMap<>(panelCount);

        inputField.setOnFocusChangeListener(new FocusChangeDispatcher(9, this));

        requiredHeight.setOnClickListener(new PermissionClickListener(1));

        rootView.measure(View.MeasureSpec.makeMeasureSpec(ImageUtils.getScreenWidth(rootView.getContext()), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(defaultKeyboardHeight, View.MeasureSpec.AT_MOST));
        int contentHeight = requiredHeight.getMeasuredHeight();
        toolbarHeight = toolbarView.getMeasuredHeight();

        toolbarLayoutParams = (ViewGroup.MarginLayoutParams) rootView.getLayoutParams(); // 初始化位置(完全隐藏控制面板)
        // Example: toolbar 120 and content 300 give bottomMargin -420 when not anchored at the
        // bottom, and -120 when anchored.
        int offset = -toolbarHeight;
        if (!panelAtBottom) {
            offset -= contentHeight;
        }
        toolbarLayoutParams.bottomMargin = offset;
        rootView.setLayoutParams(toolbarLayoutParams);

        // Registered on the decor view so every window resize, including the keyboard opening or
        // closing, reaches onGlobalLayout.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        // 本地广播管理器设置
        sessionId = IdGenerator.nextId();
        broadcastManager = LocalBroadcastManager.getInstance(context);
        IntentFilter filter = new IntentFilter("club.bradelix.dianjian.broadcast_local_select_at_target_"+sessionId);
        atTargetReceiver = new AtTargetReceiver();
        broadcastManager.registerReceiver(atTargetReceiver, filter);

        mentionHelper = new MentionHighlighter(inputField);
    }

    /**
     * Must be called when the owner goes away, or this manager keeps getting layout callbacks and
     * broadcasts for the life of those registrations.
     */
    public final void release() {
        decorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        broadcastManager.unregisterReceiver(atTargetReceiver);
    }

    /**
     * The panel must already be measured, since its measured height now becomes its open height
     * and raises maxPanelHeight if larger. Role 1 requires an EmojiToolSpace and wires emoji
     * select, delete and text watching to this manager. Role 2 casts to ColorPickerToolSpace,
     * throwing ClassCastException for other views. Any other role is only registered.
     */
    public final void addPanel(ViewGroup panel, int role, Callback callback) {
        if (role == 1 && !(panel instanceof EmojiToolSpace)) {
            throw new RuntimeException("emoji tool space must be instance of EmojiToolSpace");
        }
        int id = ++this.nextPanelId;
        int height = panel.getMeasuredHeight();
        if (height > this.maxPanelHeight) {
            this.maxPanelHeight = height;
        }
        this.panelHeights.put(id, height);
        this.panelToId.put(panel, id);

        // The callback is later told true when its panel becomes the shown one and false when
        // another switch leaves it.
        if (callback != null) {
            this.panelCallbacks.put(panel, callback);
        }
        if (role == 1) {
            EmojiToolSpace emojiSpace = (EmojiToolSpace) panel;
            this.emojiSpace = emojiSpace;
            emojiSpace.setOnSelectEmojiListener(new ActionConsumer(23, this));

            inputField.addTextChangedListener(new EmojiTextWatcher(this));

            emojiSpace.setOnDelEmojiListener(new ActionTask2(12, this));
        } else if (role == 2) {
            this.colorPickerSpace = (ColorPickerToolSpace) panel;
        }
    }

    /**
     * An empty or null hint leaves the previous hint in place; the keyboard switch happens either
     * way.
     */
    public final void showHint(String hint) {
        this.switchPanel(1);
        if (!AppUtils.isEmpty(hint)) {
            this.inputField.setHint(hint);
        }
    }

    // 0: 收起, 1: 键盘, 其他: 对应面板
    public final void switchPanel(final int panelId) {
        suppressed = false;
        if (this.layoutBusy) {
            return;
        }

        this.layoutBusy = true;

        // 需要键盘并已聚焦
        if (panelId == 1 && !this.inputField.hasFocus()) {
            this.inputField.requestFocus();
        }

        if (panelId == 0) {
            this.inputField.clearFocus();
        }
        // 直接关闭键盘，激发面板
        if (this.keyboardWasShown && panelId != 1) {
            this.ignoreNextLayout = true;
            ImageUtils.toggleKeyboard(this.inputField, false);
        } else if (this.keyboardWasShown) {
            if (this.ignoreNextLayout) {
                ImageUtils.toggleKeyboard(this.inputField, true);
            }
        } else if (panelId == 1) {
            ImageUtils.toggleKeyboard(this.inputField, true);

            this.layoutBusy = false;
            return;
        }

        for(Callback<Integer> callback: showListeners) {
            callback.accept(panelId);
        }

        // Example: toolbarHeight 120 gives -120 collapsed (minus the content height if not
        // anchored), 680 with an 800 keyboard, and 480 for a panel measured at 600.
        int oldMargin = this.toolbarLayoutParams.bottomMargin;
        int offset;
        int newMargin;
        if (panelId == 0) {
            newMargin = -this.toolbarHeight;
            if (!this.anchorAtBottom) {
                newMargin -= this.contentView.getHeight();
            }
        } else if (panelId == 1) {
            newMargin = -this.toolbarHeight + this.keyboardHeight;
        } else {
            offset = (Integer) this.panelHeights.get(panelId);
            newMargin = -this.toolbarHeight + offset;
        }

        // The outgoing panel's callback gets false before the incoming panel's callback gets true.
        if (this.currentPanel != null) {
            Callback callback = (Callback) this.panelCallbacks.get(this.currentPanel);
            if (callback != null) {
                callback.accept(false);
            }
        }

        // Only the matching panel is made VISIBLE and the rest INVISIBLE, so they keep their
        // layout space; for ids 0 and 1 no panel matches and all are hidden.
        for(Map.Entry<View, Integer> entry: (Set<Map.Entry<View,Integer>>) this.panelToId.entrySet()) {
            View views = entry.getKey();
            int viewId = entry.getValue();
            if (viewId == panelId && views.getVisibility() != View.VISIBLE) {
                views.setVisibility(View.VISIBLE);
            } else if (viewId != panelId && views.getVisibility() == View.VISIBLE) {
                views.setVisibility(View.INVISIBLE);
            }

            if (panelId == viewId) {
                if (views == this.emojiSpace) {
                    this.inputField.requestFocus();
                    EmojiToolSpace emojiSpace = this.emojiSpace;
                    // 首次展示时初始化表情列表
                    if (!emojiSpace.initialized) {
                        emojiSpace.initialized = true;
                        emojiSpace.emojiList.setLayoutManager(new GridLayoutManager(emojiSpace.getContext(), emojiSpace.columnCount));
                        EmojiAdapter adapter = new EmojiAdapter((BaseActivity) emojiSpace.getContext(), emojiSpace.emojiList,
                                emojiSpace.itemSize, emojiSpace.itemPadding, emojiSpace.columnCount);
                        adapter.onEmojiClick = new CallbackDispatcher(24, emojiSpace);
                        emojiSpace.emojiList.setAdapter(adapter);
                        emojiSpace.emojiList.addItemDecoration(new EmojiItemDecoration(emojiSpace.itemPadding,
                                emojiSpace.itemSpacing, emojiSpace.columnCount));
                        emojiSpace.emojiList.setNestedScrollingEnabled(false);
                    }

                    // 按使用次数取最常用的表情
                    int maxCount = emojiSpace.columnCount;
                    String queue = ConfigStore.getConfigValue("hot_emoji_queue");
                    String[] hotEmojis;
                    if (AppUtils.isEmpty(queue)) {
                        hotEmojis = new String[0];
                    } else {
                        HashMap<String, Integer> counts;
                        try {
                            JSONArray array = new JSONArray(queue);
                            counts = new HashMap<>(array.length());
                            for (int n = 0; n < array.length(); n++) {
                                String name = array.getString(n);
                                Integer times = counts.get(name);
                                if (times == null) {
                                    times = 0;
                                }
                                counts.put(name, times + 1);
                            }
                        } catch (JSONException ex) {
                            // A stored value that is not a valid JSON array of strings aborts the
                            // switch with a RuntimeException.
                            throw new RuntimeException();
                        }
                        ArrayList<Pair<String, Integer>> sorted = new ArrayList<>(counts.size());
                        for (Map.Entry<String, Integer> counted : counts.entrySet()) {
                            sorted.add(new Pair<>(counted.getKey(), counted.getValue()));
                        }
                        Collections.sort(sorted, new PairCountComparator(2));
                        int shown = Math.min(maxCount, sorted.size());
                        hotEmojis = new String[shown];
                        for (int n = 0; n < shown; n++) {
                            hotEmojis[n] = sorted.get(n).first;
                        }
                    }

                    LinearLayout hotBar = emojiSpace.hotEmojiBar;
                    int itemSize = emojiSpace.itemSize;
                    int itemSpacing = emojiSpace.itemSpacing;
                    if (hotEmojis.length == 0) {
                        hotBar.setVisibility(View.GONE);
                    } else {
                        hotBar.setVisibility(View.VISIBLE);
                    }
                    // The second child of the bar holds the icon row, which is cleared and rebuilt
                    // on every emoji-panel show.
                    ViewGroup hotList = (LinearLayout) hotBar.getChildAt(1);
                    hotList.removeAllViews();
                    for (int n = 0; n < hotEmojis.length; n++) {
                        ImageView view = new ImageView(emojiSpace.getContext());
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemSize, itemSize);
                        params.rightMargin = itemSpacing;
                        view.setLayoutParams(params);
                        // Each icon is decoded from assets at emoji/<name>.png before the stream
                        // closes; a missing file becomes a RuntimeException.
                        try (InputStream stream = emojiSpace.getContext().getAssets()
                                .open("emoji/" + hotEmojis[n] + ".png")) {
                            Glide.with(emojiSpace)
                                    .load(BitmapFactory.decodeStream(stream)).into(view);
                        } catch (IOException ex) {
                            throw new RuntimeException(ex);
                        }
                        hotList.addView(view);
                        view.setOnClickListener(new ActionClickListener(emojiSpace, hotEmojis, n));
                    }
                } else if (views == this.colorPickerSpace && !this.colorPickerSpace.selectionLocked) {
                    this.colorPickerSpace.selectionLocked = true;

                    ColorPickerToolSpace.ColorAdapter adapter = this.colorPickerSpace.adapter;
                    CallbackDispatcher success = new CallbackDispatcher(23, adapter);
                    ActionTask2 completion = new ActionTask2(10, adapter);

                    HttpRequest request = new HttpRequest("https://api.sample-app.example/config/post/colors");
                    request.method = "POST";
                    request.jsonCallback = new JsonResultConverter(success, 19);
                    request.onFinally = completion;
                    request.start();
                }

                // currentPanel changes only when a registered panel matches, so after switching to
                // 0 or 1 it still refers to the last panel shown.
                this.currentPanel = views;
                Callback callback = (Callback) this.panelCallbacks.get(views);
                if (callback != null) {
                    callback.accept(true);
                }
            }
        }
        this.lastPanel = panelId;

        // Collapsing animates over 200 ms and anything else over 60 ms. layoutBusy is cleared and
        // hideListeners run only when the animation ends; with no margin change the flag is
        // cleared at once and hideListeners are not called.
        if (oldMargin != newMargin) {
            int duration = panelId == 0 ? 200 : 60;
            ImageUtils.animateValue(duration, new int[]{oldMargin, newMargin},
                    new AnimatorUpdateDispatcher(16, this),
                    new AnimatorEndAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            layoutBusy = false;
                            for (Callback<Boolean> callback : hideListeners) {
                                callback.accept(panelId != 0);
                            }
                        }
                    }
            );
        } else {
            this.layoutBusy = false;
        }
    }

    @Override
    public final void onGlobalLayout() {
        this.decorView.getWindowVisibleDisplayFrame(this.visibleFrame);
        int visibleHeight = this.visibleFrame.height();
        if (this.lastWindowHeight == visibleHeight) {
            return;
        }

        this.lastWindowHeight = visibleHeight;
        int windowHeight = this.activity.findViewById(android.R.id.content).getHeight();
        int totalHeight = windowHeight - this.visibleFrame.top;

        // 键盘打开
        if (totalHeight > this.lastWindowHeight) {
            this.keyboardHeight = totalHeight - this.lastWindowHeight;
            if (this.keyboardHeight != 0) {
                // Consumes the flag set by switchPanel's own keyboard toggle, so that event does
                // not trigger another switch.
                if (this.ignoreNextLayout) {
                    this.ignoreNextLayout = false;
                } else {
                    // Clears layoutBusy so the call is not dropped, and sets keyboardWasShown
                    // first so switchPanel(1) takes the keyboard-open branch instead of requesting
                    // the keyboard again and returning early.
                    if (this.pendingShow && !this.suppressed) {
                        this.lastPanel = 1;
                        this.layoutBusy = false;
                        this.keyboardWasShown = true;
                        this.switchPanel(this.lastPanel);
                    }
                }
            }
        // 键盘关闭
        } else if (this.keyboardHeight != 0) {
            if (this.keyboardWasShown && !this.suppressed) {
                this.keyboardWasShown = false;

                if (this.ignoreNextLayout) {
                    this.ignoreNextLayout = false;
                } else {
                    this.switchPanel(0);
                }
            }
        }
    }

    public final class AtTargetReceiver extends BroadcastReceiver {
        public final InputPanelManager manager = InputPanelManager.this;
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (new StringBuilder("club.bradelix.dianjian.broadcast_local_select_at_target_").append(sessionId).toString().equals(action)) {
                String nickname = intent.getStringExtra("nickname");
                long uid = intent.getLongExtra("uid", 0);

                PairConsumer<Long, String> callback = atTargetCallback;
                if (callback != null) {
                    callback.accept(uid, nickname);
                }
                mentionHelper.atMap.put(nickname, uid);

                String originText = inputField.getText().toString();
                // Counts the nickname plus one character for "@". Example: 990 existing characters
                // and a 10-character nickname give 1001, so overLimit is -1 and only the toast
                // shows.
                int overLimit = 1000 - (originText.length() + nickname.length() + 1);
                if (overLimit < 0) {
                    activity.showToast("超出动态字数限制: 1000");
                    return;
                }

                StringBuilder sb = new StringBuilder(originText);
                sb.insert(inputField.getSelectionEnd(), "@" + nickname);

                // The new text is applied 300 ms later through a task posted on rootView, not set
                // here directly.
                rootView.postDelayed(new ItemMenuAction(this, sb, 20), 300);
            }
        }
    }

    public final void addListener(Callback<Integer> listener) {
        this.showListeners.add(listener);
    }

    public final void addHideListener(Callback<Boolean> listener) {
        this.hideListeners.add(listener);
    }

    /**
     * Throws NullPointerException for an id never returned by addPanel, because the stored Integer
     * is unboxed.
     */
    public final int getPanelHeight(int panelId) {
        return (Integer) panelHeights.get(panelId);
    }
}
