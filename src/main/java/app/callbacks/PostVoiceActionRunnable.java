/*
 * Performs one voice-post screen action selected by actionId, usually invoked from UI events.
 * Location, @ target and cover actions either request a permission or start a flow when nothing is
 * set yet, or show a two-item action sheet when a value already exists. Other ids toggle editor
 * focus, upload the voice, pick topics, switch to the drafts screen, or close the screen. Several
 * cases create another instance of this class with a different id to chain steps.
 */
package app.callbacks;

import android.content.Intent;

import club.bradelix.dianjian.activity.PostVoiceActivity;
import club.bradelix.dianjian.activity.PostVoiceDraftActivity;
import club.bradelix.dianjian.activity.SelectTopicActivity;
import club.bradelix.dianjian.base.DYApplication;

import app.api.NavigationHelper;
import app.provider.DraftModel;
import app.net.AppUtils;
import app.net.PermissionHelper;
import app.ui.ActionSheetDialog;

public final class PostVoiceActionRunnable implements Runnable {
    public final PostVoiceActivity activity;
    public final int actionId;

    public PostVoiceActionRunnable(PostVoiceActivity activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (actionId) {
            case 0:
                // Closing goes through id 10 on the UI thread while the draft update is reported
                // with false.
                activity.runOnUiThread(new PostVoiceActionRunnable(activity, 10));
                activity.notifyDraftUpdated(false);
                break;
            case 8:
                // With no place chosen, location permissions are requested under code 7 unless a
                // location lookup is already running.
                if (activity.poi == null) {
                    if (!activity.locating) {
                        PermissionHelper.requestPermissions2(activity, 7, ("android.permission.ACCESS_COARSE_LOCATION"), ("android.permission.ACCESS_FINE_LOCATION"));
                    }
                    return;
                }

                ActionSheetDialog dialog = new ActionSheetDialog(activity);
                dialog.buildDialog();
                dialog.dialog.setCancelable(false);
                dialog.dialog.setCanceledOnTouchOutside(true);
                dialog.addItem("重新定位", new PostVoiceListener(activity, 0));
                dialog.addItem("删除定位", new PostVoiceListener(activity, 1));
                dialog.show();
                break;
            case 1:
                // An existing @ target offers re-picking or clearing it; without one, the contact
                // picker opens directly.
                if (activity.atTarget != null) {
                    ActionSheetDialog dialog1 = new ActionSheetDialog(activity);
                    dialog1.buildDialog();
                    dialog1.dialog.setCancelable(false);
                    dialog1.dialog.setCanceledOnTouchOutside(true);
                    dialog1.addItem("@联系人", new PostVoiceListener(activity, 6));
                    dialog1.addItem("取消@", new PostVoiceListener(activity, 7));
                    dialog1.show();
                } else {
                    NavigationHelper.openAtContacts(activity, activity.instanceId);
                }
                break;
            case 4:
                // Turning off both focus flags and clearing focus keeps the text field from taking
                // input; id 5 restores only the flags.
                activity.contentEdit.setFocusable(false);
                activity.contentEdit.setFocusableInTouchMode(false);
                activity.contentEdit.clearFocus();
                break;
            case 5:
                activity.contentEdit.setFocusable(true);
                activity.contentEdit.setFocusableInTouchMode(true);
                break;
            case 2:
                // With no cover yet, storage read permission is requested under code 1 so the
                // image picker can follow.
                if (activity.coverFile == null) {
                    PermissionHelper.requestPermissions2(activity, 1, ("android.permission.READ_EXTERNAL_STORAGE"));
                } else {
                    ActionSheetDialog dialog2 = new ActionSheetDialog(activity);
                    dialog2.buildDialog();
                    dialog2.dialog.setCancelable(false);
                    dialog2.dialog.setCanceledOnTouchOutside(true);
                    dialog2.addItem("更换封面", new PostVoiceListener(activity, 2));
                    dialog2.addItem("删除封面", new PostVoiceListener(activity, 3));
                    dialog2.show();
                }
                break;
            case 6:
                // Uploading needs a recording; otherwise a message is shown and the toolbar's
                // panel 3 is opened.
                if (activity.voiceFile == null) {
                    activity.showMessage("请先录音");
                    activity.toolBar.getSoftKeyboardController().switchPanel(3);
                    return;
                }

                activity.uploadVoice(new PostVoiceConsumer(activity, 1));
                break;
            case 3:
                Intent intent = new Intent(activity, SelectTopicActivity.class);

                // Existing topics are joined with '#' so the picker can preselect them; an empty
                // list sends no extra.
                if (activity.topics.size() > 0) {
                    intent.putExtra("topics", AppUtils.join(activity.topics, "#"));
                }

                activity.startActivityForResult(intent, 7);
                break;
            case 7:
                Runnable runnable = new PostVoiceActionRunnable(activity, 9);

                // A recorded voice is uploaded first with id 9 wrapped as the follow-up; without
                // one, id 9 runs at once.
                if (activity.voiceFile != null) {
                    activity.uploadVoice(new RetryRunnable(9, runnable));
                } else {
                    runnable.run();
                }
                break;
            case 9:
                // Open activities of the DraftModel class are finished before the draft screen
                // starts, so it is not stacked on top of them.
                DYApplication.finishActivitiesOf(DraftModel.class);
                activity.startActivity(new Intent(DYApplication.appContext, PostVoiceDraftActivity.class));
                break;
            // Any id without its own case closes the screen with its exit transition.
            default:
                activity.finishAfterTransition();
                break;
            case 10:
                PostVoiceActivity.callSuperBackPressed(activity);
                break;
        }
    }
}
