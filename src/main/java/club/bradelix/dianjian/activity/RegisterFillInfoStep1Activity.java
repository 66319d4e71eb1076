/*
 * Runs the first registration step, collecting a nickname, a gender and a birthday before opening
 * step two. Clicks on the gender layouts, the birthday text and the submit card all go to one
 * StepOneClickHandler, which changes the shared gender, icon and background fields. The birthday
 * is picked in a DatePickerDialog built in onCreate, whose date listener is a CallbackDispatcher.
 * On submit, the values are written into the User loaded at the end of onCreate, and that User is
 * saved under AccountManager.accountKey.
 */
package club.bradelix.dianjian.activity;

import app.model.User;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import pickeroptions.DatePickerBuilder;
import app.callbacks.FocusChangeDispatcher;
import club.bradelix.dianjian.R;
import app.account.AccountManager;
import app.listener.BaseClickListener;
import inputcontent.CallbackDispatcher;
import app.net.AppUtils;
import app.net.ImageUtils;
import picker.DatePickerDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class RegisterFillInfoStep1Activity extends BaseActivity {
  public static final int defaultCode = 0;
  public EditText nicknameInput;
  public FrameLayout maleLayout;
  public FrameLayout femaleLayout;
  public ImageView maleIcon;
  public ImageView femaleIcon;
  public TextView birthdayText;
  public DatePickerDialog datePicker;
  public boolean dirty = false;
  /**
   * -1 means no gender chosen yet; the click handler sets 1 for male and 0 for female.
   */
  public int gender = -1;

  /**
   * Stays null until a date is picked, and onSubmit refuses to continue while it is null.
   */
  public Date birthday;
  public GradientDrawable selectedBackground;
  public GradientDrawable unselectedBackground;

  public User user;

  /**
   * Gender clicks swap the artwork: the chosen layout gets its selected icon and the filled black
   * unselectedBackground, and the other option is restored only if it was the current choice.
   */
  public final class StepOneClickHandler extends BaseClickListener {
    @Override
    public final void onViewClick(View v) {
      switch (v.getId()) {
        case R.id.male_layout:
          // The check skips redrawing when male is already chosen, so repeated taps do nothing.
          if (gender != 1) {
            maleIcon.setImageDrawable(getResources().getDrawable(R.drawable.register_male_selected_icon));
            maleLayout.setBackground(unselectedBackground);
          }
          // Female was chosen before, so its plain icon and the outlined selectedBackground are
          // put back.
          if (gender == 0) {
            femaleIcon.setImageDrawable(getResources().getDrawable(R.drawable.register_female_icon));
            femaleLayout.setBackground(selectedBackground);
          }
          gender = 1;
          break;
        case R.id.female_layout:
          if (gender != 0) {
            femaleIcon.setImageDrawable(getResources().getDrawable(R.drawable.register_female_selected_icon));
            femaleLayout.setBackground(unselectedBackground);
          }
          if (gender == 1) {
            maleIcon.setImageDrawable(getResources().getDrawable(R.drawable.register_male_icon));
            maleLayout.setBackground(selectedBackground);
          }
          gender = 0;
          break;
        case R.id.birthday:
          ImageUtils.toggleKeyboard(nicknameInput, false);
          datePicker.show();
          break;
        case R.id.btn_register_step_1_submit:
          onSubmit();
          break;
        default:
          break;
      }
    }

    /**
     * Checks run in a fixed order and stop at the first failure with a toast: empty nickname,
     * nickname over 15 characters, no birthday, then no gender. For example, a 16-character
     * nickname is rejected before the birthday is checked.
     */
    private void onSubmit() {
      String nickname = nicknameInput.getText().toString();
      if (AppUtils.isEmpty(nickname)) {
        showToast("请填写昵称");
        return;
      } else if (nickname.length() > 15) {
        showToast("昵称长度不超过15个字符");
        return;
      }
      if (birthday == null) {
        showToast("请填写年龄");
        return;
      }
      if (gender == -1) {
        showToast("请选择性别");
        return;
      }

      // loadUser can return null when nothing has been saved yet, so a new User is created in that
      // case.
      if (user == null) {
        user = new User();
      }

      user.setNickname(nickname);
      user.setGender(gender);
      user.setBirthday(birthday);
      // The data is saved before step two starts, because step two loads the User back from the
      // same key.
      AccountManager.saveUser(user, AccountManager.accountKey);

      Intent intent = new Intent(RegisterFillInfoStep1Activity.this, RegisterFillInfoStep2Activity.class);
      startActivity(intent);
    }
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    // This is assigned before super.onCreate, so the value is already set while the base class's
    // onCreate runs.
    this.useSwipeBack = false;
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_register_fill_info_step_1);

    enableSoftInputAdjust(null);

    nicknameInput = findViewById(R.id.nickname);
    nicknameInput.setOnFocusChangeListener(new FocusChangeDispatcher(5, this));

    maleLayout = findViewById(R.id.male_layout);
    femaleLayout = findViewById(R.id.female_layout);
    selectedBackground = new GradientDrawable();
    // Sizes are given in dp and converted to pixels. At density 3, the corner radius is 12 px and
    // the stroke is 6 px.
    float density = getResources().getDisplayMetrics().density;
    selectedBackground.setCornerRadius(4 * density);
    selectedBackground.setStroke((int) (2 * density), Color.rgb(0, 0, 0));
    unselectedBackground = new GradientDrawable();
    unselectedBackground.setCornerRadius(4 * density);
    unselectedBackground.setColor(Color.BLACK);
    // Both layouts start with the outlined background, which matches gender -1.
    maleLayout.setBackground(selectedBackground);
    femaleLayout.setBackground(selectedBackground);
    maleIcon = findViewById(R.id.male_icon);
    femaleIcon = findViewById(R.id.female_icon);

    StepOneClickHandler clickHandler = new StepOneClickHandler();

    maleLayout.setOnClickListener(clickHandler);
    femaleLayout.setOnClickListener(clickHandler);

    birthdayText = findViewById(R.id.birthday);
    birthdayText.setOnClickListener(clickHandler);

    // The picker's range ends at the current moment, and the same Calendar is used as the
    // preselected date.
    Date now = new Date();
    Calendar n = new GregorianCalendar();
    n.setTime(now);

    // The earliest date is midnight on 1 January of the current year, moved back 100 years. For a
    // current year Y, this gives 1 January of Y−100.
    GregorianCalendar min = new GregorianCalendar();
    min.setTime(now);
    min.set(Calendar.MONTH, Calendar.JANUARY);
    min.set(Calendar.DAY_OF_MONTH, 1);
    min.set(Calendar.HOUR_OF_DAY, 0);
    min.set(Calendar.MINUTE, 0);
    min.set(Calendar.SECOND, 0);
    min.add(Calendar.YEAR, -100);

    CallbackDispatcher callback = new CallbackDispatcher(8, this);
    DatePickerBuilder builder = new DatePickerBuilder(2);
    builder.context = this;
    builder.dateListener = callback;
    builder.confirmColor = Color.BLACK;
    builder.cancelColor = Color.BLACK;
    builder.startDate = min;
    builder.endDate = n;
    builder.selectedDate = n;
    // The dialog is attached to the first child of the window's content frame, which is the root
    // of the inflated layout.
    builder.parentView = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
    datePicker = new DatePickerDialog(builder);

    CardView submit = findViewById(R.id.btn_register_step_1_submit);
    submit.setOnClickListener(clickHandler);

    // The User is loaded last, so an entry saved on an earlier visit is reused and updated on
    // submit.
    user = (User) AccountManager.loadUser(AccountManager.accountKey);
  }
}
