/*
 * Handles the response to the profile POST built by RegisterSubmitTask, with one class serving as
 * both success and error callback. On success it stores the returned token and user JSON, clears
 * the saved account entry and starts the home screen as a fresh task. On error it reacts to two
 * error codes only, with a toast or a dialog built from the age limits in the error body.
 */
package app.callbacks;

import android.content.Intent;

import app.api.NavigationHelper;
import app.net.ErrorCallback;
import app.net.SuccessCallback;
import app.account.AccountManager;
import club.bradelix.dianjian.activity.BaseActivity;
import club.bradelix.dianjian.activity.HomeActivity;
import club.bradelix.dianjian.activity.RegisterFillInfoStep3Activity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册结果监听器
 */
public final class LoginResultListener implements SuccessCallback, ErrorCallback {

    public final RegisterFillInfoStep3Activity activity;

    public LoginResultListener(RegisterFillInfoStep3Activity activity) {
        this.activity = activity;
    }

    /**
     * 注册失败回调
     */
    @Override
    public final void onError(String errorCode, JSONObject errorJson) {
        // Error codes other than the two checked here give no feedback.
        if ("FILE_UPLOAD_FAILED".equals(errorCode)) {
            activity.showToast("\u63d0\u4ea4\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
        } else if ("USER_AGE_LIMITED".equals(errorCode)) {
            int minAge;
            int maxAge;
            try {
                // A missing or non-integer minAge or maxAge becomes an unchecked exception thrown
                // out of the callback.
                minAge = errorJson.getInt("minAge");
                maxAge = errorJson.getInt("maxAge");
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            // The dialog's action is RegisterSubmitTask with action 1, which opens the first
            // registration step.
            activity.showLoadingDialog("\u6ce8\u518c\u7528\u6237\u7684\u5e74\u9f84\u5fc5\u987b\u5728 " + minAge
                    + " \u5c81\u5230 " + maxAge + " \u5c81\u4e4b\u95f4", new RegisterSubmitTask(activity, 1), false);
        }
    }

    /**
     * 登录注册成功回调
     */
    @Override
    public final void onSuccess(Object obj) {
        BaseActivity base = activity;
        JSONObject result = (JSONObject) obj;
        String token;
        String userJson;
        try {
            token = result.getString("token");
            userJson = result.getJSONObject("user").toString();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // The saved account entry is cleared before saveLogin stores the new token and user JSON.
        AccountManager.clear(AccountManager.accountKey);
        NavigationHelper.saveLogin(token, userJson);
        Intent intent = new Intent(base, HomeActivity.class);
        // NEW_TASK with CLEAR_TASK drops the registration screens from the back stack, so Back
        // from home does not return to them.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        base.startActivity(intent);
    }
}
