/*
 * Handles the server reply to a create-topic request. A reply with a status code shows a dialog
 * whose follow-up CreateTopicTask mode depends on that code. A reply without a status shows an
 * application-submitted dialog instead. In every success case the picked local cover file is
 * deleted afterwards, and errors are reported only for a failed file upload.
 */
package app.callbacks;

import club.bradelix.dianjian.activity.CreateTopicActivity;

import app.net.ErrorCallback;
import app.net.SuccessCallback;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

//创建话题 回调类
public final class CreateTopicCallback implements SuccessCallback, ErrorCallback {
    public final CreateTopicActivity.ActionClickListener submitter;

    @Override
    public final void onSuccess(Object p1) {
        JSONObject response = (JSONObject) p1;
        // Status 0 leads to mode 1 and status 1 to mode 2; any other value, for example 2, leads
        // to mode 3, which finishes without setting a result.
        if (response.has("status")) {//返回了话题状态
            int status = 0;
            try {
                status = response.getInt("status");
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            if (status == 0) {
                //话题已存在
                submitter.activity.showLoadingDialog("该话题已存在", new CreateTopicTask(submitter,1), false);
            } else if (status == 1) {
                //话题创建成功
                submitter.activity.showLoadingDialog("创建成功", new CreateTopicTask(submitter,2), false);
            } else {
                //话题已被封禁
                submitter.activity.showLoadingDialog("该话题已被封禁", new CreateTopicTask(submitter,3), false);
            }
        } else {
            //没有status  返回已提交申请
            submitter.activity.showLoadingDialog("已提交申请", new OwnerRunnable(7, submitter.activity), false);
        }

        // This runs after whichever dialog was chosen, so the cover image is removed once the
        // server has answered, whatever the status.
        if (submitter.activity.path != null) {
            File file = new File(submitter.activity.path);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * 此函数用于处理文件上传失败的情况
     * @param msg api的错误码
     * @param data 未用到
     */
    @Override
    public final void onError(String msg, JSONObject data) {
        // Any other error code is ignored here without feedback.
        if ("FILE_UPLOAD_FAILED".equals(msg)) {
            submitter.activity.showToast("文件上传失败");
        }
    }

    public CreateTopicCallback(CreateTopicActivity.ActionClickListener actionClickListener) {
        this.submitter = actionClickListener;
    }
}
