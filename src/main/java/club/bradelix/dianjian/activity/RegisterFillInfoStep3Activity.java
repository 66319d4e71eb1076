/*
 * Runs the last registration step, where the user sets a password or skips it, then registration
 * is submitted in the background. Two TextWatchers copy each keystroke of the password and confirm
 * fields into the loaded User, so the input lives on that User object. Both submit and skip set
 * the volatile submitting flag, set the password on the User, call dismissTip, and hand a
 * RegisterSubmitTask to HttpRequest.runAsync.
 */
package club.bradelix.dianjian.activity;

import app.model.User;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import app.callbacks.RegisterFocusListener;
import app.callbacks.RegisterSubmitTask;
import club.bradelix.dianjian.R;
import app.account.AccountManager;
import app.listener.BaseClickListener;
import app.net.AppUtils;
import app.net.HttpRequest;

public class RegisterFillInfoStep3Activity extends BaseActivity {
  public static final int defaultCode = 0;
  public EditText passwordInput;
  public EditText confirmInput;
  public boolean dirty = false;
  /**
   * The flag blocks a second submit or skip while one is already running. No code here sets it
   * back to false.
   */
  public volatile boolean submitting = false;
  public User user;

  public final class StepThreeClickHandler extends BaseClickListener {

    @Override
    public final void onViewClick(View v) {
      switch (v.getId()) {
        case R.id.btn_back:
          finish();
          break;
        case R.id.btn_register_step_3_submit:
          onSubmit();
          break;
        case R.id.register_step_3_skip:
          onSkip();
          break;
        default:
          break;
      }
    }

    private void onSkip() {
      if (submitting) return;

      submitting = true;
      // Skipping clears the password, so the task runs without one.
      user.setPwd(null);
      dismissTip();
      HttpRequest.runAsync(new RegisterSubmitTask(RegisterFillInfoStep3Activity.this, 0));
    }

    private void onSubmit() {
      if (submitting) return;

      String password = passwordInput.getText().toString();
      String confirm = confirmInput.getText().toString();
      if (AppUtils.isEmpty(password)) {
        showToast("请填写密码");
        return;
      } else if (password.length() < 8 || password.length() > 32) {
        showToast("密码为8-32位任意字符");
        return;
      }
      if (AppUtils.isEmpty(confirm)) {
        showToast("请确认密码");
        return;
      }

      // The confirmation is compared only after both fields have passed their own checks.
      if (!confirm.equals(password)) {
        showToast("两次密码输入不一致");
        return;
      }

      submitting = true;
      user.setPwd(password);
      dismissTip();
      HttpRequest.runAsync(new RegisterSubmitTask(RegisterFillInfoStep3Activity.this, 0));
    }
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_register_fill_info_step_3);

    enableSoftInputAdjust(null);

    passwordInput = findViewById(R.id.password_input);
    confirmInput = findViewById(R.id.confirm_input);

    LinearLayout passwordLayout = findViewById(R.id.register_password_layout);
    // Both fields share passwordLayout. The last argument, 0 or 1, tells the listener which field
    // it is watching.
    passwordInput.setOnFocusChangeListener(new RegisterFocusListener(this, passwordLayout, 0));
    confirmInput.setOnFocusChangeListener(new RegisterFocusListener(this, passwordLayout, 1));

    StepThreeClickHandler clickHandler = new StepThreeClickHandler();
    RelativeLayout back = findViewById(R.id.btn_back);
    back.setOnClickListener(clickHandler);

    CardView submit = findViewById(R.id.btn_register_step_3_submit);
    submit.setOnClickListener(clickHandler);

    TextView skip = findViewById(R.id.register_step_3_skip);
    skip.setOnClickListener(clickHandler);

    user = (User) AccountManager.loadUser(AccountManager.accountKey);
    // Previously typed values are put back from the stored User.
    if (!AppUtils.isEmpty(user.getPwd())) {
      passwordInput.setText(user.getPwd());
    }
    if (!AppUtils.isEmpty(user.getPwdConfirm())) {
      confirmInput.setText(user.getPwdConfirm());
    }

    // The watchers are added after the restoring setText calls, so putting the saved text back
    // does not trigger them.
    passwordInput.addTextChangedListener(new TextWatcher() {
      @Override
      public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // noop
      }

      @Override
      public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // noop
      }

      @Override
      public final void afterTextChanged(Editable s) {
        user.setPwd(s.toString());
      }
    });
    confirmInput.addTextChangedListener(new TextWatcher() {
      @Override
      public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // noop
      }

      @Override
      public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // noop
      }

      @Override
      public final void afterTextChanged(Editable s) {
        user.setPwdConfirm(s.toString());
      }
    });
  }
}
