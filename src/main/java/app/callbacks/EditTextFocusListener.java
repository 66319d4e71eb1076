/*
 * Focus listener for an edit text in CreateTopicActivity (kind 0) or ReportActivity (any other
 * kind). On gaining focus it calls the activity's trackFocus with the field and true. Each branch
 * has a guard: for CreateTopicActivity the call happens only when focusedEdit points at another
 * field, and for ReportActivity only while hasPending is false. Losing focus changes no state in
 * either branch.
 */
package app.callbacks;

import android.view.View;
import android.widget.EditText;

import club.bradelix.dianjian.activity.BaseActivity;
import club.bradelix.dianjian.activity.CreateTopicActivity;
import club.bradelix.dianjian.activity.ReportActivity;

public final class EditTextFocusListener implements View.OnFocusChangeListener {
    public final int kind;
    public final BaseActivity activity;
    public final EditText text;

    public EditTextFocusListener(BaseActivity activity, EditText text, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        switch (kind) {
            case 0:
                CreateTopicActivity self = (CreateTopicActivity) this.activity;
                EditText nameEdit = this.text;
                if (hasFocus) {
                    // Storing the field before the call means focusing it again does nothing until
                    // another field has been recorded.
                    if (self.focusedEdit != nameEdit) {
                        self.focusedEdit = nameEdit;
                        self.trackFocus(nameEdit, true);
                    }
                } else {
                    int ms = CreateTopicActivity.DEFAULT_ACTION;
                }
                break;
            default: {
                final ReportActivity self2 = (ReportActivity) this.activity;
                EditText nameEdit2 = this.text;
                if (hasFocus) {
                    // hasPending is set but never cleared in this listener, so trackFocus runs on
                    // the first focus only, unless other code resets it.
                    if (!self2.hasPending) {
                        self2.hasPending = true;
                        self2.trackFocus(nameEdit2, true);
                    }
                } else {
                    int o = ReportActivity.DEFAULT_CODE;
                }
                break;
            }
        }
    }
}
