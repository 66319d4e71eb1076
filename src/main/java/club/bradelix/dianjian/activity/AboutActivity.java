/*
 * About screen. It shows a fixed version, opens information pages in a web view, copies the
 * contact email to the clipboard and checks for updates. onCreate wires one listener to six rows
 * and hands loadInfo to HttpRequest.runAsync. loadInfo fills clipText, which a tap on the email
 * row later reads. The update row sets busy before starting checkUpdate the same way, and
 * checkUpdate clears busy in its finally, so taps during a running check are ignored. clipText and
 * busy are volatile because they are written off the UI thread and read on it.
 */
package club.bradelix.dianjian.activity;

import app.api.ApiClient;
import app.api.NavigationHelper;

import app.model.InstallationPackage;

import app.net.AppUtils;
import app.net.HttpRequest;
import app.net.ImageUtils;
import app.tasks.ActionRunnable;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import club.bradelix.dianjian.customview.ItemView;

import org.json.JSONException;
import org.json.JSONObject;
import club.bradelix.dianjian.R;

public class AboutActivity extends BaseActivity {
    public static final int DEFAULT_FLAGS = 0;
    /**
     * Stays unset until loadInfo assigns it. Until then, AppUtils.isEmpty makes a tap on the email
     * row do nothing.
     */
    public volatile String clipText;
    /**
     * Most recent update package parsed by checkUpdate. It is read again by the posted download
     * action.
     */
    public InstallationPackage handler;
    public volatile boolean busy = false;

    public final class ItemClickListener implements View.OnClickListener {
        public ItemClickListener() {
        }

        @Override
        public final void onClick(View view) {
            boolean copied = false;
            switch (view.getId()) {
                case R.id.ac_about_disclaimers:
                    // All four page rows pass the same first two arguments and differ only in the
                    // page file name.
                    NavigationHelper.openWebView(AboutActivity.this, "h5", "1001", "disclaimers.html");
                    return;
                case R.id.ac_about_email:
                    if (!AppUtils.isEmpty(AboutActivity.this.clipText)) {
                        AboutActivity aboutActivity = AboutActivity.this;
                        String text = aboutActivity.clipText;
                        // getSystemService may return null. In that case nothing is copied and no
                        // notice is shown.
                        ClipboardManager clipboardManager = (ClipboardManager) aboutActivity.getSystemService("clipboard");
                        if (clipboardManager != null) {
                            clipboardManager.setPrimaryClip(ClipData.newPlainText("点见APP_聊天消息", text));
                            copied = true;
                        }
                        if (copied) {
                            AboutActivity.this.showNotice("已复制", 3);
                            return;
                        }
                        return;
                    }
                    return;
                case R.id.ac_about_ps:
                    NavigationHelper.openWebView(AboutActivity.this, "h5", "1001", "ps.html");
                    return;
                case R.id.ac_about_rules:
                    NavigationHelper.openWebView(AboutActivity.this, "h5", "1001", "rules.html");
                    return;
                case R.id.ac_about_ua:
                    NavigationHelper.openWebView(AboutActivity.this, "h5", "1001", "ua.html");
                    return;
                case R.id.ac_about_update:
                    // Only one update check may run at a time; busy is reset in checkUpdate's
                    // finally block.
                    if (!AboutActivity.this.busy) {
                        AboutActivity.this.busy = true;
                        AboutActivity.this.dismissTip();
                        HttpRequest.runAsync(AboutActivity.this::checkUpdate);
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(2131427356);
        ImageUtils.makeStatusBarTransparent(this);
        ((TextView) findViewById(R.id.ac_about_version_tv)).setText("1.0.0");
        ItemView itemView = (ItemView) findViewById(R.id.ac_about_rules);
        ItemView itemView2 = (ItemView) findViewById(R.id.ac_about_ua);
        ItemView itemView3 = (ItemView) findViewById(R.id.ac_about_ps);
        ItemView itemView4 = (ItemView) findViewById(R.id.ac_about_disclaimers);
        ItemView itemView5 = (ItemView) findViewById(R.id.ac_about_email);
        ItemView itemView6 = (ItemView) findViewById(R.id.ac_about_update);
        ItemClickListener itemClickListener = new ItemClickListener();
        itemView.setOnClickListener(itemClickListener);
        itemView2.setOnClickListener(itemClickListener);
        itemView3.setOnClickListener(itemClickListener);
        itemView4.setOnClickListener(itemClickListener);
        itemView5.setOnClickListener(itemClickListener);
        itemView6.setOnClickListener(itemClickListener);
        // Only the email and update rows get filled in from the network.
        HttpRequest.runAsync(() -> loadInfo(itemView5, itemView6));
    }

    /**
     * Runs off the UI thread. Reads the contact email (config "email") into clipText for the copy
     * row, and the latest version for the update row's hint.
     */
    public final void loadInfo(ItemView emailItem, ItemView updateItem) {
        clipText = ApiClient.requestConfig("email", true, null);
        runOnUiThread(new ActionRunnable(this, emailItem, 1));
        // The version response is posted as a parsed JSONObject only when non-empty. Malformed
        // JSON surfaces as a RuntimeException on the worker thread.
        String version = ApiClient.fetchConfigVersion();
        if (!AppUtils.isEmpty(version)) {
            try {
                runOnUiThread(new ActionRunnable(new JSONObject(version), updateItem, 2));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Runs off the UI thread after a tap on the update row. Any version other than "1.0.0" is kept
     * in handler and downloaded; busy is cleared and the loading overlay taken down either way.
     */
    public final void checkUpdate() {
        String response = ApiClient.fetchConfigVersion();
        try {
            if (AppUtils.isEmpty(response)) {
                showToast("检查更新失败");
            } else {
                JSONObject update = new JSONObject(response);
                // Converts force from a boolean to 1 or 0, and copies sig under the key signature,
                // before InstallationPackage.fromJson reads the object. A missing force gives
                // optBoolean false, which becomes 0.
                update.put("force", update.optBoolean("force") ? 1 : 0);
                update.put("signature", update.optString("sig"));
                handler = InstallationPackage.fromJson(update);
                // Only an exact match with "1.0.0" counts as current. Any other string, including
                // an older version, starts a download.
                if ("1.0.0".equals(handler.version)) {
                    showToast("当前已是最新版本");
                } else {
                    runOnUiThread(() -> startUpdateDownload(handler, null));
                }
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        } finally {
            busy = false;
            hideLoading();
        }
    }
}
