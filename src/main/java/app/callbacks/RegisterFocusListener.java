/*
 * Marks the registration activity as dirty on the first focus gain among all fields that share the
 * activity, and calls trackFocus(layout, false) at that moment. Both method values behave the
 * same.
 */
package app.callbacks;

import android.view.View;
import android.widget.LinearLayout;

import club.bradelix.dianjian.activity.RegisterFillInfoStep3Activity;

import lombok.RequiredArgsConstructor;

public final class RegisterFocusListener implements View.OnFocusChangeListener {
    public final RegisterFillInfoStep3Activity activity;
    public final LinearLayout layout;
    public final int method;

    public RegisterFocusListener(RegisterFillInfoStep3Activity activity, LinearLayout layout, int method) {
        this.activity = activity;
        this.layout = layout;
        this.method = method;
    }

    @Override
    public final void onFocusChange(View focusedView, boolean hasFocus) {
        switch (method) {
            case 0:
                if (hasFocus) {
                    // dirty lives on the activity, so every listener on it shares the flag. After
                    // one field gains focus, later gains in any field skip trackFocus.
                    if (!activity.dirty) {
                        activity.dirty = true;
                        activity.trackFocus(layout, false);
                    }
                } else {
                    // Losing focus changes no state in either branch; it only reads the static
                    // code.
                    int code = RegisterFillInfoStep3Activity.defaultCode;
                    activity.getClass();
                }
                break;
            default:
                if (hasFocus) {
                    if (!activity.dirty) {
                        activity.dirty = true;
                        activity.trackFocus(layout, false);
                    }
                } else {
                    int code = RegisterFillInfoStep3Activity.defaultCode;
                    activity.getClass();
                }

        }

    }
}
