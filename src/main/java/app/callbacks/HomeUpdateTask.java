/*
 * Checks the app version config and starts a package download from the home screen. Kind 0 only
 * hands a kind 1 copy of itself to HttpRequest.runAsync. Kind 1 parses version, sig and force from
 * the response, saves a new InstallationPackage through ConfigStore when these differ from the
 * stored one, and keeps it in activity.tabIndicator. Any version other than 1.0.0 starts
 * startUpdateDownload, while 1.0.0 deletes a leftover package file for that version.
 */
package app.callbacks;

import android.os.Environment;

import app.api.ConfigStore;
import app.api.ApiClient;
import app.model.InstallationPackage;
import app.net.AppUtils;
import app.net.HttpRequest;
import club.bradelix.dianjian.activity.BaseActivity;
import club.bradelix.dianjian.activity.HomeActivity;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class HomeUpdateTask implements Runnable {

    public final int kind;
    public final HomeActivity activity;

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                HttpRequest.runAsync(new HomeUpdateTask(activity, 1));
                break;
            default:
                String response = ApiClient.fetchConfigVersion();
                // An empty or missing response skips the whole check and leaves tabIndicator
                // unchanged.
                if (!AppUtils.isEmpty(response)) {
                    String version;
                    String sig;
                    boolean force;
                    try {
                        JSONObject update = new JSONObject(response);

                        // The saved package is loaded before the comparison and may be null; the
                        // condition below treats null as different, so the package is stored.
                        activity.tabIndicator = ConfigStore.getInstallationProgress();

                        version = update.getString("version");
                        sig = update.getString("sig");
                        force = update.getBoolean("force");

                        // Stores the package info again only when it differs from the saved one.
                        if (activity.tabIndicator == null || !version.equals(activity.tabIndicator.version) || !sig.equals(activity.tabIndicator.signature) || force != activity.tabIndicator.force) {

                            // Rewrites force as 0 or 1, sets status to 0 and copies sig under a
                            // signature key, which puts the JSON into the shape handed to
                            // InstallationPackage.fromJson.
                            update.put("force", !force ? 0 : 1);
                            update.put("status", 0);
                            update.put("signature", update.getString("sig"));
                            activity.tabIndicator = InstallationPackage.fromJson(update);
                            ConfigStore.saveInstallationProgress(activity.tabIndicator);
                        }
                    } catch (JSONException e) {
                        // A missing version, sig or force key throws here, which ends the task
                        // before any download or file deletion.
                        throw new RuntimeException(e);
                    }

                    if (!"1.0.0".equals(version)) {
                        activity.startUpdateDownload(activity.tabIndicator, null);
                    } else {
                        File pkg = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), BaseActivity.apkFileName(version));
                        if (pkg.exists()) {
                            pkg.delete();
                        }
                    }
                }
                break;
        }
    }

    public HomeUpdateTask(HomeActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }
}
