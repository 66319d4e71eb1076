/*
 * Hosts the comment-entry layer: an auto-growing input box capped at 1000 characters with a live
 * counter, an emoji panel, a contact button and a submit control. The constructor only inflates
 * the layout, and setup(...) then looks up every view and wires the listeners, so it must run
 * before any other method that touches those fields. The InputPanelManager built in setup switches
 * between the keyboard and the emoji panel, and the layer's own touch listener and ClickHandler
 * both drive it through switchPanel. release() undoes the panel manager and the global-layout
 * listener registered in setup.
 */
package club.bradelix.dianjian.customview;

import app.model.Callback;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.api.NavigationHelper;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.activity.BaseActivity;

import app.net.AppUtils;

import app.ui.CommentInputCallback;
import app.ui.InputPanelManager;

import app.listener.BaseClickListener;

public class CommentInputLayer extends RelativeLayout {
    public LinearLayout bottomView;
    public EditText inputEt;
    public InputPanelManager softKeyboardController;

    public TextView counterView;
    public ScrollView inputScroll;

    public ImageView emojiButton;
    public EmojiToolSpace emojiToolSpace;
    public TextView submitView;

    public int lastLineCount = 1;

    public String hintText = "评论一下...";
    public Runnable layoutCallback;
    public boolean disappearOnTouchOutside = true;
    public Callback<String> submitListener;

    public CommentInputLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflates into this layer; all view fields stay null until setup looks them up.
        LayoutInflater.from(context).inflate(R.layout.layer_comment_input,this);
    }

    /**
     * Calling this before setup dereferences a null softKeyboardController; it removes the same
     * listener instance that setup stored in layoutListener.
     */
    public final void release() {
        softKeyboardController.release();
        inputEt.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

    public final void setup(BaseActivity activity,boolean hasTitlePanel) {
        // 输入框容器背景
        inputScroll = findViewById(R.id.layer_comment_input_edt_scroll);
        GradientDrawable drawable = new GradientDrawable();
        final float density = activity.getResources().getDisplayMetrics().density;
        // Sizes are given in dp and scaled to pixels, e.g. at density 2 the corner radius is 35px
        // and the stroke 2px.
        drawable.setCornerRadius(17.5f * density);
        drawable.setStroke((int) (1 * density), Color.parseColor("#cccccc"));
        inputScroll.setBackground(drawable);
        // 输入框输入类型
        inputEt = findViewById(R.id.layer_comment_input_edt);
        // The 1000 limit matches the denominator shown by the counter below and at its initial
        // "0/1000".
        inputEt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});//输入长度限制
        inputEt.setHint(hintText);
        //输入框高度自适应
        layoutListener = new InputHeightAdjuster();
        inputEt.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        // 底部栏
        ClickHandler clickHandler = new ClickHandler();
        emojiButton = findViewById(R.id.layer_comment_input_emoji);
        emojiButton.setOnClickListener(clickHandler);
        bottomView = findViewById(R.id.layer_comment_input_bottom);
        LinearLayout titlePanel = findViewById(R.id.layer_comment_input_title);
        emojiToolSpace = findViewById(R.id.layer_comment_input_emoji_list);
        // 链接软键盘
        softKeyboardController = new InputPanelManager(activity,bottomView,titlePanel,emojiToolSpace,inputEt,hasTitlePanel,1);
        int panelId = 1;
        // The emoji panel is registered under id 1; ClickHandler reads the id back through
        // panelToId, and id 0 is used elsewhere to close every panel.
        softKeyboardController.addPanel(emojiToolSpace,panelId,new CommentInputCallback(this,0));
        inputEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void afterTextChanged(Editable editable) {
                // Runs after each edit, e.g. 12 characters give "12/1000"; counterView is assigned
                // further down in setup, and no text is set before that assignment.
                counterView.setText(editable.length() + "/" + 1000);
            }
        });
        softKeyboardController.addListener(new CommentInputCallback(this,1));
        // Listens on the whole layer, so touches in the area above the bottom bar reach
        // OutsideTouchListener.
        setOnTouchListener(new OutsideTouchListener());
        // 输入长度信息
        LinearLayout submitView = findViewById(R.id.layer_comment_input_submit_panel);
        counterView = findViewById(R.id.layer_comment_input_counter);
        counterView.setText("0/1000");
        this.submitView = findViewById(R.id.layer_comment_input_submit);
        ImageView contactButton = findViewById(R.id.layer_comment_input_contact);
        contactButton.setOnClickListener(clickHandler);
        submitView.setOnClickListener(clickHandler);
    }

    public void setSubmitName(String submitName) {
        // Null or empty names are ignored, so the label from the layout stays.
        if(!AppUtils.isEmpty(submitName)){
            submitView.setText(submitName);
        }
    }

    /**
     * Collapses the keyboard and any open panel.
     */
    public final void hide() {
        softKeyboardController.switchPanel(0);
    }

    public final void clearInput() {
        inputEt.setText("");
    }

    public LinearLayout getBottomView() {
        return bottomView;
    }

    public EditText getInputEt() {
        return inputEt;
    }

    public InputPanelManager getSoftKeyboardController() {
        return softKeyboardController;
    }

    public void setDisappearOnTouchOutside(boolean disappearOnTouchOutside) {
        this.disappearOnTouchOutside = disappearOnTouchOutside;
    }

    public void setHint(String hintText) {
        // Also stores the text in hintText; inputEt is only set by setup, so this must follow it.
        this.inputEt.setHint(this.hintText = hintText);
    }

    public void setOnSubmitListener(Callback<String> listener) {
        this.submitListener = listener;
    }

    //输入框高度自适应
    public InputHeightAdjuster layoutListener;
    public final class InputHeightAdjuster implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            int count = inputEt.getLineCount();
            // Global layout fires often, and setLayoutParams below requests yet another layout;
            // comparing with lastLineCount makes the resize happen once per line-count change
            // instead of looping.
            if (count != lastLineCount){
                int lines = Math.min(4,count);
                int viewHeight = 0;
                Rect rect = new Rect();
                for (int i=count-1;i>=Math.max(count-lines,0);--i) {
                    inputEt.getLineBounds(i,rect);
                    viewHeight += rect.height();
                }
                ViewGroup.LayoutParams params = inputScroll.getLayoutParams();
                viewHeight += inputEt.getPaddingBottom();
                viewHeight += inputEt.getPaddingTop();
                params.height = viewHeight;
                inputScroll.setLayoutParams(params);
                lastLineCount = count;
            }
            // Runs on every layout pass, not only when the height changed.
            if (null != layoutCallback) {
                layoutCallback.run();
            }
        }
    }

    public final class OutsideTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Acts only on the initial press, only when the flag is set, and only above the bottom
            // bar's top edge.
            if(motionEvent.getAction() == MotionEvent.ACTION_DOWN
                    && disappearOnTouchOutside && motionEvent.getY() < bottomView.getTop()){
                // The touch is consumed only when a panel is open; otherwise false lets it reach
                // views underneath.
                if (softKeyboardController.lastPanel != 0){
                    // 关闭当前输入面板
                    softKeyboardController.switchPanel(0);
                    return true;
                }
            }
            return false;
        }
    }

    public final class ClickHandler extends BaseClickListener {
        @Override
        public void onViewClick(View v) {
            switch (v.getId()) {
                case R.id.layer_comment_input_contact:
                    // Uses the activity and session id held by the panel manager.
                    NavigationHelper.openAtContacts(softKeyboardController.activity,softKeyboardController.sessionId);
                    break;
                case R.id.layer_comment_input_emoji:
                    // 打开表情面板
                    int id = (Integer) softKeyboardController.panelToId.get(emojiToolSpace);
                    //  获取最后开启的对应面板
                    if(softKeyboardController.lastPanel != id){
                        softKeyboardController.switchPanel(id);
                    }else {
                        // 隐藏表情面板
                        softKeyboardController.showHint(null);
                    }
                    break;
                case R.id.layer_comment_input_submit_panel:
                    String s = inputEt.getText().toString();
                    // Passes the raw text, possibly empty, and does not clear the box;
                    // submitListener must have been set through setOnSubmitListener, or this
                    // throws.
                    submitListener.accept(s);
                    break;
            }
        }
    }
}
