/*
 * Handles the first step of changing the bound phone number: it reads the entered number, checks
 * it is present and 11 characters long, then opens VerifyCodeLoginActivity with action 4 to do the
 * code step. That screen is started for a result with request code 5. When any result with that
 * code returns, this screen closes as well, so leaving the code step also leaves this one.
 */
package club.bradelix.dianjian.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.cardview.widget.CardView;

import app.callbacks.FocusChangeDispatcher;
import club.bradelix.dianjian.R;
import app.listener.BaseClickListener;
import app.provider.BindTelPage;
import app.net.AppUtils;

public class ResetTelActivity extends BaseActivity implements BindTelPage {
    public static final int DEFAULT_CODE = 0;
    public boolean unusedFlag = false;

    public EditText phoneEdit;

    @Override
    public final Class provideActivityClass() {
        return null;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Closes on any result code, including a cancel, as long as it comes from the code screen
        // started with 5.
        if (requestCode == 5) {
            finish();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_bind_tel);
        enableSoftInputAdjust(null);

        BaseClickListener mListener = new NextClickListener();
        phoneEdit = findViewById(R.id.ed_phone_number);
        phoneEdit.setOnFocusChangeListener(new FocusChangeDispatcher(7, this));
        ((CardView) findViewById(R.id.btn_next)).setOnClickListener(mListener);
    }

    public final class NextClickListener extends BaseClickListener {
        @Override
        public final void onViewClick(View view) {
            if (view.getId() == R.id.btn_next) {
                String tel = phoneEdit.getText().toString();
                // An empty field gets its own toast before the length check.
                if (AppUtils.isEmpty(tel)) {
                    showToast("请填写手机号");
                    return;
                }
                // Only the length is checked here: anything other than exactly 11 characters is
                // rejected.
                if (tel.length() != 11) {
                    showToast("手机号码格式错误");
                    return;
                }
                Intent intent = new Intent(ResetTelActivity.this, VerifyCodeLoginActivity.class);
                // The number and a title for the code screen are passed as extras, along with
                // action 4 and a send_code_time of 1.
                intent.putExtra("action", 4);
                intent.putExtra("send_code_time", 1);
                intent.putExtra("title", "请输入验证码");
                intent.putExtra("intent_key_tel_to_verify", tel);
                startActivityForResult(intent, 5);
            }
        }
    }
}
