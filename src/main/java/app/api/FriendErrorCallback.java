/*
 * Turns a server error code into a toast in the resumed activity. Kind 3 maps only the upload and
 * invalid-string codes; the other kinds map blacklist, missing user or post, and friend-limit
 * codes. Any other code shows nothing.
 */
package app.api;

import app.net.ErrorCallback;

import club.bradelix.dianjian.activity.BaseActivity;
import club.bradelix.dianjian.base.DYApplication;

import org.json.JSONObject;

/**
 * Server errors as a toast in the current activity. Kind 0 follows a user, 1 reads a user's posts,
 * 2 applies for friendship: name is the other user's nickname. Kind 3 edits the profile field name.
 */
public final class FriendErrorCallback implements ErrorCallback {
    public final String name;
    public final int kind;

    public FriendErrorCallback(String name, int kind) {
        this.name = name;
        this.kind = kind;
    }

    @Override
    public void onError(String code, JSONObject data) {
        BaseActivity activity = DYApplication.getCurrentActivity();
        // With no resumed activity the error is dropped, since there is nowhere to show the toast.
        if (activity == null) {
            return;
        }
        String message = null;
        // Kind 3 never reaches the branches below, so for example IN_BLACKLIST with kind 3 leaves
        // message null.
        if (kind == 3) {
            if ("FILE_UPLOAD_FAILED".equals(code)) {
                message = "文件上传失败";
            } else if ("INVALID_STRING".equals(code)) {
                message = "非法字符";
            }
        } else if ("IN_BLACKLIST".equals(code)) {
            // The ${peer} placeholder is swapped for name, so name "A" gives "您已经被 A 拉黑".
            message = "您已经被 ${peer} 拉黑".replace("${peer}", name);
        } else if ("BLACKLIST_PEER".equals(code)) {
            message = "您已经拉黑 " + name;
        } else if ("USER_NOT_EXIST".equals(code)) {
            message = "用户不可见或已注销";
        } else if ("POST_NOT_EXIST".equals(code)) {
            message = "动态不可见或已删除";
        } else if ("ALREADY_DONE".equals(code)) {
            message = "对方已经是你的好友了";
        } else if ("FRIENDS_COUNT_LIMIT".equals(code)) {
            message = "您的好友数量已经达到上限，无法继续加好友了";
        } else if ("PEER_FRIENDS_COUNT_LIMIT".equals(code)) {
            message = "对方好友数量已经达到上限，无法继续接受新好友了";
        }
        // Unmatched codes leave message null and are ignored.
        if (message != null) {
            activity.showToast(message);
        }
    }
}
