/*
 * Bundles several unrelated callbacks behind one set of interfaces: the constructor's kind decides
 * what onSuccess, onError and onFailure do, while getHeaders and onItemClick ignore it. Success
 * handling can finish activities, log out locally and drop the per-user database and token, or
 * forward a sync payload. Its default branch adds notice counts into shared counters, broadcasts a
 * local IM event and posts a read receipt whose failure callback is another instance of this
 * class. Error handling maps server code strings to toasts or messages on the current activity.
 * Failure handling logs, rethrows unchecked, or updates IM sync state for kind 4.
 */
package app.callbacks;

import android.content.Intent;

import app.api.NavigationHelper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import club.bradelix.dianjian.activity.BaseActivity;
import club.bradelix.dianjian.base.DYApplication;
import app.errors.ApiException;
import app.errors.CancelException;
import app.im.sync.ActionStatsHandler;
import app.im.sync.ImSyncManager;
import com.bumptech.glide.load.model.Headers;
import app.provider.ForumModule;
import app.net.ErrorCallback;
import app.net.FailureCallback;
import app.net.HttpRequest;
import app.net.SuccessCallback;
import app.ui.ActionSheetDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// One class for many small callbacks; kind selects the behaviour.
public final class DispatchCallback implements Headers, ActionSheetDialog.OnSheetItemClickListener, SuccessCallback, ErrorCallback, FailureCallback {
    /**
     * Fixed at construction. A kind with no case of its own falls to that switch's default branch,
     * so one value can mean different things in each method; for example, 12 rethrows in onFailure
     * but takes the notice-count branch in onSuccess.
     */
    public final int kind;

    public DispatchCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public Map getHeaders() {
        // Capacity 1 because exactly one header is put; the map supplies a Referer header for
        // image loads made through Glide's header hook.
        HashMap headers = new HashMap(1);
        headers.put("Referer", "https://ugc.cdn.example");
        return headers;
    }

    @Override
    public void onItemClick(int index) {
        // The tapped index is not used, so every sheet item opens the same request type 1 with no
        // argument.
        NavigationHelper.openRequest(1, null);
    }

    @Override
    public void onSuccess(Object response) {
        switch (kind) {
            case 1: {
                DYApplication.finishActivitiesOf(ForumModule.class);
                break;
            }
            case 3: {
                NavigationHelper.logout();
                // The database name comes from the current user id, so uid 42 gives "dy_42"; user
                // info must still be non-null here, and the auth token is cleared only after the
                // delete.
                long uid3 = DYApplication.userInfo.getUid();
                DYApplication.appContext.deleteDatabase("dy_" + uid3);
                DYApplication.authToken = null;
                break;
            }
            case 5: {
                // For kind 5 the response must be a String; it is passed to the IM sync step with
                // the fixed id 1.
                String data5 = (String) response;
                ImSyncManager.syncMessages(1L, data5);
                break;
            }
            default: {
                JSONObject data0 = (JSONObject) response;
                // An empty JSON object does nothing: no counter changes, no broadcast is sent and
                // no read receipt is posted.
                if (data0.length() > 0) {
                    try {
                        if (data0.has("like")) {
                            // Each present key's long value is narrowed to int before being added,
                            // so an out-of-range value wraps; absent keys leave their counter
                            // alone, e.g. {"like":2,"at":1} adds 2 to the first counter and 1 to
                            // the third.
                            int value = (int) data0.getLong("like");
                            ActionStatsHandler.action1Count.getAndAdd(value);
                        }
                        if (data0.has("comment")) {
                            int value = (int) data0.getLong("comment");
                            ActionStatsHandler.action2Count.getAndAdd(value);
                        }
                        if (data0.has("at")) {
                            int value = (int) data0.getLong("at");
                            ActionStatsHandler.action3Count.getAndAdd(value);
                        }
                        if (data0.has("forward")) {
                            int value = (int) data0.getLong("forward");
                            ActionStatsHandler.action4Count.getAndAdd(value);
                        }
                    } catch (JSONException e) {
                        // A non-numeric value for any key surfaces as an unchecked exception, and
                        // counters already added before it stay added.
                        throw new RuntimeException(e);
                    }
                    // Sent only after every counter update, so a receiver of event 8 that reads
                    // the counters sees the added values.
                    LocalBroadcastManager lb = LocalBroadcastManager.getInstance(DYApplication.appContext);
                    Intent intent = new Intent("club.bradelix.dianjian.broadcast_local_im");
                    intent.putExtra("event", 8);
                    lb.sendBroadcast(intent);
                    // Mark the social notices as read on the server.
                    DispatchCallback exceptionCallback = new DispatchCallback(12);
                    HttpRequest onFinally = new HttpRequest("https://api.example/msg/read/social/notice");
                    onFinally.method = "POST";
                    onFinally.silent = true;
                    // A failure of this receipt request reaches kind 12's onFailure, which
                    // rethrows it unchecked; the request is silent and has no finally step.
                    onFinally.exceptionCallback = exceptionCallback;
                    onFinally.onFinally = null;
                    onFinally.execute();
                }
                break;
            }
        }
    }

    @Override
    public void onError(String code, JSONObject data) {
        switch (kind) {
            case 2: {
                BaseActivity activity2 = DYApplication.getCurrentActivity();
                // Only these two codes produce a toast; any other code is ignored.
                if ("TEL_OCCUPIED".equals(code)) {
                    activity2.showToast("手机号已被注册");
                } else if ("RESET_TEL_EXPIRE".equals(code)) {
                    activity2.showToast("验证码已过期");
                }
                break;
            }
            case 13: {
                BaseActivity activity13 = DYApplication.getCurrentActivity();
                if (activity13 != null) {
                    if ("IN_BLACKLIST".equals(code)) {
                        // The ${peer} placeholder is filled with a fixed word for the other party,
                        // not with a name.
                        activity13.showToast("您已经被 ${peer} 拉黑".replace("${peer}", "对方"));
                    } else if ("USER_NOT_EXIST".equals(code)) {
                        activity13.showToast("用户不可见或已注销");
                    }
                }
                break;
            }
            case 15: {
                BaseActivity activity15 = DYApplication.getCurrentActivity();
                if (activity15 != null && "USER_NOT_EXIST".equals(code)) {
                    activity15.showToast("用户不可见或已注销");
                }
                break;
            }
            case 17: {
                BaseActivity activity17 = DYApplication.getCurrentActivity();
                if ("ALREADY_DONE".equals(code)) {
                    activity17.showToast("对方已经是你的好友了");
                } else if ("FRIENDS_COUNT_LIMIT".equals(code)) {
                    activity17.showToast("您的好友数量已经达到上限，无法继续加好友了");
                } else if ("PEER_FRIENDS_COUNT_LIMIT".equals(code)) {
                    activity17.showToast("对方好友数量已经达到上限，无法继续接受新好友了");
                }
                break;
            }
            case 18: {
                BaseActivity activity18 = DYApplication.getCurrentActivity();
                if (activity18 != null && "STATUS_NOT_OK".equals(code)) {
                    activity18.showMessage("操作失败");
                }
                break;
            }
            case 19: {
                if ("FILE_UPLOAD_FAILED".equals(code)) {
                    BaseActivity activity19 = DYApplication.getCurrentActivity();
                    if (activity19 != null) {
                        activity19.showToast("文件上传失败");
                    }
                }
                break;
            }
            case 20: {
                BaseActivity activity20 = DYApplication.getCurrentActivity();
                if (activity20 != null) {
                    if ("TOPIC_CHAT_OPEN_LIMIT".equals(code)) {
                        activity20.showMessage("最多同时开启3个话题聊天");
                    } else if ("STATUS_NOT_OK".equals(code)) {
                        activity20.showMessage("操作失败");
                    } else if ("NOT_CLOSE_TOPIC_CHAT_CON".equals(code)) {
                        activity20.showMessage("请先关闭该话题聊天下所有已开启的会话");
                    }
                }
                break;
            }
            default: {
                // Used by every kind without its own case; COMMENT_NOT_EXIST is checked before
                // POST_NOT_EXIST.
                String msg = "COMMENT_NOT_EXIST".equals(code) ? "评论不可见或已删除" : "POST_NOT_EXIST".equals(code) ? "动态不可见或已删除" : "";
                DYApplication.getCurrentActivity().showToast(msg);
                break;
            }
        }
    }

    @Override
    public void onFailure(Exception exception) {
        switch (kind) {
            case 4: {
                // For kind 4, a 401 ApiException carries a JSON body whose "code" field picks the
                // path. APP_VERSION_INCOMPATIBLE disconnects IM sync and returns quietly. Any
                // other code flags a pending reset and then falls through to the rethrow below.
                if (exception instanceof ApiException) {
                    ApiException ex = (ApiException) exception;
                    if (ex.getCode() == 401) {
                        JSONObject data;
                        try {
                            // If the body is not valid JSON, the original failure is rethrown
                            // unchecked.
                            data = new JSONObject(ex.getData());
                        } catch (JSONException e) {
                            throw new RuntimeException(exception);
                        }
                        if ("APP_VERSION_INCOMPATIBLE".equals(data.optString("code"))) {
                            ImSyncManager.disconnect();
                            break;
                        } else {
                            ImSyncManager.pendingReset = true;
                        }
                    }
                }
                // Apart from the incompatible-version case, only a CancelException is swallowed:
                // an ApiException with code 500 or a 401 that set pendingReset is rethrown, while
                // a cancel ends quietly.
                if (!(exception instanceof CancelException)) {
                    throw new RuntimeException(exception);
                }
                break;
            }
            case 6: {
                // Kinds 6, 8, 9, 10, 11 and 12 all rethrow the failure wrapped in a
                // RuntimeException.
                throw new RuntimeException(exception);
            }
            case 8: {
                throw new RuntimeException(exception);
            }
            case 9: {
                throw new RuntimeException(exception);
            }
            case 10: {
                throw new RuntimeException(exception);
            }
            case 11: {
                throw new RuntimeException(exception);
            }
            case 12: {
                throw new RuntimeException(exception);
            }
            case 14: {
                // Kinds 14 and 16, and any kind without a case, only print the stack trace and
                // carry on.
                exception.printStackTrace();
                break;
            }
            case 16: {
                exception.printStackTrace();
                break;
            }
            default: {
                exception.printStackTrace();
                break;
            }
        }
    }
}
