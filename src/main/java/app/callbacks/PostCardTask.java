/*
 * Runs one step of the post composer screen, chosen by action. Steps include opening action sheets
 * for the mention, cover and location fields, asking for storage or location permission, launching
 * topic selection and toggling focus on the content editor. Others submit text, leave the screen
 * or open drafts. Some actions build another PostCardTask to continue, either posted to the UI
 * thread (0 to 10) or run after an async submit (1 to 11). Sheet items are PostCardCallback
 * instances keyed 1 to 6.
 */
package app.callbacks;

import android.content.Intent;

import app.api.NavigationHelper;
import club.bradelix.dianjian.activity.BaseActivity;
import club.bradelix.dianjian.activity.PostCardActivity;
import club.bradelix.dianjian.activity.PostCardDraftActivity;
import club.bradelix.dianjian.activity.SelectTopicActivity;
import club.bradelix.dianjian.base.DYApplication;
import app.provider.DraftModel;
import app.net.AppUtils;
import app.net.PermissionHelper;
import app.ui.ActionSheetDialog;

public final class PostCardTask implements Runnable {
    public final int action;
    public final PostCardActivity activity;

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                PostCardActivity activity0 = activity;
                // runOnUiThread runs at once when already on the UI thread and queues otherwise,
                // so from a background thread the draft broadcast below may run before action 10's
                // back handling.
                activity0.runOnUiThread(new PostCardTask(activity0, 10));
                activity0.broadcastDraftUpdate(false);
                break;
            }
            case 1: {
                // With text present, process the content first, then open the draft box.
                PostCardActivity activity1 = activity;
                PostCardTask openDrafts = new PostCardTask(activity1, 11);
                if (!AppUtils.isBlank(activity1.contentText)) {
                    // With non-blank text, the drafts screen opens only when the submitted work
                    // runs the wrapped action 11; blank text opens it straight away.
                    activity1.submitAsync(new RetryRunnable(3, openDrafts));
                } else {
                    openDrafts.run();
                }
                break;
            }
            case 2: {
                PostCardActivity activity2 = activity;
                // An existing mention target gets a sheet to change or clear it; without one, the
                // contacts picker opens directly, tagged with the activity's request id.
                if (activity2.atTarget != null) {
                    ActionSheetDialog actionSheetDialog = new ActionSheetDialog(activity2);
                    actionSheetDialog.buildDialog();
                    actionSheetDialog.dialog.setCancelable(false);
                    actionSheetDialog.dialog.setCanceledOnTouchOutside(true);
                    actionSheetDialog.addItem("@联系人", new PostCardCallback(activity2, 1));
                    actionSheetDialog.addItem("取消@", new PostCardCallback(activity2, 2));
                    actionSheetDialog.show();
                    break;
                } else {
                    NavigationHelper.openAtContacts(activity2, activity2.atRequestId);
                    break;
                }
            }
            case 3: {
                PostCardActivity activity3 = activity;
                activity3.trackFocus(activity3.contentEdit, true);
                break;
            }
            case 4: {
                PostCardActivity activity4 = activity;
                // With no cover yet, picking one first needs storage read permission (request code
                // 1); with a cover, the sheet offers replace or delete.
                if (activity4.imageFile == null) {
                    PermissionHelper.requestPermissions2(activity4, 1, "android.permission.READ_EXTERNAL_STORAGE");
                } else {
                    ActionSheetDialog actionSheetDialog2 = new ActionSheetDialog(activity4);
                    actionSheetDialog2.buildDialog();
                    actionSheetDialog2.dialog.setCancelable(false);
                    actionSheetDialog2.dialog.setCanceledOnTouchOutside(true);
                    actionSheetDialog2.addItem("更换封面", new PostCardCallback(activity4, 3));
                    actionSheetDialog2.addItem("删除封面", new PostCardCallback(activity4, 4));
                    actionSheetDialog2.show();
                    break;
                }
                break;
            }
            case 5: {
                PostCardActivity activity5 = activity;
                if (activity5.poi == null) {
                    // While a location lookup is already pending nothing happens, so repeated taps
                    // do not request permission again.
                    if (!activity5.waitingLocation) {
                        PermissionHelper.requestPermissions2(activity5, 7, "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
                        break;
                    }
                } else {
                    ActionSheetDialog actionSheetDialog3 = new ActionSheetDialog(activity5);
                    actionSheetDialog3.buildDialog();
                    actionSheetDialog3.dialog.setCancelable(false);
                    actionSheetDialog3.dialog.setCanceledOnTouchOutside(true);
                    actionSheetDialog3.addItem("重新定位", new PostCardCallback(activity5, 5));
                    actionSheetDialog3.addItem("删除定位", new PostCardCallback(activity5, 6));
                    actionSheetDialog3.show();
                    break;
                }
                break;
            }
            case 6: {
                PostCardActivity activity6 = activity;
                Intent intent = new Intent(activity6, SelectTopicActivity.class);
                // Existing topics are sent as one '#'-joined string, so [a, b] becomes "a#b"; with
                // none, the extra is left out. The result returns under request code 7.
                if (activity6.topicList.size() > 0) {
                    intent.putExtra("topics", AppUtils.join(activity6.topicList, "#"));
                }
                activity6.startActivityForResult(intent, 7);
                break;
            }
            case 7: {
                PostCardActivity activity7 = activity;
                // Actions 7 and 8 pair up: 7 turns off both focus flags and drops focus, while 8
                // restores the flags but does not request focus again.
                activity7.contentEdit.setFocusable(false);
                activity7.contentEdit.setFocusableInTouchMode(false);
                activity7.contentEdit.clearFocus();
                break;
            }
            case 8: {
                PostCardActivity activity8 = activity;
                activity8.contentEdit.setFocusable(true);
                activity8.contentEdit.setFocusableInTouchMode(true);
                break;
            }
            case 9: {
                PostCardActivity activity9 = activity;
                // Blank text only shows a prompt; nothing is submitted.
                if (AppUtils.isBlank(activity9.contentText)) {
                    activity9.showMessage("请输入文字内容");
                    break;
                } else {
                    activity9.submitAsync(new PostCardConsumer(activity9, 4));
                    break;
                }
            }
            case 10: {
                // Action 10 is the step that action 0 posts to the UI thread.
                PostCardActivity.invokeSuperOnBackPressed(activity);
                break;
            }
            case 11: {
                BaseActivity activity11 = activity;
                // Activities registered under DraftModel are finished first; the new drafts screen
                // is started with the current activity as the Intent context.
                DYApplication.finishActivitiesOf(DraftModel.class);
                activity11.startActivity(new Intent(DYApplication.getCurrentActivity(), PostCardDraftActivity.class));
                break;
            }
            case 12: {
                PostCardActivity activity12 = activity;
                // Actions 3, 12, 13 and 14 all run the same focus tracking on the content editor.
                activity12.trackFocus(activity12.contentEdit, true);
                break;
            }
            case 13: {
                PostCardActivity activity13 = activity;
                activity13.trackFocus(activity13.contentEdit, true);
                break;
            }
            case 14: {
                PostCardActivity activity14 = activity;
                activity14.trackFocus(activity14.contentEdit, true);
                break;
            }
            default: {
                // Any action with no case, such as a value above 14, ends the screen with its exit
                // transition.
                activity.finishAfterTransition();
                break;
            }
        }
    }

    public PostCardTask(PostCardActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }
}
