/*
 * Applies a choice from the gender action sheet to the filter activity by writing its sex field
 * and the hint shown on its sexItem.
 */
package app.callbacks;

import app.ui.ActionSheetDialog;
import club.bradelix.dianjian.activity.TopicChatFilterActivity;

public final class GenderPickListener implements ActionSheetDialog.OnSheetItemClickListener {

    public final int mode;

    public final TopicChatFilterActivity.FilterClickListener owner;

    public GenderPickListener(TopicChatFilterActivity.FilterClickListener owner, int mode) {

        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onItemClick(int position) {
        // The result depends only on mode, fixed at construction, and not on the clicked position:
        // mode 0 sets sex to 1 with hint 男, mode 1 sets 0 with 女, and any other mode sets null
        // with 不限制.
        switch (mode) {
            case 0: {
                // 男
                owner.activity.sex = 1;
                owner.activity.sexItem.setHint("男");
                break;
            }
            case 1: {
                // 女
                owner.activity.sex = 0;
                owner.activity.sexItem.setHint("女");
                break;
            }
            default: {
                // 不限
                TopicChatFilterActivity activity = owner.activity;
                activity.sex = null;
                activity.sexItem.setHint("不限制");
                break;
            }
        }
    }
}
