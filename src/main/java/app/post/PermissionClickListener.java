/*
 * For mode 0, asks the current activity for camera permission with request code 5. Below API level
 * 29 it also asks for external-storage write permission. Any other mode does nothing.
 */
package app.post;

import android.os.Build;
import android.view.View;

import app.net.PermissionHelper;

import club.bradelix.dianjian.base.DYApplication;

public final class PermissionClickListener implements View.OnClickListener {
    public final int tgtMode;

    public PermissionClickListener(int tgtMode) {
        this.tgtMode = tgtMode;
    }

    @Override
    public void onClick(View v) {
        if (this.tgtMode != 0) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 29) {
            PermissionHelper.requestPermissions2(DYApplication.getCurrentActivity(), 5, "android.permission.CAMERA");
        } else {
            PermissionHelper.requestPermissions2(DYApplication.getCurrentActivity(), 5, "android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE");
        }
    }
}
