/*
 * Runs the second registration step, where the user must pick an avatar image before moving on to
 * step three. Tapping the avatar area asks for READ_EXTERNAL_STORAGE, and the outcome arrives in
 * onResult. If permission is granted, PhotoWallActivity opens, and the chosen file comes back as a
 * local broadcast to AvatarSelectReceiver. If it is refused, a default image is written to a temp
 * file instead. Both paths end in showAvatar, which updates the views, sets hasAvatar and saves
 * the User under AccountManager.accountKey.
 */
package club.bradelix.dianjian.activity;

import app.model.User;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import club.bradelix.dianjian.R;
import club.bradelix.dianjian.base.DYApplication;
import app.account.AccountManager;
import app.listener.BaseClickListener;
import app.util.IdGenerator;
import app.net.AppUtils;
import app.net.PermissionHelper;
import app.net.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class RegisterFillInfoStep2Activity extends BaseActivity {
  public static final int defaultCode = 0;
  public User user;
  public ImageView avatarView;
  public ImageView placeholderView;
  public String avatarPath;
  /**
   * onSubmit checks this flag. It is set by showAvatar, or in onCreate when the stored User
   * already has an avatar.
   */
  public boolean hasAvatar = false;

  public LocalBroadcastManager broadcastManager;
  /**
   * Each instance takes the next counter value. This gives its broadcast action a suffix of its
   * own, which is passed to the photo wall so that the reply reaches this instance.
   */
  public final int broadcastId = IdGenerator.counter.addAndGet(1);
  public AvatarSelectReceiver avatarReceiver;

  public final class StepTwoClickHandler extends BaseClickListener {

    @Override
    public final void onViewClick(View v) {
      switch (v.getId()) {
        case R.id.btn_back:
          finish();
          break;
        case R.id.register_step_2_layout:
        case R.id.avatar:
          // Request code 1 is the only code onResult acts on when permission is granted.
          PermissionHelper.requestPermissions2(RegisterFillInfoStep2Activity.this, 1, Manifest.permission.READ_EXTERNAL_STORAGE);
          break;
        case R.id.btn_register_step_2_submit:
          onSubmit();
          break;
        default:
          break;
      }
    }

    private void onSubmit() {
      if (!hasAvatar) {
        showToast("请选择头像");
        return;
      }

      // avatarPath is set only by showAvatar. An avatar restored in onCreate leaves it null, so
      // the User's stored avatar is kept as it is.
      if (!AppUtils.isEmpty(avatarPath)) {
        user.setAvatar(avatarPath);
      }
      AccountManager.saveUser(user, AccountManager.accountKey);

      Intent intent = new Intent(RegisterFillInfoStep2Activity.this, RegisterFillInfoStep3Activity.class);
      startActivity(intent);
    }
  }

  /**
   * The pick is saved at once, so the avatar survives if the user leaves this screen without
   * submitting.
   */
  public final void showAvatar(String avatarPath) {
    this.avatarPath = avatarPath;
    if (placeholderView.getVisibility() != View.GONE) {
      placeholderView.setVisibility(View.GONE);
    }
    String avatar = this.avatarPath;
    ImageUtils.loadImage(avatar, this, this.avatarView, true);
    if (avatarView.getVisibility() != View.VISIBLE) {
      avatarView.setVisibility(View.VISIBLE);
    }
    hasAvatar = true;

    user.setAvatar(this.avatarPath);
    AccountManager.saveUser(user, AccountManager.accountKey);
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_register_fill_info_step_2);

    ImageUtils.makeStatusBarTransparent(this);

    StepTwoClickHandler clickHandler = new StepTwoClickHandler();

    LinearLayout avatarLayout = findViewById(R.id.register_step_2_layout);
    GradientDrawable avatarLayoutBg = new GradientDrawable();
    float density = getResources().getDisplayMetrics().density;
    // At density 2, the 60 dp radius is 120 px, which is large enough to round the layout fully.
    avatarLayoutBg.setCornerRadius(30 * density * 2);
    avatarLayoutBg.setStroke((int) (2 * density), Color.BLACK);
    avatarLayout.setBackground(avatarLayoutBg);
    avatarLayout.setOnClickListener(clickHandler);

    placeholderView = findViewById(R.id.avatar_placeholder);
    avatarView = findViewById(R.id.avatar);
    avatarView.setOnClickListener(clickHandler);

    CardView submit = findViewById(R.id.btn_register_step_2_submit);
    submit.setOnClickListener(clickHandler);

    RelativeLayout back = findViewById(R.id.btn_back);
    back.setOnClickListener(clickHandler);

    broadcastManager = LocalBroadcastManager.getInstance(this);
    // The action string ends with broadcastId and must match the suffix the photo wall uses for
    // its reply.
    IntentFilter intentFilter = new IntentFilter(
            "club.bradelix.dianjian.broadcast_local_select_images_" + broadcastId);
    avatarReceiver = new AvatarSelectReceiver();
    broadcastManager.registerReceiver(avatarReceiver, intentFilter);

    user = (User) AccountManager.loadUser(AccountManager.accountKey);
    // user is dereferenced without a null check here, so this step relies on step one having saved
    // a User first.
    if (!AppUtils.isEmpty(user.getAvatar())) {
      ImageUtils.loadImage(user.getAvatar(), this, avatarView, false);
      hasAvatar = true;
      if (avatarView.getVisibility() != View.VISIBLE) {
        avatarView.setVisibility(View.VISIBLE);
      }
      if (placeholderView.getVisibility() != View.GONE) {
        placeholderView.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public final void onResult(int requestCode, boolean isGranted) {
    // On a refused request, the bundled default avatar is written to a new file in tmpDir and used
    // as the choice, so registration can still go on. PNG ignores the quality value of 100, and
    // any IOException is rethrown unchecked.
    if (!isGranted) {
      BitmapDrawable drawable = ((BitmapDrawable) getResources().getDrawable(R.drawable.avatar_default_icon));
      File path = new File(DYApplication.tmpDir, IdGenerator.nextId() + ".jpg");
      try {
        FileOutputStream out = new FileOutputStream(path);
        drawable.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        out.flush();
        out.close();
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
      showAvatar(path.getPath());
      return;
    }
    switch (requestCode) {
      case 1:
        Intent intent = new Intent(this, PhotoWallActivity.class);
        intent.putExtra("action", 3);
        intent.putExtra("broadcastId", broadcastId);
        // The crop size is the screen width in pixels, passed as a string.
        intent.putExtra("cropWindowSize", "" + ImageUtils.getScreenWidth(this));
        startActivity(intent);
        break;
      default:
        break;
    }
  }

  @Override
  public final void onDestroy() {
    super.onDestroy();
    // This pairs with the registration in onCreate, so the receiver stops getting broadcasts once
    // the activity is gone.
    broadcastManager.unregisterReceiver(avatarReceiver);
  }

  public final class AvatarSelectReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
      // The extra "name" holds the chosen image's path.
      String fullPath = new File(intent.getStringExtra("name")).getPath();
      showAvatar(fullPath);
    }
  }
}
