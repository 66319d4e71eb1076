package app.api;

import app.net.ErrorCallback;

import club.bradelix.dianjian.activity.BaseActivity;

import org.json.JSONObject;

/**
 * Server errors of adding (kind 2) or liking (kind 1) a comment, as a toast in activity. owner is
 * the nickname of the post's owner, peer that of the comment's author (liking) or of the one
 * replied to; a blacklist names the owner when commenting and the author when liking.
 */
public final class ReportReasonCallback implements ErrorCallback {
    public final String owner;
    public final String peer;
    public final BaseActivity activity;
    public final int kind;

    public ReportReasonCallback(String owner, String peer, BaseActivity activity, int kind) {
        this.owner = owner;
        this.peer = peer;
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onError(String code, JSONObject data) {
        String name = kind == 1 ? peer : owner;
        String message;
        if ("POST_NOT_EXIST".equals(code)) {
            message = "动态不可见或已删除";
        } else if ("COMMENT_NOT_EXIST".equals(code)) {
            message = "评论不可见或已删除";
        } else if ("POST_FORBIDDEN".equals(code)) {
            message = "动态被封禁";
        } else if ("IN_BLACKLIST".equals(code)) {
            message = "您已经被 ${peer} 拉黑".replace("${peer}", name);
        } else if ("BLACKLIST_PEER".equals(code)) {
            message = "您已经拉黑 " + name;
        } else if ("INVALID_STRING".equals(code)) {
            message = "非法字符";
        } else {
            return;
        }
        activity.showToast(message);
    }
}
