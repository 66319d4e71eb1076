/*
 * Shows one text form reused for four requests chosen by the "action" extra: 2 edits the nickname,
 * 1 the signature, 3 sends a friend request with a greeting, and 4 applies to customer service.
 * onCreate sets the title, hint and length limit for the action and attaches a counter watcher
 * that is also given the submit button. A single listener handles both back and submit. On submit
 * it ignores blank text and, guarded by the submitting flag, sends the text through
 * ApiClient.editUserField for actions 1 and 2. For actions 3 and 4 it sends a POST HttpRequest,
 * reading uid, nickname or type from the REQUEST_EXTRAS map.
 */
package club.bradelix.dianjian.activity;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.api.ApiClient;
import app.api.FriendErrorCallback;
import app.callbacks.BaseActivityCallback;
import app.callbacks.CounterTextWatcher;
import app.callbacks.FocusChangeDispatcher;
import app.callbacks.FriendRequestCallback;
import app.callbacks.RequestFinishTask;
import club.bradelix.dianjian.R;
import app.account.AccountManager;
import app.listener.BaseClickListener;
import app.im.sync.JsonResultConverter;
import app.net.AppUtils;
import app.net.HttpRequest;
import app.net.ImageUtils;

import java.util.Map;

public class RequestWithSimpleTextActivity extends BaseActivity {
    public static final int DEFAULT_CODE = 0;

    public boolean unusedFlag = false;
    /**
     * Each send path checks this flag and sets it before starting its request.
     */
    public volatile boolean submitting = false;
    public int action;
    public EditText inputEdit;
    /**
     * Read on submit: uid (a Long) and nickname for action 3, type (a Long) for action 4.
     */
    public Map<String, Object> extras;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_with_simple_text);
        enableSoftInputAdjust(null);
        // When the extra is missing, the screen acts as the signature editor.
        action = getIntent().getIntExtra("action", 1);
        extras = (Map<String, Object>) AccountManager.get(AccountManager.REQUEST_EXTRAS);

        TextView titleView = findViewById(R.id.title);
        // One statement sets both the field, which the listener reads, and a local with the same
        // name.
        EditText inputEdit = this.inputEdit = findViewById(R.id.ed_with_counter);
        String title, hint;
        final int maxCount;
        if (action == 2) {
            title = "修改昵称";
            hint = "输入昵称";
            maxCount = 15;
        } else if (action == 1) {
            title = "修改签名";
            hint = "输入签名内容";
            maxCount = 22;
        } else if (action == 3) {
            title = "好友申请";
            hint = "输入打招呼内容(可选)";
            maxCount = 25;
        } else {
            title = "客服申请";
            hint = "输入申请理由";
            maxCount = 300;
        }

        titleView.setText(title);
        inputEdit.setHint(hint);
        InputFilter[] filters = {new InputFilter.LengthFilter(maxCount)};
        // LengthFilter rejects edits that would take the text past maxCount characters.
        inputEdit.setFilters(filters);
        TextView wordCounter = findViewById(R.id.word_counter);
        // Starts as "0/" plus the limit, for example "0/15" for a nickname.
        wordCounter.setText(new StringBuilder().append("0/").append(maxCount).toString());

        final TextView submitBtn = findViewById(R.id.btn_action);
        // The button starts in a faded grey style tagged "white"; this same button is handed to
        // CounterTextWatcher below.
        submitBtn.setTextColor(Color.argb(100, 150, 150, 150));
        GradientDrawable gd = new GradientDrawable();
        float density = getResources().getDisplayMetrics().density;
        gd.setColor(Color.argb(100, 230, 230, 230));
        // The 11 dp corner radius (5.5 × 2) is converted to pixels.
        gd.setCornerRadius(5.5f * 2 * density);
        submitBtn.setBackground(gd);
        submitBtn.setTag("white");
        //监听输入框的变化
        inputEdit.addTextChangedListener(new CounterTextWatcher(this, wordCounter, maxCount, submitBtn));
        inputEdit.setOnFocusChangeListener(new FocusChangeDispatcher(6, this));
        //设置按钮事件
        ActionClickListener actionListener = new ActionClickListener();
        submitBtn.setOnClickListener(actionListener);
        ((RelativeLayout) findViewById(R.id.ll_back)).setOnClickListener(actionListener);
    }

    public final class ActionClickListener extends BaseClickListener {
        public final RequestWithSimpleTextActivity activity = RequestWithSimpleTextActivity.this, outer = RequestWithSimpleTextActivity.this;
        @Override
        public final void onViewClick(View view) {
            switch (view.getId()) {
                case R.id.ll_back:
                    finish();
                    break;
                case R.id.btn_action: {
                    // Hides the keyboard before the blank check, so it also closes when the
                    // handler returns early.
                    ImageUtils.toggleKeyboard(inputEdit, false);
                    String text = inputEdit.getText().toString();
                    // is blank
                    if (AppUtils.isBlank(text)) {
                        return;
                    }
                    if (action == 1 || action == 2) {
                        if (submitting) {
                            return;
                        }
                        submitting = true;
                        dismissTip();
                        // Action 2 writes the nickname field and action 1 the slogan field.
                        String fieldName = (action == 2) ? "nickname" : "slogan";
                        // The same text and field name go to the IndexedRunnable;
                        // RequestFinishTask with 0 is passed as the last argument.
                        ApiClient.editUserField(false, fieldName, text, new app.callbacks.IndexedRunnable(this, text, fieldName, 10),
                                new RequestFinishTask(this, 0)
                        );
                    } else if (action == 3) {
                        if (submitting) {
                            return;
                        }
                        submitting = true;
                        dismissTip();
                        // The cast unboxes the value, so uid must be present and stored as a Long.
                        final long contactId = (Long) extras.get("uid");
                        final String userNick = (String) extras.get("nickname");
                        FriendRequestCallback successCallback = new FriendRequestCallback(this, 0);
                        RequestFinishTask finishTask = new RequestFinishTask(this, 1);
                        HttpRequest request = new HttpRequest("https://api.app.example/friend/apply");
                        request.method = "POST";
                        request.addParam("uid", String.valueOf(contactId));
                        request.addParam("greeting", text);
                        // The success JSON goes through JsonResultConverter to
                        // FriendRequestCallback kind 0, and errors go to FriendErrorCallback with
                        // the other user's nickname.
                        request.jsonCallback = new JsonResultConverter(successCallback, 12);
                        request.errorCallback = new FriendErrorCallback(userNick, 2);
                        request.exceptionCallback = null;
                        request.onFinally = finishTask;
                        request.start();
                    } else if (action == 4) {//客服
                        if (submitting) {
                            return;
                        }
                        submitting = true;
                        dismissTip();
                        // As with uid, type must be present as a Long.
                        final long type = (Long) extras.get("type");
                        FriendRequestCallback successCallback = new FriendRequestCallback(this, 1);
                        RequestFinishTask finishTask = new RequestFinishTask(this, 2);
                        HttpRequest request = new HttpRequest("https://api.app.example/kf/apply");
                        request.method = "POST";
                        request.addParam("type", String.valueOf(type));
                        request.addParam("tip", text);
                        request.jsonCallback = new JsonResultConverter(successCallback, 10);
                        // Errors for the customer-service request go to a BaseActivityCallback for
                        // this screen, with RequestFinishTask kind 2 set as onFinally.
                        request.errorCallback = new BaseActivityCallback(RequestWithSimpleTextActivity.this);
                        request.onFinally = finishTask;
                        request.start();
                    }
                    break;
                }
            }
        }
    }


}
