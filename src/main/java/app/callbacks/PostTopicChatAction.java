/*
 * Runs the actions of the topic chat posting screen, chosen by actionId: back navigation, location
 * and cover option sheets, focus changes on the content editor, submit, and leaving for the draft
 * list. Some actions create further PostTopicChatAction instances, so one action can chain into
 * another. Action 0 posts action 7 to the UI thread, and action 6 ends in action 10, either
 * directly or after a submit. Each branch acts on the activity passed at construction.
 */
package app.callbacks;

import android.Manifest;
import android.content.Intent;

import app.provider.DraftModel;
import app.net.PermissionHelper;
import app.ui.ActionSheetDialog;
import club.bradelix.dianjian.activity.BaseActivity;
import club.bradelix.dianjian.activity.PostTopicChatActivity;
import club.bradelix.dianjian.activity.TopicChatDraftActivity;
import club.bradelix.dianjian.base.DYApplication;

public final class PostTopicChatAction implements Runnable {

    public final int actionId;

    public final PostTopicChatActivity activity;

    public PostTopicChatAction(PostTopicChatActivity activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (actionId) {
            case 0: {
                PostTopicChatActivity activity = this.activity;
                // Posts action 7 (the super back press) to the UI thread, then clears
                // uploadRunning on the calling thread.
                activity.runOnUiThread(new PostTopicChatAction(activity, 7));
                activity.uploadRunning = false;
                break;
            }
            case 1: {
                PostTopicChatActivity activity = this.activity;
                // Without a location, coarse and fine location permissions are requested with
                // request code 7, unless locating is already in progress. With a location, a sheet
                // offers to relocate or remove it.
                if (activity.location == null) {
                    if (!activity.locating) {
                        PermissionHelper.requestPermissions2(activity, 7,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION);
                    }
                } else {
                    ActionSheetDialog sheetDialog = new ActionSheetDialog(activity);
                    sheetDialog.buildDialog();
                    // The sheet ignores the back key but closes on a touch outside it.
                    sheetDialog.dialog.setCancelable(false);
                    sheetDialog.dialog.setCanceledOnTouchOutside(true);
                    sheetDialog.addItem("重新定位", new PostTopicChatActions(activity, 1));
                    sheetDialog.addItem("删除定位", new PostTopicChatActions(activity, 2));

                    sheetDialog.show();
                }
                break;
            }
            case 2: {
                PostTopicChatActivity activity = this.activity;
                // With no cover image yet, storage read permission is requested with request code
                // 1. An existing cover gets a sheet to replace or delete it.
                if (activity.imageFile == null) {
                    PermissionHelper.requestPermissions2(activity, 1, Manifest.permission.READ_EXTERNAL_STORAGE);
                } else {
                    ActionSheetDialog sheetDialog = new ActionSheetDialog(activity);
                    sheetDialog.buildDialog();
                    sheetDialog.dialog.setCancelable(false);
                    sheetDialog.dialog.setCanceledOnTouchOutside(true);
                    sheetDialog.addItem("更换封面", new PostTopicChatActions(activity, 5));
                    sheetDialog.addItem("删除封面", new PostTopicChatActions(activity, 6));

                    sheetDialog.show();
                }
                break;
            }
            case 3: {
                PostTopicChatActivity activity = this.activity;
                // Action 3 makes the content editor unfocusable and drops its focus. Action 4
                // below restores focusability without asking for focus.
                activity.contentEdit.setFocusable(false);
                activity.contentEdit.setFocusableInTouchMode(false);
                activity.contentEdit.clearFocus();
                break;
            }
            case 4: {
                PostTopicChatActivity activity = this.activity;
                activity.contentEdit.setFocusable(true);
                activity.contentEdit.setFocusableInTouchMode(true);
                break;
            }
            case 5: {
                PostTopicChatActivity activity = this.activity;
                // With contentLength 0, a prompt to enter text is shown instead of submitting.
                if (activity.contentLength == 0) {
                    activity.showMessage("请输入文字内容");
                    break;
                }
                activity.submit(new PostTopicChatConsumer(activity, 2));
                break;
            }
            case 6: {
                PostTopicChatActivity activity = this.activity;
                PostTopicChatAction task = new PostTopicChatAction(activity, 10);
                // Unsaved changes are submitted first, with action 10 handed to a
                // JsonResultConsumer of action 7. With no changes, action 10 runs at once.
                if (activity.hasUnsavedChanges()) {
                    activity.submit(new JsonResultConsumer(7, task));
                    break;
                }
                task.run();
                break;
            }
            case 7: {
                PostTopicChatActivity.callSuperOnBackPressed(activity);
                break;
            }
            case 8: {
                PostTopicChatActivity activity = this.activity;
                // Actions 8, 9 and 11 all ask trackFocus to follow the content editor.
                activity.trackFocus(activity.contentEdit, true);
                break;
            }
            case 9: {
                PostTopicChatActivity activity = this.activity;
                activity.trackFocus(activity.contentEdit, true);
                break;
            }
            case 10: {
                BaseActivity activity = this.activity;
                // Finishes activities for DraftModel, then opens the draft list from whichever
                // activity is current.
                DYApplication.finishActivitiesOf(DraftModel.class);
                activity.startActivity(new Intent(DYApplication.getCurrentActivity(), TopicChatDraftActivity.class));
                break;
            }
            case 11: {
                PostTopicChatActivity activity = this.activity;
                activity.trackFocus(activity.contentEdit, true);
                break;
            }
            // Any other actionId finishes the activity with its exit transition.
            default: {
                PostTopicChatActivity activity = this.activity;
                activity.finishAfterTransition();
                break;
            }
        }
    }
}
