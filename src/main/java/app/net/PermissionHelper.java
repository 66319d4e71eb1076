/*
 * Checks and requests runtime permissions for the current activity and reports the outcome to a
 * ResultCallback. requestPermissions2 collects the permissions not yet granted and calls back at
 * once when none are missing. Otherwise it starts a system request with an odd code for an
 * Activity callback, or with the caller's code minus one for a Fragment callback.
 * onRequestPermissionsResult folds the system's answer into one boolean for the callback. Before
 * any of this, code 7 with no location provider only offers the location settings through
 * SettingsLauncher.
 */
package app.net;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

import app.api.NavigationHelper;
import app.api.ResultCallback;

import club.bradelix.dianjian.activity.BaseActivity;
import club.bradelix.dianjian.base.DYApplication;

import java.util.ArrayList;
import java.util.List;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public final class PermissionHelper {
    /**
     * 是否由Activity申请权限
     */
    public static boolean requesting;

    public static void openAppSettings(BaseActivity activity) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        // Request code 2 lets the activity's result handler see the return from the settings
        // screen.
        activity.startActivityForResult(intent, 2);
    }

    /**
     * 申请权限
     *
     * @param reqCode Activity时使用奇数，Fragment时减一后为偶数
     */
    public static boolean requestPermissions2(ResultCallback cb, int reqCode, String... permissions) {
        // Requests and dialogs go through the current foreground activity, not through cb, so an
        // activity must exist here.
        BaseActivity act = DYApplication.getCurrentActivity();
        // With no location provider enabled, a dialog offers the settings screen instead, nothing
        // is requested, and the result is false.
        if (reqCode == 7 && NavigationHelper.getLocationProviders() == 0) {
            act.showConfirmDialog("手机没有开启定位服务\n请先开启定位服务",
                "取消", "去开启", new SettingsLauncher(0, cb), null);
            return false;
        }

        boolean fragment = cb instanceof Fragment;
        // 回调请求码
        int cbReqCode = fragment ? reqCode - 1 : reqCode;
        List<String> perms = new ArrayList<>(permissions.length);
        for (String perm : permissions) {
            // On Android 8.0 and later, the install permission counts as missing only when the
            // package manager says the app cannot request installs. Below 8.0 it is never added.
            if (Manifest.permission.REQUEST_INSTALL_PACKAGES.equals(perm)) {
                // 准备安装应用
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    boolean canRequestPackageInstalls = act.getPackageManager().canRequestPackageInstalls();
                    if (!canRequestPackageInstalls) {
                        perms.add(perm);
                    }
                }
            } else if (ContextCompat.checkSelfPermission(act, perm) != 0) {
                // 未授权
                perms.add(perm);
            }
        }

        if (perms.size() > 0) {
            // 未全部授权
            String[] perms2 = new String[perms.size()];
            if (cb instanceof Activity) {
                requesting = true;
                // requestCode必须是奇数
                if (cbReqCode % 2 == 0) throw new RuntimeException("Activity的授权类型必须是奇数");
                ActivityCompat.requestPermissions(act, perms.toArray(perms2), cbReqCode);
            } else if (fragment) {
                requesting = false;
                // requestCode必须是偶数(reqCode - 1)
                if (cbReqCode % 2 != 0) throw new RuntimeException("Fragment的授权类型必须是偶数(reqCode - 1)：" + cbReqCode);
                ((Fragment) cb).requestPermissions(perms.toArray(perms2), cbReqCode);
            }
            // Returns false while a request is pending. It also returns false when cb is neither
            // Activity nor Fragment and nothing was requested.
            return false;
        } else {
            // 全部授权了
            cb.onResult(reqCode/*还原请求码*/, true);
        }
        // true means every permission was already granted and cb was told synchronously with the
        // original reqCode.
        return true;
    }

    /**
     * The answer to requestPermissions2, passed on to cb with the request code the caller used:
     * true when every permission was granted (an empty answer, a cancelled request, is false).
     */
    public static void onRequestPermissionsResult(ResultCallback cb, int requestCode, String[] permissions, int[] grantResults) {
        // Starting from length > 0 makes an empty answer false, and any denied entry then clears
        // the flag. For example, {granted, denied} gives false. requestCode is passed through
        // unchanged.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        cb.onResult(requestCode, granted);
    }
}
