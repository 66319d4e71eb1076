/*
 * Runs one of three callbacks on the phone-check screen by `mode`: modes 0 and 2 (or any other
 * value) mark the agreement as accepted, and mode 1 ends a submit.
 */
package app.callbacks;

import club.bradelix.dianjian.activity.CheckTelActivity;

public final class CheckTelTask implements Runnable {

    public final int mode;
    public final CheckTelActivity activity;

    public CheckTelTask(CheckTelActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                CheckTelActivity activity = this.activity;
                activity.setAgreed(true);
                return;
            }
            case 1: {
                CheckTelActivity activity2 = this.activity;
                // The flag is cleared before `runOnLayout` so the layout refresh sees that
                // submission has ended.
                activity2.submitting = false;
                activity2.runOnLayout();
                return;
            }
            default: {
                CheckTelActivity activity3 = this.activity;
                activity3.setAgreed(true);
            }
        }
    }
}
