/*
 * Handles failures of a forward-post request for the draft post bar. Both the server-error and
 * exception paths first tell the controller the publish failed. Known server codes then show a
 * Chinese message, taking the topic or nickname from the result object where needed.
 */
package app.api;

import app.net.ErrorCallback;
import app.net.FailureCallback;

import org.json.JSONObject;

public final class ForwardErrorHandler implements ErrorCallback, FailureCallback {
    public final DraftPostBar controller;

    public ForwardErrorHandler(final DraftPostBar controller) {
        this.controller = controller;
    }

    @Override
    public void onError(final String msg, final JSONObject result) {
        // Runs for every error code, including codes that have no matching message.
        controller.onPublishFailed();
        // An unrecognised code matches no branch, so no message is shown.
        if ("POST_FORWARD_COUNT_LIMIT".equals(msg)) {
            controller.activity.showMessage("一个动态最多被叠加转发15次");
        } else if ("PRIVATE_POST_CANNOT_FORWARD".equals(msg)) {
            controller.activity.showMessage("不可以转发私有动态");
        } else if ("POST_NOT_EXIST".equals(msg)) {
            controller.activity.showMessage("被转发动态不可见或已删除");
        } else if ("TOPIC_FORBIDDEN".equals(msg)) {
            // optString avoids an exception when the topic field is absent.
            controller.activity.showMessage(result.optString("topic") + " 被禁用");
        } else if ("IN_BLACKLIST".equals(msg)) {
            controller.activity.showMessage("您已经被 ${peer} 拉黑".replace("${peer}", result.optString("nickname")));
        } else if ("BLACKLIST_PEER".equals(msg)) {
            controller.activity.showMessage("您已经拉黑 " + result.optString("nickname"));
        } else if ("PRIVATE_POST_CANNOT_AT".equals(msg)) {
            controller.activity.showMessage("私有动态无法@别人");
        }
    }

    @Override
    public void onFailure(final Exception e) {
        controller.onPublishFailed();
        // No message is shown on this path; only the stack trace is logged.
        e.printStackTrace();
    }
}
