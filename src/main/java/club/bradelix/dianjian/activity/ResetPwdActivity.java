/*
 * Runs a password reset form with two password fields, each given a ResetPwdFocusListener tied to
 * the fixed bottom area, and a submit card. The activity is itself the card's click handler. On
 * submit it checks the length and that the confirmation matches, then POSTs the new password with
 * separate callbacks for the JSON result and for errors, plus a ResetPwdTask set as onFinally. The
 * submitting flag blocks repeat taps and is cleared on each failed check, so the user can fix the
 * input and retry.
 */
package club.bradelix.dianjian.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

import app.callbacks.ResetPwdFocusListener;
import app.callbacks.ResetPwdTask;
import app.callbacks.DispatchCallback;
import club.bradelix.dianjian.R;
import inputcontent.CallbackDispatcher;
import app.provider.ForumModule;
import app.net.AppUtils;
import app.net.HttpRequest;

public class ResetPwdActivity extends BaseActivity implements View.OnClickListener, ForumModule {
    public static final int DEFAULT_CODE = 0;
    public boolean unusedFlag = false;

    public EditText passwordEdit, confirmEdit;
    public volatile boolean submitting = false;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_submit: {
                if (submitting) {
                    return;
                }
                // The flag is set before validation, so each early return below must clear it
                // again.
                submitting = true;
                //check
                String pwd = passwordEdit.getText().toString();
                // Allowed lengths are 8 to 32 inclusive: 7 or 33 characters fail, while 8 and 32
                // pass.
                if (AppUtils.isEmpty(pwd) || pwd.length() < 8 || pwd.length() > 32) {
                    showMessage("密码格式错误，\n密码为8-32位任意字符");
                    submitting = false;
                    return;
                }
                // The confirmation must match exactly, since String.equals compares case and
                // spaces too.
                if (!pwd.equals(confirmEdit.getText().toString())) {
                    showMessage("确认密码输入不一致");
                    submitting = false;
                    return;
                }
                //call rest service
                dismissTip();
                HttpRequest request = new HttpRequest("https://api.app.example/user/resetPwd");
                request.method = "POST";
                // Only the first field's value is sent, and it has already been checked against
                // the confirmation.
                request.addParam("pwd", pwd);
                request.jsonCallback = new DispatchCallback(1);
                request.errorCallback = new CallbackDispatcher(9, this);
                request.onFinally = new ResetPwdTask(this, 0);
                request.start();
                break;
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_pwd);
        enableSoftInputAdjust(null);

        passwordEdit = findViewById(R.id.ed_password);
        confirmEdit = findViewById(R.id.ed_confirm_pwd);
        LinearLayout bottomArea = findViewById(R.id.fixed_bottom);
        passwordEdit.setOnFocusChangeListener(new ResetPwdFocusListener(this, bottomArea, 0));
        confirmEdit.setOnFocusChangeListener(new ResetPwdFocusListener(this, bottomArea, 1));
        ((CardView) findViewById(R.id.btn_submit)).setOnClickListener(this);
    }

    @Override
    public final Class provideActivityClass() {
        return null;
    }

}
