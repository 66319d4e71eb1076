/*
 * Tracks focus changes on the verification-code inputs of VerifyCodeLoginActivity. It always
 * records the view as the focused input and, in mode 0, calls trackFocus on a focus gain while the
 * activity is not already verifying.
 */
package app.callbacks;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import club.bradelix.dianjian.activity.VerifyCodeLoginActivity;

public final class VerifyCodeFocusListener implements View.OnFocusChangeListener {
    public final VerifyCodeLoginActivity activity;
    public final int mode;
    public final LinearLayout layout;

    public VerifyCodeFocusListener(VerifyCodeLoginActivity activity, int mode, LinearLayout layout) {
        this.activity = activity;
        this.mode = mode;
        this.layout = layout;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        // Runs on focus loss as well as gain, so focusedInput also changes when a view loses
        // focus.
        activity.focusedInput = (EditText) v;
        if (mode == 0 && hasFocus && !activity.verifying) {
            // Setting verifying before trackFocus makes later focus gains skip this block while
            // the flag stays true.
            activity.verifying = true;
            activity.trackFocus(layout, false);
        }
    }
}
