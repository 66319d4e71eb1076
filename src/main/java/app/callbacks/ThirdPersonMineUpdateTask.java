/*
 * Runnable holding the result steps for actions on the other user's profile screen, paired by
 * ThirdPersonMineClickHandler: codes 1, 3 and 5 apply a successful friend removal, blacklist
 * toggle or follow toggle to profileUser and show a notice, while 2, 4 and any other value clear
 * the matching busy flag and hide loading; 0 does the same for voiceLoading.
 */
package app.callbacks;

import app.model.User;
import club.bradelix.dianjian.activity.ThirdPersonMineActivity;
import club.bradelix.dianjian.base.DYApplication;

/**
 * 他人主页操作结果回调
 */
public final class ThirdPersonMineUpdateTask implements Runnable {

    public final int action;

    public final ThirdPersonMineActivity.ClickHandler owner;

    public ThirdPersonMineUpdateTask(ThirdPersonMineActivity.ClickHandler handler, int i) {
        this.action = i;
        this.owner = handler;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                owner.this$0.voiceLoading = false;
                owner.this$0.hideLoading();
                break;
            }
            case 1: {
                // Success steps leave busy flags set, so the paired clearing step must also run
                // before a new request can start.
                owner.this$0.profileUser.setFriend(false);
                owner.this$0.showNotice("\u64cd\u4f5c\u6210\u529f", 3);
                DYApplication.removeFriendLocally(owner.this$0.profileUser.getUid());
                break;
            }
            case 2: {
                owner.this$0.deletingFriend = false;
                owner.this$0.hideLoading();
                break;
            }
            case 3: {
                User user = owner.this$0.profileUser;
                // Flips rather than sets, so the local state stays right only if this runs once
                // per successful request.
                user.setBlacklist(!user.isBlacklist());
                owner.this$0.showNotice("\u64cd\u4f5c\u6210\u529f", 3);
                break;
            }
            case 4: {
                owner.this$0.blacklistRequesting = false;
                owner.this$0.hideLoading();
                break;
            }
            case 5: {
                User user = owner.this$0.profileUser;
                user.setConcerned(!user.isConcerned());
                owner.this$0.showNotice("\u64cd\u4f5c\u6210\u529f", 3);
                break;
            }
            default: {
                owner.this$0.followRequesting = false;
                owner.this$0.hideLoading();
                break;
            }
        }

    }
}
