/*
 * Serves the other user's profile screen in three roles, all reaching the activity through
 * owner.this$0: action sheet item handler, Boolean gate for voice loading, and failure callback
 * for voice download. The action code, not the clicked position, picks the sheet branch: edit own
 * info, friend request or removal, follow toggle, blacklist toggle, or report. Each network branch
 * sets a busy flag and shows loading before the call, passing ThirdPersonMineUpdateTask codes that
 * pair a success step with a step clearing that flag.
 */
package app.callbacks;

import android.content.Intent;

import app.api.ApiClient;
import app.api.NavigationHelper;
import app.model.BooleanProvider;
import app.net.FailureCallback;
import app.ui.ActionSheetDialog;
import club.bradelix.dianjian.activity.EditUserInfoActivity;
import club.bradelix.dianjian.activity.ThirdPersonMineActivity;

import java.util.HashMap;

/**
 * 他人主页点击事件处理
 */
public final class ThirdPersonMineClickHandler implements ActionSheetDialog.OnSheetItemClickListener, BooleanProvider, FailureCallback {
    public final int action;
    public final ThirdPersonMineActivity.ClickHandler owner;

    public ThirdPersonMineClickHandler(ThirdPersonMineActivity.ClickHandler handler, int i) {
        this.action = i;
        this.owner = handler;
    }

    @Override
    public final void onItemClick(int position) {
        // position is not read; the branch depends only on action.
        switch (this.action) {
            case 0: {
                Intent intent = new Intent(owner.this$0, EditUserInfoActivity.class);
                owner.this$0.startActivity(intent);
                break;
            }
            case 1: {
                // Non-friends get a request screen via openRequest(3, ...) with uid and nickname;
                // friends are removed, and deletingFriend makes a second tap during a pending
                // removal do nothing.
                if (!owner.this$0.profileUser.isFriend()) {
                    HashMap<String, Object> map = new HashMap<>(1);
                    map.put("uid", owner.this$0.profileUser.getUid());
                    map.put("nickname", owner.this$0.profileUser.getNickname());
                    NavigationHelper.openRequest(3, map);
                } else if (!owner.this$0.deletingFriend) {
                    owner.this$0.deletingFriend = true;
                    owner.this$0.showLoading();
                    ApiClient.deleteFriend(owner.this$0.profileUser.getUid(), new ThirdPersonMineUpdateTask(owner, 1),
                            new ThirdPersonMineUpdateTask(owner, 2));
                }
                break;
            }
            case 2: {
                if (!owner.this$0.followRequesting) {
                    owner.this$0.followRequesting = true;
                    owner.this$0.showLoading();
                    // Sends 1 to follow when not yet following and 0 otherwise; the local flag
                    // flips only in success task 5, and task 6 clears followRequesting.
                    ApiClient.followUser(owner.this$0.profileUser.getUid(), !owner.this$0.profileUser.isConcerned() ? 1 : 0,
                            owner.this$0.profileUser.getNickname(), new ThirdPersonMineUpdateTask(owner, 5),
                            new ThirdPersonMineUpdateTask(owner, 6));
                }
                break;
            }
            case 3: {
                if (!owner.this$0.blacklistRequesting) {
                    owner.this$0.blacklistRequesting = true;
                    owner.this$0.showLoading();
                    // Sends 0 when already blacklisted and 1 otherwise; task 3 flips the local
                    // flag and task 4 clears blacklistRequesting.
                    ApiClient.updateBlacklist(owner.this$0.profileUser.getUid(), owner.this$0.profileUser.isBlacklist() ? 0 : 1,
                            new ThirdPersonMineUpdateTask(owner, 3), new ThirdPersonMineUpdateTask(owner, 4));
                }
                break;
            }
            default:
                NavigationHelper.reportUser("user", String.valueOf(owner.this$0.profileUser.getUid()));
                break;
        }

    }

    @Override
    public final Boolean get() {
        // One-shot gate: the first call claims voiceLoading and returns TRUE, and later calls
        // return FALSE until the flag is cleared, as ThirdPersonMineUpdateTask action 0 does.
        if (owner.this$0.voiceLoading) {
            return Boolean.FALSE;
        }
        owner.this$0.voiceLoading = true;
        owner.this$0.showLoading();
        return Boolean.TRUE;
    }

    @Override
    public final void onFailure(Exception e) {
        owner.this$0.showToast("\u8bed\u97f3\u4e0b\u8f7d\u5931\u8d25");
    }
}
