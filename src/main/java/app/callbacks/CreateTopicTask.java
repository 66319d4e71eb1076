/*
 * Drives topic creation for CreateTopicActivity. Mode 0 compresses and uploads an optional cover
 * image, then posts the topic fields to the server, with CreateTopicCallback handling both the
 * reply and errors. The other modes are the follow-ups that the callback schedules, closing the
 * activity with or without returning the topic name. Mode 0 makes blocking upload calls and clears
 * the activity's submitting flag in a finally block, so the flag is reset on an early return or an
 * exception as well.
 */
package app.callbacks;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;

import club.bradelix.dianjian.activity.CreateTopicActivity;
import club.bradelix.dianjian.base.DYApplication;

import app.api.ApiClient;
import app.image.ImageCompressor;
import app.net.AppUtils;
import app.net.HttpRequest;
import app.util.IdGenerator;

import java.io.File;
import java.io.IOException;

//创建话题
//提交话题及处理提交结果时执行
public final class CreateTopicTask implements Runnable {
    /**
     * 0 submits; 1 and 2 return the name with RESULT_OK and finish; any other value finishes
     * without setting a result.
     */
    public final int mode;
    public final CreateTopicActivity.ActionClickListener submitter;;

    /**
     * 用于提交数据到服务器，以及提交完成后返回
     */
    @Override
    public final void run() {
        switch (this.mode)
        {
            case 0: {
                final CreateTopicActivity.ActionClickListener submitter=this.submitter;

                try {
                    String uploadType;
                    if (submitter.activity.path != null) {
                        //选中了封面，先压缩并上传
                        File tempFile = new File(DYApplication.tmpDir, String.valueOf(IdGenerator.nextId()));
                        byte[] imageData;
                        try {
                            // The temporary file gets a unique name from IdGenerator, so each
                            // compression writes to its own path in the app's temp directory.
                            tempFile.createNewFile();
                            ImageCompressor.Builder builder = new ImageCompressor.Builder(submitter.activity);
                            // Caps the compressed image at 1536 by 1536; the compressed bytes come
                            // back as the return value, and those bytes are what gets uploaded.
                            builder.maxWidth = 1536;
                            builder.maxHeight = 1536;
                            imageData = builder.compress(Uri.fromFile(new File(submitter.activity.path)),
                                    tempFile.getAbsolutePath());
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        } finally {
                            // The temp file is deleted even when compression fails, since only the
                            // returned bytes are needed afterwards.
                            if (tempFile.exists()) {
                                tempFile.delete();
                            }
                        }
                        Pair<String, String>[] token = ApiClient.fetchUploadTokens(2, 1, null);
                        // A null token array aborts the submission with a retry message; the
                        // finally block below still resets the submitting state.
                        if (token == null) {
                            submitter.activity.showMessage("提交失败，请重试");
                            return;
                        }
                        Pair<String, String> token0 = token[0];
                        String filename = token0.first;
                        // The upload type is the part of the file name before the first
                        // underscore, for example "img_12345" gives "img"; a name with no
                        // underscore is used whole.
                        String type = filename.split("_")[0];
                        boolean uploaded = ApiClient.uploadFile(DYApplication.authToken.uid, filename,
                                token0.second, type, imageData, null);
                        if (!uploaded) {
                            submitter.activity.showMessage("提交失败，请重试");
                            return;
                        }
                        uploadType = type;
                    } else {
                        uploadType = null;
                    }
                    // A blank description is sent as null rather than as whitespace.
                    if (AppUtils.isBlank(submitter.activity.description)) {
                        submitter.activity.description = null;
                    }
                    //跟服务器请求添加话题
                    HttpRequest request = new HttpRequest("https://backend.example/topic/add");
                    request.method = "POST";
                    // Action 1 sets applyUpdate to "1" and every other action sets it to "0"; the
                    // raw action value is also sent as type.
                    request.addParam("applyUpdate", submitter.activity.action == 1 ? "1" : "0");
                    request.addParam("name", submitter.activity.name);
                    request.addParam("type", String.valueOf(submitter.activity.action));
                    request.addParam("info", submitter.activity.description);
                    // ut is null when no cover was chosen.
                    request.addParam("ut", uploadType);
                    // Two separate CreateTopicCallback instances serve as the success handler and
                    // the error handler, and both point at the same submitter.
                    request.jsonCallback = new CreateTopicCallback(submitter);
                    request.errorCallback = new CreateTopicCallback(submitter);
                    request.execute();
                } catch (Exception e) {//异常处理
                    // Any failure, including one from the upload calls, surfaces as an unchecked
                    // exception after the finally block has run.
                    throw new RuntimeException(e);
                } finally {
                    // This runs on every exit path, so submitting is cleared whether the request
                    // was sent, skipped or failed.
                    submitter.activity.runOnLayout();
                    submitter.activity.submitting = false;//设置正在提交状态为false
                }

                break;
            }
            case 1: {
                Intent intent = new Intent();
                intent.putExtra("name", submitter.activity.name);
                submitter.activity.setResult(Activity.RESULT_OK, intent);
                submitter.activity.finish();
                break;
            }
            case 2: {
                Intent intent = new Intent();
                intent.putExtra("name", submitter.activity.name);
                submitter.activity.setResult(Activity.RESULT_OK, intent);
                submitter.activity.finish();
                break;
            }
            // This is reached after a reply with an unrecognized status: the activity closes
            // without a result being set.
            default: {
                Intent intent = new Intent();
                intent.putExtra("name", submitter.activity.name);
                submitter.activity.finish();
                break;
            }
        }
    }

    public CreateTopicTask(CreateTopicActivity.ActionClickListener actionClickListener, int mode) {
        this.mode = mode;
        this.submitter = actionClickListener;
    }
}
