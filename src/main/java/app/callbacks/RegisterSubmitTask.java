/*
 * Runnable for the final registration step: action 0 performs the blocking submission in its
 * branch, and any other action opens the first registration step. The submission reads the avatar
 * file named on the activity's user, uploads it with a token pair from ApiClient, then posts the
 * profile with the token prefix and hands the reply to LoginResultListener.
 */
package app.callbacks;

import android.content.Intent;
import android.net.Uri;
import android.util.Pair;

import app.api.ApiClient;
import app.net.AppUtils;
import app.net.HttpRequest;
import club.bradelix.dianjian.activity.BaseActivity;
import club.bradelix.dianjian.activity.RegisterFillInfoStep1Activity;
import club.bradelix.dianjian.activity.RegisterFillInfoStep3Activity;
import club.bradelix.dianjian.base.DYApplication;

import java.io.File;
import java.text.SimpleDateFormat;

/**
 * 注册提交信息处理
 */
public final class RegisterSubmitTask implements Runnable {
    /**
     * 0 runs the submission; any other value opens step 1.
     */
    public final int action;
    public final RegisterFillInfoStep3Activity activity;

    public RegisterSubmitTask(RegisterFillInfoStep3Activity activity, int i) {
        this.action = i;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.action) {
            // Registration steps run in order: get one upload token, upload the avatar, then post
            // the profile. Exceptions are printed and reported to the user. The finally block always
            // hides loading and clears submitting, so the user can submit again.
            case 0: {
                try {
                    // Only the first returned pair is used; a null array ends in the failure toast
                    // without uploading.
                    Pair[] pairs = ApiClient.fetchUploadTokens(1, 1, null);
                    if (pairs == null) {
                        activity.showToast("\u63d0\u4ea4\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
                    } else {
                        Pair pair = pairs[0];
                        String first = (String) pair.first;
                        String second = (String) pair.second;
                        // The prefix is the first token's text before its first underscore, e.g.
                        // abc_42 gives abc; a token with no underscore is kept whole. It goes to
                        // the upload and is sent as ut.
                        String prefix = first.split("_")[0];
                        byte[] avatarBytes = AppUtils.readUriBytes(activity,
                                Uri.fromFile(new File(activity.user.getAvatar())));
                        // A false upload result shows the same failure toast as an exception, and
                        // the profile is not posted.
                        if (!ApiClient.uploadFile(DYApplication.authToken.uid, first, second, prefix,
                                avatarBytes, null)) {
                            activity.showToast("\u63d0\u4ea4\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
                        } else {
                            HttpRequest request = new HttpRequest("https://api.app.example/user/info");
                            request.method = "POST";
                            request.addParam("nickname", activity.user.getNickname());
                            // The password is sent only when set; nickname, gender, birthday and
                            // ut are always sent.
                            if (activity.user.getPwd() != null) {
                                request.addParam("pwd", activity.user.getPwd());
                            }
                            request.addParam("gender", String.valueOf(activity.user.getGender()));
                            request.addParam("birthday",
                                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(activity.user.getBirthday()));
                            request.addParam("ut", prefix);
                            // Separate LoginResultListener instances take the success and error
                            // replies.
                            request.jsonCallback = new LoginResultListener(activity);
                            request.errorCallback = new LoginResultListener(activity);
                            request.start();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    activity.showToast("\u63d0\u4ea4\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
                } finally {
                    activity.hideLoading();
                    activity.submitting = false;
                }
                break;
            }
            default: {
                BaseActivity base = activity;
                // Opens step 1 without finishing this screen.
                base.startActivity(new Intent(base, RegisterFillInfoStep1Activity.class));
                break;
            }
        }

    }
}
