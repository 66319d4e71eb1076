/*
 * Password login screen for the phone number saved in SharedPreferences "global_config" under
 * "login_tel", which is empty if unset. One click listener serves four controls: switching to
 * verification-code login, a reset-password hint, submitting the password and going back.
 * Submission is guarded by the submitting flag, which only the completion lambda passed to
 * ApiClient.login clears.
 */
package club.bradelix.dianjian.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.callbacks.FocusChangeDispatcher;
import app.callbacks.PwdLoginCallback;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.base.DYApplication;

import app.listener.BaseClickListener;

import app.api.ApiClient;
import app.api.NavigationHelper;

import app.net.AppUtils;

public class PwdLoginActivity extends BaseActivity {
    public static final int DEFAULT_MODE = 0;

    public volatile boolean submitting = false;
    public EditText passwordInput;
    public boolean unusedFlag = false;
    public String phoneNumber;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_pwd_jz);
        enableSoftInputAdjust(null);
        // Mode 0 is Context.MODE_PRIVATE.
        phoneNumber = DYApplication.appContext.getSharedPreferences("global_config",
                0).getString("login_tel", "");
        passwordInput = findViewById(R.id.login_password);
        passwordInput.setOnFocusChangeListener(new FocusChangeDispatcher(4, this));
        PwdLoginActivity.LoginClickListener listener = new PwdLoginActivity.LoginClickListener();
        findViewById(R.id.btn_login).setOnClickListener(listener);
        TextView verifyCode = findViewById(R.id.login_verify_code);
        TextView resetPwd = findViewById(R.id.login_reset_pwd);
        verifyCode.setOnClickListener(listener);
        resetPwd.setOnClickListener(listener);
        findViewById(R.id.login_back).setOnClickListener(listener);
    }

    public final class LoginClickListener extends BaseClickListener {
        public final PwdLoginActivity activity = PwdLoginActivity.this;
        @Override
        public final void onViewClick(View v) {
            switch (v.getId()) {
                case R.id.login_verify_code:
                    // Opens the verification-code screen with the prompt "请输入验证码" ("please enter
                    // the verification code").
                    NavigationHelper.openVerifyCode(PwdLoginActivity.this, 2, 1, "请输入验证码");
                    break;
                case R.id.login_reset_pwd:
                    // Tells the user to log in with a verification code first and change the
                    // password in personal settings.
                    showMessage("请先使用验证码登录，进入个人设置修改密码");
                    break;
                case R.id.btn_login:
                    if (submitting) return;
                    String password = passwordInput.getText().toString();
                    // An empty password shows "请填写密码" ("please enter a password") and returns
                    // before submitting is set, so no request is started.
                    if (AppUtils.isEmpty(password)) {
                        showToast("请填写密码");
                        return;
                    }
                    // Set before ApiClient.login, so a second tap during the request returns at
                    // the check above.
                    submitting = true;
                    dismissTip();
                    // The completion lambda is the only code that resets submitting and hides the
                    // loading state; until it runs, further taps on login are ignored.
                    ApiClient.login(1, phoneNumber, password,
                            new PwdLoginCallback(this),
                            new PwdLoginCallback(this),
                            () -> { submitting = false; hideLoading(); });
                    break;
                case R.id.login_back:
                    finish();
            }
        }
    }
}
