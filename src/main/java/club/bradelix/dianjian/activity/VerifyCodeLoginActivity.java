/*
 * Runs a phone-number verification screen whose behaviour is chosen by the intent's action value:
 * it requests a code, collects it digit by digit in a row of boxes, and submits it. onCreate reads
 * the action, phone and send mode, builds parallel arrays of boxes and watchers from the layout,
 * and may request a code at once. requestCode and submitCode switch on the same action to pick an
 * HTTP request or ApiClient call, and hand results to VerifyCodeCallback and VerifyCodeRunnable
 * objects that hold this activity. CodeInputWatcher moves focus forward on a digit and back on
 * delete, and spreads a pasted full code over every box. Resending is gated by canResend, which
 * CountdownTask sets again after it ticks down once per second on the handler.
 */
package club.bradelix.dianjian.activity;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.api.ApiClient;
import app.callbacks.ClickHandler;
import app.callbacks.DispatchCallback;
import app.callbacks.VerifyCodeCallback;
import app.callbacks.VerifyCodeFocusListener;
import app.callbacks.VerifyCodeRunnable;
import app.callbacks.ViewUpdateTask;
import app.net.AppUtils;
import app.net.HttpRequest;
import app.net.ImageUtils;
import app.provider.ActivityClassProvider;
import app.provider.BindTelPage;
import app.provider.ForumModule;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.base.DYApplication;

import java.util.Date;
import java.util.regex.Pattern;

public class VerifyCodeLoginActivity extends BaseActivity implements View.OnClickListener, ActivityClassProvider {
    public static final int NO_OFFSET = 0;
    /**
     * Seconds left before resend is allowed; CountdownTask decrements it and resets it to 60 on
     * reaching zero, and the resend label shows its current value.
     */
    public int countdown = 60;
    /**
     * Same length and index as codeWatchers, so a box's own watcher can be passed to
     * setTextSilently when rewriting it.
     */
    public EditText[] codeInputs;
    public TextWatcher[] codeWatchers;
    public TextView resendView;
    public Handler handler = new Handler();
    /**
     * A single instance, so onDestroy can remove every pending tick with one removeCallbacks call.
     */
    public CountdownTask countdownTask = new CountdownTask();
    public boolean verifying = false;
    /**
     * Once true, submitCode returns early, so a paste and a typed last digit cannot send the code
     * twice.
     */
    public volatile boolean submitting = false;
    public String tel;
    /**
     * Chooses the endpoint in requestCode and submitCode and the page in nextPage; onCreate reads
     * it from the intent and defaults it to 1.
     */
    public int action;
    /**
     * Underline colours; afterTextChanged compares a box's underline with inactiveColor to tell
     * whether that box was already shown empty.
     */
    public int activeColor;
    public int inactiveColor;
    /**
     * Set only for actions 3, 4 and 5 and left null otherwise; it is what provideActivityClass
     * returns.
     */
    public Class<? extends ActivityClassProvider> nextPage;
    /**
     * Read by the resend click; false while a countdown runs or a code request has just been made.
     */
    public boolean canResend;
    /**
     * Set once a code request has finished, whatever its outcome.
     */
    public volatile boolean codeSent;
    /**
     * Wall-clock millis taken in onCreate before any code request; startCountdown compares the
     * current time against it.
     */
    public long startTime;

    /**
     * Resets every box to the placeholder and turns off the underlines of all boxes after the
     * first, then reopens the first box for input. The other boxes' focusability is left as it is,
     * so entry restarts from box 0.
     */
    public final void onRequestFailed() {
        for (int i = 0; i < codeWatchers.length; i++) {
            setTextSilently(codeInputs[i], codeWatchers[i], "\ufeff");
            if (i > 0) {
                setIndicator(codeInputs[i], false);
            }
        }
        codeInputs[0].setFocusable(true);
        codeInputs[0].setFocusableInTouchMode(true);
        codeInputs[0].setSelection(codeInputs[0].getText().length());
        codeInputs[0].requestFocus();
        focusedInput = codeInputs[0];
    }

    /**
     * Set to the first box in onCreate and again by onRequestFailed.
     */
    public EditText focusedInput;

    /**
     * Dispatches on action: 1 and 2 post the phone number without auth to two different endpoints,
     * 4 posts it with auth and no exception callback, and 3, 5 and 6 ask for a voice code of type
     * 1, 2 and 3. Any other action sends nothing. Each branch clears the tip first and wires its
     * own callback numbers.
     */
    public final void requestCode() {
        if (action == 1) {
            String tel = this.tel;
            dismissTip();
            HttpRequest request = new HttpRequest("https://api.service.example/rCode");
            request.noAuth = true;
            request.method = "POST";
            request.addParam("tel", tel);
            request.jsonCallback = new VerifyCodeCallback(this, 8);
            request.errorCallback = new VerifyCodeCallback(this, 9);
            request.exceptionCallback = new VerifyCodeCallback(this, 10);
            request.onFinally = new VerifyCodeRunnable(this, 3);
            request.start();
        } else if (action == 2) {
            String tel = this.tel;
            dismissTip();
            HttpRequest request = new HttpRequest("https://api.service.example/lCode");
            request.noAuth = true;
            request.method = "POST";
            request.addParam("tel", tel);
            request.jsonCallback = new VerifyCodeCallback(this, 5);
            request.errorCallback = new VerifyCodeCallback(this, 6);
            request.exceptionCallback = new VerifyCodeCallback(this, 7);
            request.onFinally = new VerifyCodeRunnable(this, 2);
            request.start();
        } else if (action == 3) {
            requestVoiceCode(1);
        } else if (action == 4) {
            dismissTip();
            HttpRequest request = new HttpRequest("https://api.service.example/user/verifyNewTel");
            request.method = "POST";
            request.addParam("tel", tel);
            request.jsonCallback = new VerifyCodeCallback(this, 0);
            request.errorCallback = new VerifyCodeCallback(this, 1);
            request.exceptionCallback = null;
            request.onFinally = new VerifyCodeRunnable(this, 0);
            request.start();
        } else if (action == 5) {
            requestVoiceCode(2);
        } else if (action == 6) {
            requestVoiceCode(3);
        }
    }

    /**
     * Posts only the type parameter, not tel, and leaves noAuth unset, unlike the action 1 and 2
     * requests.
     */
    public final void requestVoiceCode(int type) {
        dismissTip();
        HttpRequest request = new HttpRequest("https://api.service.example/user/vCode");
        request.method = "POST";
        request.addParam("type", String.valueOf(type));
        request.jsonCallback = new VerifyCodeCallback(this, 2);
        request.errorCallback = new VerifyCodeCallback(this, 3);
        request.exceptionCallback = new VerifyCodeCallback(this, 4);
        request.onFinally = new VerifyCodeRunnable(this, 1);
        request.start();
    }

    /**
     * Schedules the first countdown tick one second ahead, then runs task 11 on the UI thread. If
     * less than 100 ms have passed since startTime, it is posted on the first box 100 ms later
     * instead; called 40 ms after onCreate, it runs 100 ms later.
     */
    public final void startCountdown() {
        handler.postDelayed(countdownTask, 1000);
        VerifyCodeRunnable task = new VerifyCodeRunnable(this, 11);
        if (new Date().getTime() - startTime > 100) runOnUiThread(task);
        else codeInputs[0].postDelayed(task, 100);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.app_ver_code_back:
                finish();
                break;
            case R.id.app_ver_code_resend:
                // Taps during a countdown are ignored; the flag is cleared before requesting, so a
                // second quick tap also does nothing.
                if (!canResend) return;
                canResend = false;
                // Shows the current countdown in brackets, e.g. 60 right after a countdown has
                // finished and reset.
                resendView.setText(new StringBuilder().append("重新获取").append('(').append(countdown).append(')').toString());
                resendView.setTextColor(getResources().getColor(R.color.app_color));
                requestCode();
                break;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Actions run from 1 to 6; intents without the extra behave as action 1.
        action = getIntent().getIntExtra("action", 1);
        if (action == 5) {
            nextPage = ForumModule.class;
        } else if (action == 3 || action == 4) {
            nextPage = BindTelPage.class;
        }
        // The action and nextPage are set before super.onCreate, so they are in place before the
        // base class runs.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_ver_code_activity);
        enableSoftInputAdjust(null);

        ((ImageView) this.findViewById(R.id.app_ver_code_back)).setOnClickListener(this);
        LinearLayout target = this.findViewById(R.id.app_ver_code_layout);
        this.resendView = this.findViewById(R.id.app_ver_code_resend);
        TextView tipView = this.findViewById(R.id.app_ver_code_tip);
        ((TextView) this.findViewById(R.id.app_ver_code_title)).setText(getIntent().getStringExtra("title"));
        // Falls back to the login number saved in the global_config preferences, or an empty
        // string if none is saved.
        this.tel = getIntent().getStringExtra("intent_key_tel_to_verify");
        if (AppUtils.isEmpty(tel)) {
            tel = DYApplication.appContext.getSharedPreferences("global_config", 0).getString("login_tel", "");
        }
        activeColor = getResources().getColor(R.color.app_ver_code_line_active);
        inactiveColor = getResources().getColor(R.color.app_ver_code_line_inactive);
        tipView.setText(new StringBuilder().append("验证手机号 ").append(AppUtils.maskPhone(tel)).toString());
        resendView.setOnClickListener(this);
        // Each child of the row is a LinearLayout whose child 0 is the EditText and child 1 the
        // underline view that setIndicator colours; the watcher treats index 5 as the last box.
        int inputCount = target.getChildCount();
        codeInputs = new EditText[inputCount];
        codeWatchers = new TextWatcher[inputCount];
        for (int i = 0; i < inputCount; i++) {
            EditText input = (EditText) ((LinearLayout) target.getChildAt(i)).getChildAt(0);
            codeInputs[i] = input;
            if (i == 0) {
                focusedInput = input;
            }
            // Boxes start non-focusable and focus is handed on box by box, so the user cannot jump
            // ahead; onRequestFailed reopens the first box.
            input.setFocusable(false);
            // The watcher is stored at the same index so later rewrites of this box can bypass it.
            input.addTextChangedListener(codeWatchers[i] = new CodeInputWatcher(input, i));
            input.setOnClickListener(new ClickHandler(12, this));
            input.setOnFocusChangeListener(new VerifyCodeFocusListener(this, i, target));
        }
        startTime = System.currentTimeMillis();
        // A value of 1 requests a code immediately with resend disabled; any other value,
        // including the default 2, enables resend so the user taps to request.
        int verCodeTime = getIntent().getIntExtra("send_code_time", 2);
        if (verCodeTime == 1) {
            setSendEnabled(false);
            canResend = false;
            requestCode();
        } else {
            canResend = true;
            setSendEnabled(true);
        }
    }

    @Override
    public void onDestroy() {
        // Stops pending ticks so none run after the activity is destroyed.
        handler.removeCallbacks(countdownTask);
        super.onDestroy();
    }

    public final void setSendEnabled(boolean enabled) {
        // Posted through runOnUiThread so it can be called from any thread.
        runOnUiThread(new ViewUpdateTask(1, this, enabled));
    }

    /**
     * Colours the underline view, child 1 of the box's parent layout.
     */
    public final void setIndicator(EditText input, boolean hasFocus) {
        if (hasFocus) {
            ((LinearLayout) input.getParent()).getChildAt(1).setBackgroundColor(activeColor);
        } else {
            ((LinearLayout) input.getParent()).getChildAt(1).setBackgroundColor(inactiveColor);
        }
    }

    /**
     * Pre-decrements countdown: from 60 the first tick gives 59 and reposts, and the sixtieth tick
     * reaches 0, resets it to 60 and re-enables resend, about one minute after the first tick.
     */
    final class CountdownTask implements Runnable {
        @Override
        public final void run() {
            if (--countdown == 0) {
                countdown = 60;
                canResend = true;
                setSendEnabled(true);
            } else {
                setSendEnabled(false);
                handler.postDelayed(CountdownTask.this, 1000);
            }
        }
    }

    /**
     * One per box; it keeps the single-digit-per-box rule, moves focus between boxes, and spreads
     * a paste.
     */
    public final class CodeInputWatcher implements TextWatcher {
        public int index;
        public String previousText;
        public String pendingText;
        public boolean deleting = false;
        public EditText input;

        public CodeInputWatcher(EditText input, int index) {
            this.input = input;
            this.index = index;
        }

        @Override
        public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            // Kept so a non-digit entry can be undone by restoring this text.
            previousText = charSequence.toString();
            // More characters replaced than inserted means a deletion, e.g. backspace gives count
            // 1 and after 0.
            if (count > after) {
                deleting = true;
            } else
                deleting = false;
        }

        @Override
        public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // More than one character at once means a pasted code
            if (count > 1) {
                // Holds just the inserted chunk, e.g. pasting 123456 gives count 6 and pendingText
                // 123456.
                pendingText = charSequence.subSequence(start, start + count).toString();
            } else {
                pendingText = null;
            }
        }

        @Override
        public final void afterTextChanged(Editable editable) {
            if (pendingText == null) {
                if (!deleting) {
                    String txt = editable.toString();
                    // The box holds the placeholder plus the new character, so only the last
                    // character is checked; the box is then left with the digit alone.
                    String digit = txt.substring(txt.length() - 1);
                    if (Pattern.matches("[0-9]", digit)) {
                        setTextSilently(input, this, digit);
                        setIndicator(input, true);
                        // The last box submits; earlier boxes lose focusability and pass focus and
                        // an active underline to the next box.
                        if (index == 5) {
                            submitCode(VerifyCodeLoginActivity.this);
                        }
                        if (index < 5) {
                            input.setFocusable(false);
                            EditText next = codeInputs[index + 1];
                            next.setFocusable(true);
                            next.setFocusableInTouchMode(true);
                            next.requestFocus();
                            next.setSelection(next.getText().length());
                            setIndicator(next, true);
                        }
                    } else setTextSilently(input, this, previousText);
                } else {
                    // An emptied box keeps a zero-width placeholder so a further delete is still noticed
                    setTextSilently(input, this, "\ufeff");
                    // An inactive underline means the box was already empty, so this delete moves
                    // back. Trace: box 3 holds 5; the first backspace leaves a placeholder and
                    // only turns box 3's underline off; the next backspace sees it inactive,
                    // clears box 2 and focuses it. Box 0's underline is never turned off here.
                    if (((ColorDrawable) ((LinearLayout) input.getParent()).getChildAt(1).getBackground()).getColor() == inactiveColor) {
                        input.setFocusable(false);
                        if (index - 1 >= 0) {
                            EditText previous = codeInputs[index - 1];
                            if (index - 1 > 0) setIndicator(previous, false);
                            setTextSilently(previous, codeWatchers[index - 1], "\ufeff");
                            previous.setFocusable(true);
                            previous.setFocusableInTouchMode(true);
                            previous.requestFocus();
                            previous.setSelection(previous.getText().length());
                        }
                    }
                    if (index > 0) setIndicator(input, false);
                }
            } else {
                // A paste is accepted only if it is exactly as many digits as there are boxes:
                // with six boxes 123456 is spread out and submitted, while 12345 or 12a456 just
                // reset this box to the placeholder.
                int inputCount = codeInputs.length;
                if (Pattern.matches("[0-9]{" + inputCount + "}", pendingText)) {
                    for (int i = 0; i < inputCount; i++) {
                        setTextSilently(codeInputs[i], codeWatchers[i], "\ufeff" + pendingText.charAt(i));
                        codeInputs[i].setFocusable(false);
                        setIndicator(codeInputs[i], true);
                    }
                    submitCode(VerifyCodeLoginActivity.this);
                    EditText last = codeInputs[inputCount - 1];
                    last.setFocusable(true);
                    last.setFocusableInTouchMode(true);
                    last.requestFocus();
                    last.setSelection(last.getText().length());
                } else
                    setTextSilently(input, this, "\ufeff");
            }
        }
    }

    // Replaces the text without triggering the given watcher
    public static void setTextSilently(EditText input, TextWatcher textWatcher, String text) {
        // Removing the watcher first stops setText from calling back into afterTextChanged and
        // looping; the cursor goes to the end.
        input.removeTextChangedListener(textWatcher);
        input.setText(text);
        input.setSelection(text.length());
        input.addTextChangedListener(textWatcher);
    }

    /**
     * Hides the keyboard before the submitting check, so a repeated call still closes it. Each box
     * gives its last character, so a box holding the placeholder plus 7 and one holding just 7
     * both give 7; every box needs at least one character, which the placeholder provides.
     */
    public static void submitCode(final VerifyCodeLoginActivity activity) {
        EditText input = activity.codeInputs[activity.codeInputs.length - 1];
        ImageUtils.toggleKeyboard(input, false);
        if (activity.submitting) return;
        activity.submitting = true;
        StringBuilder builder = new StringBuilder();
        for (EditText in : activity.codeInputs) {
            String text = in.getText().toString();
            char c = text.substring(text.length() - 1).charAt(0);
            builder.append(c);
        }
        String verCode = builder.toString();
        activity.dismissTip();
        // Action 1 posts phone and code without auth; 2 logs in with the code; 3, 5 and 6 verify
        // the user with types 1, 2 and 3; 4 posts only the code and routes errors to
        // DispatchCallback.
        if (activity.action == 1) {
            HttpRequest request = new HttpRequest("https://api.service.example/register");
            request.noAuth = true;
            request.method = "POST";
            request.addParam("tel", activity.tel);
            request.addParam("code", verCode);
            request.jsonCallback = new VerifyCodeCallback(activity, 11);
            request.errorCallback = new VerifyCodeCallback(activity, 16);
            request.onFinally = new VerifyCodeRunnable(activity, 8);
            request.start();
        } else if (activity.action == 2) {
            ApiClient.login(2, activity.tel, verCode, new VerifyCodeCallback(activity, 17), new VerifyCodeCallback(activity, 18),
                    new VerifyCodeRunnable(activity, 9));
        } else if (activity.action == 3) {
            ApiClient.verifyUser(1, verCode, new VerifyCodeCallback(activity, 19),
                    new VerifyCodeCallback(activity, 20), new VerifyCodeRunnable(activity, 10));
        } else if (activity.action == 4) {
            HttpRequest request = new HttpRequest("https://api.service.example/user/resetTel");
            request.method = "POST";
            request.addParam("code", verCode);
            request.jsonCallback = new VerifyCodeCallback(activity, 21);
            request.errorCallback = new DispatchCallback(2);
            request.exceptionCallback = null;
            request.onFinally = new VerifyCodeRunnable(activity, 5);
            request.start();
        } else if (activity.action == 5) {
            ApiClient.verifyUser(2, verCode, new VerifyCodeCallback(activity, 12),
                    new VerifyCodeCallback(activity, 13),
                    new VerifyCodeRunnable(activity, 6));
        } else if (activity.action == 6) {
            ApiClient.verifyUser(3, verCode, new VerifyCodeCallback(activity, 14),
                    new VerifyCodeCallback(activity, 15),
                    new VerifyCodeRunnable(activity, 7));
        }
    }

    /**
     * Returns null for actions 1, 2 and 6, which set no next page.
     */
    @Override
    public final Class<? extends ActivityClassProvider> provideActivityClass() {
        return nextPage;
    }
}
