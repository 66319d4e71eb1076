/*
 * Listens for focus on ResetPwdActivity fields and calls trackFocus on the given layout the first
 * time any of them gains focus. The once-only guard is the activity's unusedFlag, which every
 * listener built for that activity shares. After the first gain, further focus changes on any
 * field do nothing.
 */
package app.callbacks;

import android.view.View;
import android.widget.LinearLayout;

import club.bradelix.dianjian.activity.ResetPwdActivity;

public final class ResetPwdFocusListener implements View.OnFocusChangeListener {
    public final int mode;
    public final ResetPwdActivity activity;
    public final LinearLayout layout;

    public ResetPwdFocusListener(ResetPwdActivity activity, LinearLayout layout, int mode) {
        this.mode=mode;
        this.activity = activity;
        this.layout = layout;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        switch (this.mode)
        {
            case 0:
            {
                ResetPwdActivity activity = this.activity;
                LinearLayout layout = this.layout;
                // Losing focus is ignored; only the first gain sets the flag and triggers
                // trackFocus.
                if (hasFocus) {
                    if (!activity.unusedFlag) {
                        activity.unusedFlag = true;
                        activity.trackFocus(layout, false);
                    }
                }
                break;
            }
            default:
            {
                // This behaves the same as mode 0.
                ResetPwdActivity activity = this.activity;
                LinearLayout layout = this.layout;
                if (hasFocus) {
                    if (!activity.unusedFlag) {
                        activity.unusedFlag = true;
                        activity.trackFocus(layout, false);
                    }
                }
                break;
            }
        }

    }
}
