/*
 * Runs a ResetPwdActivity step chosen by mode: mode 0 clears the submitting flag and then calls
 * runOnLayout, and any other mode finishes the activity.
 */
package app.callbacks;

import club.bradelix.dianjian.activity.ResetPwdActivity;

public final class ResetPwdTask implements Runnable {
    public final int mode;
    public final ResetPwdActivity activity;

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:{
                ResetPwdActivity activity = this.activity;
                activity.submitting = false;
                activity.runOnLayout();
                break;}
            default:
                // Any non-zero mode closes the reset screen.
                this.activity.finish();
                break;
        }
    }

    public ResetPwdTask(ResetPwdActivity actionTask, int mode) {
        this.mode = mode;
        this.activity = actionTask;
    }
}
