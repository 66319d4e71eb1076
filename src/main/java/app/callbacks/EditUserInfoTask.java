/*
 * Runs EditUserInfoActivity steps, with kind selecting the action. Kinds 1, 3, 4, 5, 7 and 8 clear
 * selectionLocked and hide loading, while kind 0 clears pendingSave and hides loading. Kinds 2 and
 * 6 remove the voice or the slogan: each saves a null field, broadcasts the update, clears the
 * value in userInfo and then posts a follow-up to the UI thread, 10 or 9. Kind 9 empties the
 * slogan text, and any other kind, including 10, hides the voice layout.
 */
package app.callbacks;

import android.view.View;

import club.bradelix.dianjian.activity.EditUserInfoActivity;

public final class EditUserInfoTask implements Runnable {
    public final int kind;
    public final EditUserInfoActivity.ClickHandler owner;

    public EditUserInfoTask(EditUserInfoActivity.ClickHandler owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (kind) {
            default:
                this.owner.activity.voiceLayout.setVisibility(View.INVISIBLE);
                return;
            case 9:
                this.owner.activity.sloganText.setText("");
                return;
            case 8:
                EditUserInfoActivity.ClickHandler handler = this.owner;
                handler.activity.selectionLocked = false;
                handler.activity.hideLoading();
                return;
            case 7:
                handler = this.owner;
                handler.activity.selectionLocked = false;
                handler.activity.hideLoading();
                return;
            case 6:
                handler = this.owner;
                EditUserInfoActivity activity = handler.activity;

                // The slogan's view change is posted separately as kind 9 through runOnUiThread,
                // after the stored and broadcast value has been cleared.
                activity.saveUserInfoField(null, "slogan");

                handler.activity.broadcastFieldUpdate("slogan");
                handler.activity.userInfo.setSlogan(null);
                handler.activity.runOnUiThread(new EditUserInfoTask(handler, 9));
                return;
            case 5:
                handler = this.owner;
                handler.activity.selectionLocked = false;
                handler.activity.hideLoading();
                return;
            case 4:
                handler = this.owner;
                handler.activity.selectionLocked = false;
                handler.activity.hideLoading();
                return;
            case 3:
                handler = this.owner;
                handler.activity.selectionLocked = false;
                handler.activity.hideLoading();
                return;
            case 2:
                handler = this.owner;
                activity = handler.activity;

                // Unlike kind 6, this clears the local voice before broadcasting. The follow-up
                // kind 10 has no case of its own, so it falls to the default branch and hides the
                // voice layout.
                activity.saveUserInfoField(null, "voice");

                handler.activity.userInfo.setVoice(null);
                handler.activity.broadcastFieldUpdate("voice");
                handler.activity.runOnUiThread(new EditUserInfoTask(handler, 10));
                return;
            case 1:
                handler = this.owner;
                handler.activity.selectionLocked = false;
                handler.activity.hideLoading();
                return;
            case 0:
                handler = this.owner;
                handler.activity.pendingSave = false;
                handler.activity.hideLoading();
                return;
        }
    }
}
