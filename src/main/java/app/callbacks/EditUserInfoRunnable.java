/*
 * Applies a change to one of three user settings and refreshes the matching label, choosing the
 * work by action code. Codes 0 to 2 set the value on userInfo, save it, broadcast the field name,
 * post a label-refresh runnable onto the UI thread and show a success notice. Codes 3, 4 and any
 * other code only set label text from value.
 */
package app.callbacks;

import club.bradelix.dianjian.activity.EditUserInfoActivity;

public final class EditUserInfoRunnable implements Runnable {
    public final int action;
    public final EditUserInfoActivity.ClickHandler host;
    public final int value;

    public EditUserInfoRunnable(EditUserInfoActivity.ClickHandler host, int value, int action) {
        this.action = action;
        this.host = host;
        this.value = value;
    }

    @Override
    public final void run() {
        // This label is shared by the two permission settings.
        String allow = "允许";

        switch (action) {
            case 0: // updateGender
                host.outer.userInfo.setGender(value);
                EditUserInfoActivity.saveUserInfoField(value, "gender");
                EditUserInfoActivity.broadcastFieldUpdate("gender");
                // Each update code posts its own refresh code: gender 0 posts 3, can-friend 1
                // posts 5 (which falls to default) and stranger-talk 2 posts 4.
                host.outer.runOnUiThread(new EditUserInfoRunnable(host, value, 3));
                host.outer.showNotice("修改成功", 3);
                return;

            case 1: // updateCanFriend
                host.outer.userInfo.setCanFriend(value);
                EditUserInfoActivity.saveUserInfoField(value, "can_friend");
                EditUserInfoActivity.broadcastFieldUpdate("can_friend");
                host.outer.runOnUiThread(new EditUserInfoRunnable(host, value, 5));
                host.outer.showNotice("修改成功", 3);
                return;

            case 2: // updateCanStrangerTalk
                host.outer.userInfo.setCanStrangerTalk(value);
                EditUserInfoActivity.saveUserInfoField(value, "can_stranger_talk");
                EditUserInfoActivity.broadcastFieldUpdate("can_stranger_talk");
                host.outer.runOnUiThread(new EditUserInfoRunnable(host, value, 4));
                host.outer.showNotice("修改成功", 3);
                return;

            // A value of 1 shows the male label; any other value shows the female label.
            case 3: host.outer.genderText.setText(value == 1 ? "男生" : "女生"); return;
            case 4: host.outer.strangerTalkText.setText(value == 1 ? allow : "不允许"); return;
            // Codes 5 and above land here and refresh the can-friend label; 1 means allowed,
            // anything else not allowed.
            default: host.outer.canFriendText.setText(value == 1 ? allow : "不允许"); return;
        }
    }
}
