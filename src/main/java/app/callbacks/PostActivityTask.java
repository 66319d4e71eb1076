/*
 * Runs one PostActivity action, chosen by mode. The actions adjust or toggle focus on the content
 * editor, ask for permissions, open topic selection, and save a post before opening the draft
 * list. Several modes chain into others: mode 8 either submits the post with mode 11 as the
 * follow-up or runs mode 11 directly, and mode 9 posts mode 10 to the UI thread.
 */
package app.callbacks;

import android.Manifest;
import android.content.Intent;

import club.bradelix.dianjian.activity.PostActivity;
import club.bradelix.dianjian.activity.PostDraftActivity;
import club.bradelix.dianjian.activity.SelectTopicActivity;
import club.bradelix.dianjian.base.DYApplication;

import app.provider.DraftModel;
import app.net.AppUtils;
import app.net.PermissionHelper;

public final class PostActivityTask implements Runnable {
    public final int mode;
    public final PostActivity activity;

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:{
                PostActivity activity = this.activity;
                // Makes the editor at least as tall as the scroll view; getHeight returns 0 until
                // layout, so this only has an effect once the scroll view has been measured.
                activity.contentEdit.setMinHeight(activity.scrollView.getHeight());
                break;}
            case 5:{// 关闭 EditText 的焦点相关设置，禁止其获取焦点
                PostActivity activity = this.activity;
                activity.contentEdit.setFocusable(false);
                activity.contentEdit.setFocusableInTouchMode(false);
                activity.contentEdit.clearFocus();
                break;}
            case 10:
                PostActivity.performDefaultBack(this.activity);
                break;
            case 6:{
                PostActivity activity = this.activity;
                // Re-enables focus without requesting it, undoing mode 5.
                activity.contentEdit.setFocusable(true);
                activity.contentEdit.setFocusableInTouchMode(true);
                break;}
            case 3:
            {
                PostActivity activity = this.activity;
                activity.requestLocationPermission();
                break;
            }
            case 4:{ //选择话题 跳转SelectTopicActivity
                PostActivity activity = this.activity;
                Intent intent = new Intent(activity, SelectTopicActivity.class);
                if (activity.topicList.size() > 0) {
                    // Topics already chosen are passed joined by "#", so a and b become "a#b";
                    // with no topics the extra is left out.
                    intent.putExtra("topics", AppUtils.join(activity.topicList, "#"));
                }
                // Request code 7 identifies the topic-selection result when it comes back to the
                // activity.
                activity.startActivityForResult(intent, 7);
                break;}
            case 7:{
                PostActivity activity = this.activity;
                boolean hasContent = activity.hasContent();
                if (!hasContent) {
                    activity.showMessage("请输入动态内容或选择图片");
                } else {
                    // PostActivityConsumer in mode 1 shows the saved-as-draft notice when the
                    // submission reports back.
                    activity.submitPost(new PostActivityConsumer(activity,1));
                }
                break;}
            case 8:
            {
                PostActivity activity = this.activity;
                // Mode 11 is built up front so it can either follow the submission or run at once
                // when there is nothing to save.
                PostActivityTask task=new PostActivityTask(activity,11);
                boolean hasContent = activity.hasContent();
                if (hasContent) {
                    activity.submitPost(new RetryRunnable(1,task));
                }else {
                    task.run();
                }
                break;
            }
            case 9:{
                PostActivity activity = this.activity;
                activity.runOnUiThread(new PostActivityTask(activity,10));
                // The back action is handed to the UI thread, while the submitting flag is cleared
                // here directly.
                activity.isSubmitting = false;
                break;}
            case 11:{
                PostActivity activity = this.activity;
                // Activities tracked by DYApplication under DraftModel are finished before the
                // draft list is opened again.
                DYApplication.finishActivitiesOf(DraftModel.class);
                Intent intent = new Intent(DYApplication.getCurrentActivity(), PostDraftActivity.class);
                activity.startActivity(intent);
                break;}
            case 2:{
                PostActivity activity = this.activity;
                // Request code 1 identifies the storage permission result.
                PermissionHelper.requestPermissions2(activity, 1, Manifest.permission.READ_EXTERNAL_STORAGE);
                break;}
            case 1:{
                PostActivity activity = this.activity;
                activity.trackFocus(activity.contentEdit, true);
                break;
            }
            default:
                // Any mode not listed above just closes the activity.
                this.activity.finish();
                break;
        }
    }

    public PostActivityTask(PostActivity actionTask, int mode) {
        this.mode = mode;
        this.activity = actionTask;
    }
}
