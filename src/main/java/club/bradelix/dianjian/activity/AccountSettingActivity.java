/*
 * Account settings screen with rows for logout, password, phone number and unregistering. The
 * password, phone and unregister rows each open a verify-code screen titled 安全验证; they pass first
 * codes 5, 3 and 6 and the same second code 2. Logout instead raises a confirmation through
 * showLoadingDialog with a BackgroundTask. onResume rewrites the phone row hint from the saved
 * login number, masked by AppUtils.maskPhone, so a change made elsewhere shows on return.
 */
package club.bradelix.dianjian.activity;

import app.api.NavigationHelper;
import app.callbacks.BackgroundTask;
import app.net.AppUtils;
import app.net.ImageUtils;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import club.bradelix.dianjian.base.DYApplication;
import club.bradelix.dianjian.customview.ItemView;

import app.listener.BaseClickListener;
import club.bradelix.dianjian.R;

public class AccountSettingActivity extends BaseActivity {
    /**
     * Kept as a field because onResume refreshes its hint each time the screen comes back.
     */
    public ItemView phoneItem;

    public final class ItemClickListener extends BaseClickListener {
        public ItemClickListener() {
        }

        @Override
        public final void onViewClick(View view) {
            switch (view.getId()) {
                case R.id.ac_account_setting_logout_tv:
                    AccountSettingActivity.this.showLoadingDialog("确定退出登录？", new BackgroundTask(0), true);
                    return;
                case R.id.ac_account_setting_pwd_item:
                    NavigationHelper.openVerifyCode(AccountSettingActivity.this, 5, 2, "安全验证");
                    return;
                case R.id.ac_account_setting_tel_item:
                    NavigationHelper.openVerifyCode(AccountSettingActivity.this, 3, 2, "安全验证");
                    return;
                case R.id.ac_account_setting_unregister_item:
                    NavigationHelper.openVerifyCode(AccountSettingActivity.this, 6, 2, "安全验证");
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(2131427391);
        ImageUtils.makeStatusBarTransparent(this);
        ItemClickListener itemClickListener = new ItemClickListener();
        TextView textView = (TextView) findViewById(R.id.ac_account_setting_logout_tv);
        this.phoneItem = (ItemView) findViewById(R.id.ac_account_setting_tel_item);
        ItemView itemView = (ItemView) findViewById(R.id.ac_account_setting_pwd_item);
        ItemView itemView2 = (ItemView) findViewById(R.id.ac_account_setting_unregister_item);
        textView.setOnClickListener(itemClickListener);
        this.phoneItem.setOnClickListener(itemClickListener);
        itemView.setOnClickListener(itemClickListener);
        itemView2.setOnClickListener(itemClickListener);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Reads login_tel from global_config on every resume. A missing value reaches maskPhone as
        // an empty string.
        this.phoneItem.setHint(AppUtils.maskPhone(DYApplication.appContext.getSharedPreferences("global_config", 0).getString("login_tel", "")));
    }
}
