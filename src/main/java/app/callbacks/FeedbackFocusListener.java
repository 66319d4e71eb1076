/*
 * Tracks which of two feedback text fields last gained focus: index 0 watches the content field
 * and any other index watches the contact field. When a field gains focus it is stored as the
 * activity's pendingInput and trackFocus is called, with true for content and false for contact.
 * Losing focus does nothing.
 */
package app.callbacks;

import android.view.View;
import android.widget.EditText;

import club.bradelix.dianjian.activity.FeedbackActivity;

public final class FeedbackFocusListener implements View.OnFocusChangeListener {
    public final FeedbackActivity activity;
    public final int index;

    @Override
    public void onFocusChange(View view, boolean focus) {
        switch (index) {
            case 0:
                if (focus) {
                    EditText contentInput = activity.contentInput;
                    // The reference check skips trackFocus when the field already recorded regains
                    // focus, so trackFocus runs once each time focus moves between the two fields.
                    if (activity.pendingInput != contentInput) {
                        activity.pendingInput = contentInput;
                        activity.trackFocus(contentInput, true);
                    }
                }
                break;
            default:
                if (focus) {
                    EditText contactInput = activity.contactInput;
                    if (activity.pendingInput != contactInput) {
                        activity.pendingInput = contactInput;
                        activity.trackFocus(contactInput, false);
                    }
                }
        }
    }

    public FeedbackFocusListener(FeedbackActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }
}
