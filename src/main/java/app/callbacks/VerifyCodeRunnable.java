/*
 * Carries out one step of the verification-code and account flows of VerifyCodeLoginActivity,
 * selected by the action code. Codes 0 to 3 end loading and mark the code as sent. Codes 5 to 10
 * clear or keep the submitting flag and post a matching failure code through runOnUiThread. Codes
 * 12 and 15 to 19 hide loading and report failure, and 13 posts an unregister request. Codes 4 and
 * 14 finish the activity, 4 with RESULT_OK, as does any code above 20.
 */
package app.callbacks;

import android.app.Activity;

import app.net.HttpRequest;
import app.net.ImageUtils;
import club.bradelix.dianjian.activity.VerifyCodeLoginActivity;

public final class VerifyCodeRunnable implements Runnable {
    public final int action;
    public final VerifyCodeLoginActivity activity;

    public VerifyCodeRunnable(VerifyCodeLoginActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                activity.hideLoading();
                activity.codeSent = true;
                return;

            case 1:
                activity.hideLoading();
                activity.codeSent = true;
                return;

            case 2:
                activity.hideLoading();
                activity.codeSent = true;
                return;

            case 3:
                activity.hideLoading();
                activity.codeSent = true;
                return;

            case 4:
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
                return;

            case 5:
                // runOnUiThread runs the new runnable at once when already on the UI thread and
                // otherwise posts it, so the view work always happens on that thread.
                activity.runOnUiThread(new VerifyCodeRunnable(activity, 15));
                return;

            case 6:
                // The flag is cleared here, before posting, so it is reset even before the failure
                // handling on the UI thread runs.
                activity.submitting = false;
                // Failure codes are mapped as 5 to 15, 6 to 18, 7 to 19, 8 to 16, 9 to 12 and 10
                // to 17.
                activity.runOnUiThread(new VerifyCodeRunnable(activity, 18));
                return;

            case 7:
                activity.submitting = false;
                activity.runOnUiThread(new VerifyCodeRunnable(activity, 19));
                return;

            case 8:
                activity.submitting = false;
                activity.runOnUiThread(new VerifyCodeRunnable(activity, 16));
                return;

            case 9:
                activity.submitting = false;
                activity.runOnUiThread(new VerifyCodeRunnable(activity, 12));
                return;

            case 10:
                activity.submitting = false;
                activity.runOnUiThread(new VerifyCodeRunnable(activity, 17));
                return;

            case 11:
                // The input is made focusable before requestFocus, since a view that is not
                // focusable does not take focus.
                activity.codeInputs[0].setFocusable(true);
                activity.codeInputs[0].setFocusableInTouchMode(true);
                activity.codeInputs[0].requestFocus();
                // Puts the cursor after the existing text; for "12" the selection becomes 2.
                activity.codeInputs[0].setSelection(activity.codeInputs[0].getText().length());
                ImageUtils.toggleKeyboard(activity.codeInputs[0], true);
                activity.setIndicator(activity.codeInputs[0], true);
                return;

            case 12:
                activity.hideLoading();
                activity.onRequestFailed();
                return;

            case 13: //确定注销
                activity.showLoading();
                // Success goes to DispatchCallback(3), errors to VerifyCodeCallback code 22, and
                // onFinally posts code 20, which hides the loading shown above.
                HttpRequest request = new HttpRequest("https://api.app.example/user/unregister");
                request.method = "POST";
                request.jsonCallback = new DispatchCallback(3);
                request.errorCallback = new VerifyCodeCallback(activity, 22);
                request.onFinally = new VerifyCodeRunnable(activity, 20);
                request.start();
                return;

            case 14:
                activity.finish();
                return;

            case 15:
                // Of the failure codes only 15 also clears submitting, since code 5 posts it
                // without clearing the flag itself.
                activity.submitting = false;
                activity.hideLoading();
                activity.onRequestFailed();
                return;

            case 16:
                activity.hideLoading();
                activity.onRequestFailed();
                return;

            case 17:
                activity.hideLoading();
                activity.onRequestFailed();
                return;

            case 18:
                activity.hideLoading();
                activity.onRequestFailed();
                return;

            case 19:
                activity.hideLoading();
                activity.onRequestFailed();
                return;

            case 20:
                activity.hideLoading();
                return;

            // Every code from 0 to 20 returns before this point, so only codes above 20 reach the
            // finish below.
            default: break;
        }
        activity.finish();
    }
}
