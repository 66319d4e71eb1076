/*
 * Handles two stages of publishing a topic chat, picked by kind. Kind 0 forwards upload progress
 * to the screen's progress view. Any other kind takes the topic JSON, replaces its location with
 * one built from the chosen point of interest, uploads an optional cover image and voice file
 * after fetching upload tokens, publishes, deletes the draft and shows a result dialog. A failed
 * token fetch or upload shows a retry toast and stops, and the finally block releases the submit
 * lock and reruns layout on every path.
 */
package app.callbacks;

import android.util.Pair;

import app.api.ApiClient;
import app.api.LocationJson;
import app.model.Callback;
import app.model.PoiInfo;
import club.bradelix.dianjian.activity.PostTopicChatActivity;
import club.bradelix.dianjian.activity.PostTopicChatActivity.ViewClickListener;
import club.bradelix.dianjian.base.DYApplication;
import crash.report.UrlUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class TopicChatPublishConsumer implements Callback {
    public final int kind;
    public final ViewClickListener activity;

    public TopicChatPublishConsumer(ViewClickListener activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void accept(Object obj) {
        String coverKey;
        switch (this.kind) {
            case 0:
                ViewClickListener clickListener = this.activity;
                Float progress = (Float) obj;
                clickListener.activity.progressView.setProgress(progress);
                return;
            default:
                ViewClickListener clickListener2 = this.activity;
                JSONObject topic = (JSONObject) obj;
                clickListener2.getClass();
                try {
                    try {
                        // Both keys are removed first, so a topic with no chosen point carries
                        // neither; location is written back only when a point is set.
                        topic.remove("location");
                        topic.remove("poi");
                        PoiInfo poi = clickListener2.activity.poi;
                        if (poi != null) {
                            String loc = LocationJson.buildLocationJson(clickListener2.activity.location, poi);
                            try {
                                topic.put("location", loc);
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                        }
                        Pair token = null;
                        if (clickListener2.activity.imageFile != null) {
                            Pair[] params = ApiClient.fetchUploadTokens(14, 1, null);
                            // A null token array means the request failed, so publishing stops
                            // with a retry toast.
                            if (params == null) {
                                clickListener2.activity.showToast("提交失败，请重试");
                                return;
                            }
                            // The image is compressed to bytes before upload, and the first token
                            // pair is used.
                            byte[] bytes = PostTopicChatActivity.compressImage(clickListener2.activity, clickListener2.activity.imageFile.getAbsolutePath());
                            token = params[0];
                            String accessKey = (String) token.first;
                            String secretKey = (String) token.second;
                            // The object key is the text of token.first before its first
                            // underscore, so k1_x gives k1; with no underscore the whole string is
                            // used.
                            coverKey = accessKey.split("_")[0];
                            try {
                                boolean ret = ApiClient.uploadFile(DYApplication.authToken.uid, accessKey, secretKey, coverKey, bytes, null);
                                if (!ret) {
                                    clickListener2.activity.showToast("提交失败，请重试");
                                    return;
                                }
                            } catch (Exception e2) {
                                // Upload exceptions are wrapped unchecked and escape once the
                                // finally block has run.
                                throw new RuntimeException(e2);
                            }
                            try {
                                // The cover key is written into the topic only after a successful
                                // upload.
                                topic.put("cover", coverKey);
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                        }
                        if (clickListener2.activity.audioFile != null) {
                            Pair[] params2 = ApiClient.fetchUploadTokens(15, 1, null);
                            if (params2 == null) {
                                clickListener2.activity.showToast("提交失败，请重试");
                                return;
                            }
                            token = params2[0];
                            String secretKey2 = (String) token.first;
                            String secretKey3 = (String) token.second;
                            // Same key rule as the cover, but the voice file is uploaded by path
                            // rather than as bytes.
                            coverKey = secretKey2.split("_")[0];
                            try {
                                boolean ret2 = ApiClient.uploadFile(DYApplication.authToken.uid, secretKey2, secretKey3, coverKey, clickListener2.activity.audioFile.getAbsolutePath(), null);
                                if (!ret2) {
                                    clickListener2.activity.showToast("提交失败，请重试");
                                    return;
                                }
                            } catch (Exception e4) {
                                throw new RuntimeException(e4);
                            }
                            try {
                                topic.put("voice", coverKey);
                            } catch (JSONException e3) {
                                throw new RuntimeException(e3);
                            }
                        }
                        boolean twoInstances = ApiClient.publishTopicChat(topic.toString());
                        // A false result still counts as published, but the tip adds that only
                        // three topic chats can be open at once.
                        String tip = !twoInstances ? "发布成功！\n只能同时开启3个话题聊天哟，\n去列表页关闭一个吧！" : "发布成功！";
                        // The draft is deleted and the draft update sent only after publishing
                        // returns, so any earlier failure keeps the draft.
                        UrlUtils.deleteDraft(clickListener2.activity.draftId);
                        clickListener2.activity.sendDraftUpdate(true);
                        // The dialog carries ViewUpdateTask kind 0 together with the publish
                        // result.
                        clickListener2.activity.showLoadingDialog(tip, new ViewUpdateTask(0, clickListener2, twoInstances), false);
                    } catch (RuntimeException e6) {
                        throw new RuntimeException(e6);
                    }
                } finally {
                    // Runs on every exit, the early returns included, so the user can submit
                    // again.
                    clickListener2.activity.submitLocked = false;
                    clickListener2.activity.runOnLayout();
                }
        }
    }
}
