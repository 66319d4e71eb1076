/*
 * Settings screen that sends each menu row's click to one listener, which opens another screen,
 * confirms and runs a cache clear, opens a fixed user profile, or shows a two-option picker for
 * the recommendation switch. The recommendation row's hint is derived from the "rec_switch" config
 * value and also serves as the picker's starting choice. The cache row's hint is refreshed from
 * the VIP status, which is fetched through HttpRequest.runAsync and applied on the UI thread.
 */
package club.bradelix.dianjian.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import app.api.ConfigStore;
import app.api.GlobalConfig;
import app.api.NavigationHelper;
import app.callbacks.CacheClearTask;
import app.listener.BaseClickListener;
import app.net.HttpRequest;
import app.net.AppUtils;
import app.net.ImageUtils;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.customview.ItemView;

import pickeroptions.DatePickerBuilder;

import picker.ListPicker;

import inputcontent.CallbackDispatcher;

import java.util.ArrayList;

public class SettingsActivity extends BaseActivity {
    public ItemView clearCacheItem;
    public ItemView recommendSwitchItem;
    public ListPicker<String> recommendPicker;
    /**
     * Picker index 0, the "开启" entry, is chosen whenever the hint is not "已关闭".
     */
    public static final int noSelection = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        ImageUtils.makeStatusBarTransparent(this);

        SettingsClickListener clickListener = new SettingsClickListener();
        ItemView editInfoView = findViewById(R.id.edit_info);
        ItemView accountSettingsView = findViewById(R.id.account_settings);
        ItemView blacklistView = findViewById(R.id.blacklist);
        clearCacheItem = findViewById(R.id.clear_cache);
        ItemView feedbackView = findViewById(R.id.feedback);
        ItemView aboutView = findViewById(R.id.about);
        recommendSwitchItem = findViewById(R.id.recommend_switch);
        ItemView toProfileView = findViewById(R.id.to_profile);

        String recSwitchVal = ConfigStore.getConfigValue("rec_switch");
        // An empty or "1" value is shown as on ("已开启"); any other value, e.g. "0", is shown as off
        // ("已关闭").
        String hintVal = AppUtils.isEmpty(recSwitchVal) || "1".equals(recSwitchVal) ? "已开启" : "已关闭";
        recommendSwitchItem.setHint(hintVal);
        editInfoView.setOnClickListener(clickListener);
        accountSettingsView.setOnClickListener(clickListener);
        blacklistView.setOnClickListener(clickListener);
        clearCacheItem.setOnClickListener(clickListener);
        feedbackView.setOnClickListener(clickListener);
        aboutView.setOnClickListener(clickListener);
        recommendSwitchItem.setOnClickListener(clickListener);
        toProfileView.setOnClickListener(clickListener);
        // 刷新Vip状态
        HttpRequest.runAsync(() -> {
            boolean vipStatus = GlobalConfig.getVipStatus();
            // The hint update is posted back with runOnUiThread, so the view is changed only on
            // the UI thread.
            runOnUiThread(() -> {
                if (vipStatus) {
                    clearCacheItem.setHint("无广告，无视频缓存");
                } else {
                    clearCacheItem.setHint("保留缓存可以节约流量");
                }
            });
        });
    }

    public final class SettingsClickListener extends BaseClickListener {
        /**
         * Both fields refer to the enclosing activity.
         */
        public final SettingsActivity activity = SettingsActivity.this, outer = SettingsActivity.this;
        @Override
        public final void onViewClick(View v) {
            switch (v.getId()) {
                case R.id.about: {
                    Intent intent = new Intent(SettingsActivity.this, AboutActivity.class);
                    startActivity(intent);
                    break;
                }
                case R.id.edit_info: {
                    Intent intent = new Intent(SettingsActivity.this, EditUserInfoActivity.class);
                    startActivity(intent);
                    break;
                }
                case R.id.account_settings: {
                    Intent intent = new Intent(SettingsActivity.this, AccountSettingActivity
                            .class);
                    startActivity(intent);
                    break;
                }
                case R.id.blacklist: {
                    Intent intent = new Intent(SettingsActivity.this, BlacklistActivity.class);
                    startActivity(intent);
                    break;
                }
                case R.id.clear_cache: {
                    // The task is handed to the confirmation dialog together with the message, so
                    // clearing happens through that dialog.
                    CacheClearTask clearTask = new CacheClearTask(this, 0);
                    String message = "保留缓存能够节省流量，\n确定清除？";
                    showLoadingDialog(message, clearTask, true);
                    break;
                }
                case R.id.feedback: {
                    Intent intent = new Intent(SettingsActivity.this, FeedbackActivity.class);
                    startActivity(intent);
                    break;
                }
                case R.id.to_profile: {
                    NavigationHelper.loadUser(10000001L, null, null, null);
                    break;
                }
                case R.id.recommend_switch: {
                    // The picker is built once on first use and reused; the chosen option is
                    // delivered to the CallbackDispatcher set as its optionListener.
                    if (recommendPicker == null) {
                        CallbackDispatcher callback = new CallbackDispatcher(10, this);
                        DatePickerBuilder builder = new DatePickerBuilder(1);
                        builder.context = SettingsActivity.this;
                        builder.optionListener = callback;
                        builder.confirmColor = Color.BLACK;
                        builder.cancelColor = Color.BLACK;
                        recommendPicker = new ListPicker<>(builder);
                        // Index 0 is "开启" (on) and index 1 is "关闭" (off), matching the index
                        // computed below.
                        ArrayList<String> items = new ArrayList<>(2);
                        items.add("开启");
                        items.add("关闭");
                        recommendPicker.setItems(items);
                    }
                    // The current hint is the source of the starting choice: "已关闭" selects 1,
                    // anything else selects 0.
                    int replyIndex =
                            "已关闭".equals(recommendSwitchItem.getHint()) ? 1 : noSelection;
                    recommendPicker.options.selectedOption = replyIndex;
                    // Needed after setting selectedOption directly, so the wheel shows the new
                    // index.
                    recommendPicker.reloadSelection();
                    recommendPicker.show();
                }
            }
        }
    }
}
