/*
 * Supplies actions for PostTopicChatActivity's cover and attachment controls. check() toggles the
 * cover area between the full card height and a third of it, then reloads the cover. If a keyboard
 * panel is open, the follow-up action waits until that panel closes. onItemClick performs the
 * action-sheet entry chosen by the constructor mode, such as requesting location, audio or storage
 * permission, or clearing the location, the audio or the custom cover.
 */
package app.callbacks;

import android.Manifest;
import android.view.ViewGroup;

import club.bradelix.dianjian.activity.PostTopicChatActivity;
import club.bradelix.dianjian.base.DYApplication;

import app.model.Condition;
import app.net.PermissionHelper;
import app.ui.ActionSheetDialog;

import java.io.File;

public final class PostTopicChatActions implements Condition, ActionSheetDialog.OnSheetItemClickListener {
    public final int mode;
    public final PostTopicChatActivity activity;

    /**
     * Returns false and shows a message when no cover image is set; otherwise it flips fullWidth
     * and returns true. For example, with a cardHeight of 1200 an expanded cover shrinks to 400
     * and a collapsed one grows to 1200.
     */
    @Override
    public final boolean check() {// 切换封面区域的展开状态，未选择封面时提示
        PostTopicChatActivity activity = this.activity;
        boolean pass = true;
        File coverFile = activity.imageFile;
        if (coverFile == null) {
            pass = false;
            activity.showMessage("请先选择封面");
        } else {
            ViewGroup.LayoutParams params = activity.coverContainer.getLayoutParams();
            boolean coverExpanded = activity.fullWidth;
            if (coverExpanded) {
                params.height = activity.cardHeight / 3;
            } else {
                params.height = activity.cardHeight;// 设置封面区域的高度为屏幕高度
            }
            activity.fullWidth = !coverExpanded;
            activity.coverContainer.setLayoutParams(params);
            // Keeps the editor 80 dp shorter than the cover area: at density 3 and a height of
            // 1200, the minimum is 1200 - 240 = 960 pixels.
            activity.contentEdit.setMinHeight(params.height - (int) (activity.density * 80));
            activity.loadCover(activity.imageFile);
            // A lastPanel other than 0 means a panel is open, so the follow-up waits for the hide
            // callback of PostTopicChatConsumer in mode 3; otherwise the follow-up is posted to
            // the cover container straight away.
            boolean showing = activity.toolBar.getSoftKeyboardController().lastPanel != 0;
            if (showing) {
                activity.toolBar.getSoftKeyboardController().addHideListener(new PostTopicChatConsumer(activity,3));
                activity.toolBar.getSoftKeyboardController().switchPanel(0);
            } else {
                activity.coverContainer.post(new PostTopicChatAction(activity,8));
            }
        }
        return pass;
    }

    @Override
    public final void onItemClick(int which) {
        switch (this.mode)
        {
            case 1:
                PostTopicChatActivity activity1 = this.activity;
                // Skips the permission request while a location lookup is already running; 7 is
                // the request code.
                if (!activity1.locating) {
                    PermissionHelper.requestPermissions2(activity1, 7, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
                }
                break;
            case 2:
                PostTopicChatActivity activity2 = this.activity;
                // Clears both the picked place and the raw location, so no earlier place or
                // position remains.
                activity2.poi = null;
                activity2.location = null;
                activity2.locationLayout.setVisibility(4);
                break;
            case 3:
                PostTopicChatActivity activity3 = this.activity;
                PermissionHelper.requestPermissions2(activity3, 3, Manifest.permission.RECORD_AUDIO);
                break;
            case 4:
                PostTopicChatActivity activity4 = this.activity;
                // Drops the recorded audio file and also marks the player as unprepared.
                activity4.audioFile = null;
                activity4.playerPrepared = false;
                activity4.previewFrame.setVisibility(4);
                break;
            case 5:
                PostTopicChatActivity activity5 = this.activity;
                PermissionHelper.requestPermissions2(activity5, 1, android.Manifest.permission.READ_EXTERNAL_STORAGE);
                break;
            default:
                PostTopicChatActivity activity6 = this.activity;
                // With imageFile set to null, the user's avatar is shown instead, and check()
                // refuses to toggle until a new cover is chosen.
                activity6.imageFile = null;
                String avatar = DYApplication.userInfo.getAvatar();
                activity6.loadCover(avatar);
                break;
        }
    }

    public PostTopicChatActions(PostTopicChatActivity actionTask, int mode) {
        this.mode = mode;
        this.activity = actionTask;
    }
}
