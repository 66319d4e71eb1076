package club.bradelix.dianjian.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import app.callbacks.FocusChangeDispatcher;
import app.listener.BaseClickListener;
import app.model.User;
import app.net.ImageUtils;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.base.DYApplication;
import club.bradelix.dianjian.customview.CircularImageView;

/**
 * The mask a user posts behind: a nickname, shown with the user's avatar, and whether the post goes
 * out anonymously. The ok button hands both back to the opener as the result ("nickname",
 * "anonymous") and closes the screen.
 */
public class MaskActivity extends BaseActivity {
    public static final int PERMISSION_REQUEST = 0;
    /**
     * Set on the first focus of the nickname field, so the content is lifted above the keyboard
     * only once (FocusChangeDispatcher kind 2).
     */
    public boolean selectionChanged = false;
    public EditText nicknameEdit;
    public ImageView anonymousIcon;
    public boolean anonymous = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mask);
        enableSoftInputAdjust(null);
        User user = DYApplication.userInfo;
        CircularImageView avatar = findViewById(R.id.ac_mask_avatar_civ);
        ImageUtils.loadAvatar(user.getAvatar(), this, avatar);
        nicknameEdit = findViewById(R.id.ac_mask_nickname_et);
        nicknameEdit.setText(user.getNickname());
        nicknameEdit.setOnFocusChangeListener(new FocusChangeDispatcher(2, this));
        anonymousIcon = findViewById(R.id.ac_mask_anonym_check_box_iv);
        ClickListener clickListener = new ClickListener();
        findViewById(R.id.ac_mask_anonym_check_box_ll).setOnClickListener(clickListener);
        findViewById(R.id.ac_mask_ok_cv).setOnClickListener(clickListener);
    }

    public final class ClickListener extends BaseClickListener {
        @Override
        public final void onViewClick(View view) {
            int id = view.getId();
            if (id == R.id.ac_mask_anonym_check_box_ll) {
                anonymous = !anonymous;
                anonymousIcon.setImageResource(anonymous ? R.drawable.rb_img_checked : R.drawable.rb_img_unchecked);
            } else if (id == R.id.ac_mask_ok_cv) {
                String nickname = nicknameEdit.getText().toString().trim();
                if (nickname.isEmpty()) {
                    showToast("请填写昵称");
                    return;
                }
                ImageUtils.toggleKeyboard(nicknameEdit, false);
                setResult(RESULT_OK, new Intent().putExtra("nickname", nickname).putExtra("anonymous", anonymous));
                finish();
            }
        }
    }
}
