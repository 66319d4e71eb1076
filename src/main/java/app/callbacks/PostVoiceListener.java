/*
 * Handles one action-sheet choice on a voice-post screen, with the kind fixed at construction
 * picking the action and the tapped index ignored. Location, cover and recording actions that need
 * a permission call PermissionHelper.requestPermissions2, each with its own number. The clear
 * actions reset fields on PostVoiceActivity directly.
 */
package app.callbacks;

import android.Manifest;
import android.view.View;

import club.bradelix.dianjian.activity.PostVoiceActivity;
import club.bradelix.dianjian.base.DYApplication;

import app.api.NavigationHelper;
import app.net.PermissionHelper;
import app.ui.ActionSheetDialog;

public final class PostVoiceListener implements ActionSheetDialog.OnSheetItemClickListener {
    public final int kind;
    public final PostVoiceActivity activity;

    @Override
    public final void onItemClick(int which) {
        switch (kind) {
            case 0:
                // No new request is made while locating is true.
                if (!activity.locating) {
                    PermissionHelper.requestPermissions2(activity, 7, Manifest.permission.ACCESS_COARSE_LOCATION);
                }
                break;
            case 1:
                activity.locationContainer.setVisibility(View.GONE);
                // poi and location are cleared along with hiding the container, so no stale place
                // is kept.
                activity.poi = null;
                activity.location = null;
                break;
            case 2:
                PermissionHelper.requestPermissions2(activity, 1, Manifest.permission.READ_EXTERNAL_STORAGE);
                break;
            case 3:
                // Fall back to the current user's avatar as cover
                activity.coverFile = null;
                activity.loadCover(DYApplication.userInfo.getAvatar());
                break;
            case 4:
                PermissionHelper.requestPermissions2(activity, 3, Manifest.permission.RECORD_AUDIO);
                break;
            case 5:
                // The file, the prepared flag, the progress bar and the send button are reset
                // together.
                activity.voiceFile = null;
                activity.voicePrepared = false;
                activity.voiceProgress.setProgress(0.0F);
                activity.updateSendButton(false);
                break;
            case 6:
                NavigationHelper.openAtContacts(activity, activity.instanceId);
                break;
            default:
                // Any kind above 6 clears the chosen @ target and hides its view.
                activity.atTarget = null;
                activity.atTargetView.setVisibility(View.GONE);
                break;
        }
    }

    public PostVoiceListener(PostVoiceActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }
}
