/*
 * Handles results of verification-code and account requests for VerifyCodeLoginActivity, acting as
 * success, error and failure callback, with kind choosing the branch. On success, kinds 0, 2, 5
 * and 8 start the resend countdown; the other kinds store a token and open the next screen, ask
 * for confirmation, or save the bound phone number. Error branches map server codes to toasts or
 * messages, and failure branches show a generic fault toast. Several branches of each also
 * re-enable sending and set canResend. A code that a branch does not list produces no feedback.
 */
package app.callbacks;

import android.content.Intent;

import app.api.GlobalConfig;
import app.api.NavigationHelper;
import app.net.AppUtils;
import app.net.ErrorCallback;
import app.net.FailureCallback;
import app.net.SuccessCallback;
import app.provider.BindTelPage;
import club.bradelix.dianjian.activity.BaseActivity;
import club.bradelix.dianjian.activity.HomeActivity;
import club.bradelix.dianjian.activity.RegisterFillInfoStep1Activity;
import club.bradelix.dianjian.activity.ResetPwdActivity;
import club.bradelix.dianjian.activity.ResetTelActivity;
import club.bradelix.dianjian.activity.VerifyCodeLoginActivity;
import club.bradelix.dianjian.base.DYApplication;

import org.json.JSONException;
import org.json.JSONObject;

public final class VerifyCodeCallback implements SuccessCallback, ErrorCallback, FailureCallback {
    /**
     * One instance serves one request, and its kind is read by whichever of the three callbacks
     * fires.
     */
    public final int kind;
    public final VerifyCodeLoginActivity activity;

    public VerifyCodeCallback(VerifyCodeLoginActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object result) {
        switch (kind) {
            case 0:
                VerifyCodeLoginActivity activity = this.activity;
                JSONObject jo = (JSONObject) result;

                // The countdown kinds never read the JSON body; the arrival of a success is all
                // that matters.
                activity.startCountdown();
                return;
            case 2:
                activity = this.activity;
                jo = (JSONObject) result;

                activity.startCountdown();
                return;
            case 5:
                activity = this.activity;
                jo = (JSONObject) result;

                activity.startCountdown();
                return;
            case 8:
                activity = this.activity;
                jo = (JSONObject) result;

                activity.startCountdown();
                return;
            case 11:
                activity = this.activity;
                jo = (JSONObject) result;

                String token;
                try {
                    token = jo.getString("token");
                } catch (JSONException e) {
                    // A response without a token is rethrown unchecked, so no screen change
                    // happens.
                    throw new RuntimeException(e);
                }
                // The parsed token is stored app-wide before registration step 1 opens. This
                // screen is then finished, so back navigation does not return to it.
                DYApplication.authToken = AppUtils.parseToken(token);

                activity.startActivity(new Intent(activity, RegisterFillInfoStep1Activity.class));
                activity.finish();
                return;
            case 12:
                activity = this.activity;
                jo = (JSONObject) result;

                activity.startActivity(new Intent(activity, ResetPwdActivity.class));
                return;
            case 14:
                activity = this.activity;
                jo = (JSONObject) result;

                // Kind 14 asks the user to confirm account cancellation. The decline and confirm
                // actions are VerifyCodeRunnable kinds 13 and 14.
                activity.showConfirmDialog("确定要注销么？\n该操作不可挽回哦！", "放弃", "立刻",
                        new VerifyCodeRunnable(activity, 13),
                        new VerifyCodeRunnable(activity, 14));
                return;
            case 17:
                activity = this.activity;
                jo = (JSONObject) result;

                try {
                    // saveLogin runs before the check below, which reads
                    // DYApplication.authToken.type. Type 1 opens home in a fresh task that clears
                    // the back stack, and any other type opens registration step 1.
                    NavigationHelper.saveLogin(jo.getString("token"), jo.getJSONObject("user").toString());
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                if (DYApplication.authToken.type == 1) {
                    Intent it = new Intent(activity, HomeActivity.class);
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(it);
                } else {
                    activity.startActivity(new Intent(activity, RegisterFillInfoStep1Activity.class));
                }
                return;
            case 19:
                activity = this.activity;
                jo = (JSONObject) result;

                activity.startActivity(new Intent(activity, ResetTelActivity.class));
                return;
            default:
                activity = this.activity;
                jo = (JSONObject) result;

                // The default success branch, used by any kind not listed above, stores the
                // entered number as login_tel and finishes open BindTelPage activities.
                GlobalConfig.saveGlobalConfig("login_tel", activity.tel);
                DYApplication.finishActivitiesOf(BindTelPage.class);
                return;
        }
    }

    @Override
    public void onError(String code, JSONObject msg) {
        switch (kind) {
            case 1:
                VerifyCodeLoginActivity activity = this.activity;

                // Kind 1 reports through the current foreground activity rather than this one.
                // RESET_TEL_EXPIRE shows a dialog that carries VerifyCodeRunnable 4.
                BaseActivity current = DYApplication.getCurrentActivity();
                if ("TEL_OCCUPIED".equals(code)) {
                    current.showToast("手机号已被注册");
                } else if ("RESET_TEL_EXPIRE".equals(code)) {
                    current.showLoadingDialog("操作超时，请重新进行安全验证", new VerifyCodeRunnable(activity, 4), false);
                }
                return;
            case 3:
                activity = this.activity;
                // Sending is re-enabled before the message is shown, whatever the code. Kind 3
                // also sets canResend, while kind 6 does not.
                activity.setSendEnabled(true);

                if ("OUT_OF_FREQUENCY".equals(code)) {
                    activity.showMessage("操作频率过高，1分钟后再试");
                } else if ("MESSAGE_SERVICE_BUSY".equals(code)) {
                    activity.showMessage("系统繁忙，1分钟后再试");
                }
                activity.canResend = true;
                return;
            case 6:
                activity = this.activity;
                activity.setSendEnabled(true);

                if ("OUT_OF_FREQUENCY".equals(code)) {
                    activity.showMessage("操作频率过高，1分钟后再试");
                } else if ("MESSAGE_SERVICE_BUSY".equals(code)) {
                    activity.showMessage("系统繁忙，1分钟后再试");
                }
                return;
            case 9:
                activity = this.activity;
                activity.setSendEnabled(true);

                // Kind 9 uses a toast for an occupied number but showMessage for the two
                // rate-limit codes.
                if ("TEL_OCCUPIED".equals(code)) {
                    activity.showToast("手机号已被注册");
                } else if ("OUT_OF_FREQUENCY".equals(code)) {
                    activity.showMessage("操作频率过高，1分钟后再试");
                } else if ("MESSAGE_SERVICE_BUSY".equals(code)) {
                    activity.showMessage("系统繁忙，1分钟后再试");
                }
                activity.canResend = true;
                return;
            case 13:
                activity = this.activity;

                // These branches call equals on code itself, so they need a non-null code. The
                // literal-first comparisons above also accept null.
                if (code.equals("VERIFY_CODE_EXPIRE")) {
                    activity.showToast("验证码已过期");
                } else if (code.equals("VERIFY_CODE_ERROR")) {
                    activity.showToast("验证码错误");
                }
                return;
            case 15:
                activity = this.activity;

                if (code.equals("VERIFY_CODE_EXPIRE")) {
                    activity.showToast("验证码已过期");
                } else if (code.equals("VERIFY_CODE_ERROR")) {
                    activity.showToast("验证码错误");
                }
                return;
            case 16:
                activity = this.activity;

                if (code.equals("TEL_OCCUPIED")) {
                    activity.showToast("手机号已被注册");
                } else if (code.equals("VERIFY_CODE_EXPIRE")) {
                    activity.showToast("验证码已过期");
                } else if (code.equals("VERIFY_CODE_ERROR")) {
                    activity.showToast("验证码错误");
                }
                return;
            case 18:
                activity = this.activity;

                if (code.equals("VERIFY_CODE_EXPIRE")) {
                    activity.showToast("验证码已过期");
                } else if (code.equals("VERIFY_CODE_ERROR")) {
                    activity.showToast("验证码错误");
                }
                return;
            case 20:
                activity = this.activity;

                if (code.equals("VERIFY_CODE_EXPIRE")) {
                    activity.showToast("验证码已过期");
                } else if (code.equals("VERIFY_CODE_ERROR")) {
                    activity.showToast("验证码错误");
                }
                return;
            default:
                activity = this.activity;

                // The default error branch reacts only to RESET_PWD_EXPIRE, passing
                // VerifyCodeRunnable 21 to the dialog.
                if ("RESET_PWD_EXPIRE".equals(code)) {
                    activity.showLoadingDialog("操作超时，请重新进行安全验证", new VerifyCodeRunnable(activity, 21), false);
                }
                return;
        }
    }

    @Override
    public void onFailure(Exception e) {
        // Kind 7 re-enables sending without setting canResend. Kind 4 and every other kind do
        // both.
        switch (kind) {
            case 4:
                VerifyCodeLoginActivity activity = this.activity;
                activity.setSendEnabled(true);

                activity.showToast("发生了点故障");
                activity.canResend = true;
                return;
            case 7:
                activity = this.activity;
                activity.setSendEnabled(true);

                activity.showToast("发生了点故障");
                return;
            default:
                activity = this.activity;
                activity.setSendEnabled(true);

                activity.showToast("发生了点故障");
                activity.canResend = true;
                return;
        }
    }
}
