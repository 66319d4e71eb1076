/*
 * Turns each picker, action-sheet, date or gate callback from the edit-user-info screen into one
 * profile change, with the constructor's kind choosing the branch. Each edit path checks and sets
 * the owner's selectionLocked flag, dismisses the tip, then calls ApiClient.editUserField with a
 * field name, a string value and two follow-up tasks. get() is a separate gate that uses
 * pendingSave instead of selectionLocked. Nothing in this file clears either flag.
 */
package app.callbacks;

import club.bradelix.dianjian.activity.EditUserInfoActivity;

import app.api.ApiClient;
import app.callback.DateCallback;
import app.callback.OptionCallback;
import app.model.BooleanProvider;
import app.ui.ActionSheetDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class EditUserInfoListener implements OptionCallback, ActionSheetDialog.OnSheetItemClickListener, BooleanProvider, DateCallback {
    /**
     * onOptionSelected acts on 0, 1 and any other value, and onItemClick on 2, 5 and any other
     * value; onDate and get ignore kind.
     */
    public final int kind;
    public final EditUserInfoActivity.ClickHandler host;

    @Override
    public final void onOptionSelected(int index) {
        switch (kind) {
            case 0:
                // While the lock is set, further selections are dropped, so a second tap cannot
                // send another request.
                if (!host.owner.selectionLocked) {
                    host.owner.selectionLocked = true;
                    host.owner.dismissTip();
                    // Index 0 maps to 1 and any other index to 0, so choosing option 1 sends "0".
                    int freq = index == 0 ? 1 : 0;
                    // The same int that is sent as a string also goes to EditUserInfoRunnable with
                    // kind 1.
                    ApiClient.editUserField(false, "can_friend", String.valueOf(freq), new EditUserInfoRunnable(host, freq, 1), new EditUserInfoTask(host, 4));
                }
                break;
            case 1:
                if (!host.owner.selectionLocked) {
                    host.owner.selectionLocked = true;
                    host.owner.dismissTip();
                    int perm = index == 0 ? 1 : 0;
                    ApiClient.editUserField(false, "can_stranger_talk", String.valueOf(perm), new EditUserInfoRunnable(host, perm, 2), new EditUserInfoTask(host, 5));
                }
                break;
            default:
                if (!host.owner.selectionLocked) {
                    host.owner.selectionLocked = true;
                    host.owner.dismissTip();
                    int sex = index == 0 ? 1 : 0;
                    ApiClient.editUserField(false, "gender", String.valueOf(sex), new EditUserInfoRunnable(host, sex, 0), new EditUserInfoTask(host, 1));
                }
                break;
        }
    }

    @Override
    public final void onDate(Date date) {
        if (!host.owner.selectionLocked) {
            host.owner.selectionLocked = true;
            host.owner.dismissTip();
            // The pattern gives a four-digit year and two-digit month and day, using the device's
            // default locale and time zone.
            String value = new SimpleDateFormat("yyyy-MM-dd").format(date);
            ApiClient.editUserField(false, "birthday", value, new IndexedRunnable(host, date, value, 7), new EditUserInfoTask(host, 8));
        }
    }

    @Override
    public final void onItemClick(int which) {
        switch (kind) {
            case 2:
                if (!host.owner.selectionLocked) {
                    host.owner.selectionLocked = true;
                    host.owner.dismissTip();
                    // The empty string is sent as the new slogan.
                    ApiClient.editUserField(false, "slogan", "", new EditUserInfoTask(host, 6), new EditUserInfoTask(host, 7));
                }
                break;
            case 5:
                // Kind 5 does not take the lock; it starts recording at once.
                host.owner.toggleRecording(true);
                break;
            default:
                if (!host.owner.selectionLocked) {
                    host.owner.selectionLocked = true;
                    host.owner.dismissTip();
                    // Every kind except 2 and 5 sends an empty voice value.
                    ApiClient.editUserField(false, "voice", "", new EditUserInfoTask(host, 2), new EditUserInfoTask(host, 3));
                }
                break;
        }
    }

    @Override
    public final Boolean get() {
        // Only the first caller gets true; later callers get false until something else clears
        // pendingSave.
        if (host.owner.pendingSave) {
            return false;
        }
        host.owner.pendingSave = true;
        host.owner.dismissTip();
        return true;
    }

    public EditUserInfoListener(EditUserInfoActivity.ClickHandler host, int kind) {
        this.kind = kind;
        this.host = host;
    }
}
