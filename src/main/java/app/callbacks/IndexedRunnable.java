package app.callbacks;

import android.app.Activity;
import android.net.Uri;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import club.bradelix.dianjian.activity.BaseActivity;
import club.bradelix.dianjian.activity.ChatActivity;
import club.bradelix.dianjian.activity.ChatImageCarouselActivity;
import club.bradelix.dianjian.activity.EditUserInfoActivity;
import club.bradelix.dianjian.activity.FeedbackActivity;
import club.bradelix.dianjian.activity.RequestWithSimpleTextActivity;
import club.bradelix.dianjian.activity.SelectTopicActivity;
import club.bradelix.dianjian.base.DYApplication;
import club.bradelix.dianjian.customview.ImageViewWithCallbacks;
import club.bradelix.dianjian.customview.SuggestionEditText;
import club.bradelix.dianjian.service.AndroidWebViewLibrary;

import app.api.ApiClient;
import app.api.DataValueCallback;
import app.api.ResponseHandler;
import app.im.packet.MediaSender;
import app.image.ImageCompressor;
import app.model.Holder;
import app.model.InstallationPackage;
import app.model.Message3;
import app.model.Post;
import app.model.Topic;
import app.net.HttpRequest;
import app.post.ChatAdapter;
import app.post.CommentAdapter;
import app.post.ScrollTask;
import app.tasks.ActionRunnable;
import app.ui.CommentPanel;
import app.util.IdGenerator;

import crash.report.UrlUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One Runnable for many small jobs that carry three values; kind picks the job, and first, second
 * and third must be of the types that job casts to.
 * <ul>
 * <li>2: an update package finished downloading; it is marked downloaded and installed.</li>
 * <li>3: download progress (total, done bytes) goes to the update dialog.</li>
 * <li>4: a recorded voice clip (file, seconds) is sent as a chat message.</li>
 * <li>5: the carousel's big image arrived (old file name, message); the pages are redrawn.</li>
 * <li>6: a recorded voice intro (file, seconds) is uploaded and set on the profile.</li>
 * <li>7: the birthday edit (date, "yyyy-MM-dd") was saved by the server.</li>
 * <li>8: feedback (text, contact) from the submit listener is sent with the picked images.</li>
 * <li>9, 16: once the cover has drawn, a blurred copy of it fills the view behind it.</li>
 * <li>10: the nickname or slogan edit (text, field) was saved by the server.</li>
 * <li>11: the user search returned a page of (count) results.</li>
 * <li>12: a topic search (loaded, keyword) ended; the create bar offers the keyword when no topic
 * has exactly that name.</li>
 * <li>13: a chat image's big file arrived (message, holder); its row is redrawn.</li>
 * <li>15: the replied comment (holder) is scrolled above the reply input.</li>
 * <li>17: the sub-comment layer slid in for a comment (comment, highlighted id).</li>
 * <li>19: a page request answered (data, script); the page script gets the data.</li>
 * </ul>
 */
public final class IndexedRunnable implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public IndexedRunnable(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 2: {
                BaseActivity activity = (BaseActivity) first;
                InstallationPackage update = (InstallationPackage) second;
                update.status = 1;
                // installUpdate checks the file's hash and version before it starts the installer.
                activity.installUpdate(update);
                break;
            }
            case 3: {
                BaseActivity activity = (BaseActivity) first;
                Long total = (Long) second;
                Long done = (Long) third;
                activity.downloadController.setProgress(done * 1.0F / total);
                break;
            }
            case 4: {
                ChatActivity activity = (ChatActivity) first;
                File clip = (File) second;
                Float seconds = (Float) third;
                Message3 message = new Message3();
                message.fid = activity.session.uid;
                message.mid = null;
                message.direction = 2;
                message.time = new Date();
                message.content = clip.getName();
                message.type = (byte) -125;
                // Status -1 until the clip is uploaded and the message queued, like image messages.
                message.status = -1;
                message.clientSeq = IdGenerator.nextId();
                message.sort = activity.messageAdapter.getNextSort();
                message.conType = activity.session.type;
                JSONObject file = new JSONObject();
                try {
                    file.put("name", clip.getName());
                    // The recorder reports milliseconds; the chat shows seconds.
                    file.put("duration", seconds.doubleValue() / 1000);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                message.setExtra(Message3.buildFileJson(0, file));
                message.id = UrlUtils.saveMessage(message);
                UrlUtils.updateConversation(null, message.fid, message.id, 0);
                activity.runOnUiThread(new ActionRunnable(activity, message, 6));
                MediaSender.upload(null, null, message);
                break;
            }
            case 5: {
                ChatImageCarouselActivity activity = (ChatImageCarouselActivity) first;
                if (activity.retryCard.getVisibility() == View.VISIBLE) {
                    activity.retryCard.setVisibility(View.INVISIBLE);
                }
                activity.viewPager.getAdapter().notifyDataSetChanged();
                break;
            }
            case 6: {
                EditUserInfoActivity activity = (EditUserInfoActivity) first;
                File clip = (File) second;
                Float seconds = (Float) third;
                activity.showLoading();
                try {
                    // Upload action 4 is the profile voice intro.
                    Pair[] tokens = ApiClient.fetchUploadTokens(4, 1, null);
                    if (tokens == null) {
                        activity.showMessage("提交失败，请重试");
                        return;
                    }
                    String key = (String) tokens[0].first;
                    String ut = key.split("_")[0];
                    if (!ApiClient.uploadFile(DYApplication.authToken.uid, key, (String) tokens[0].second, ut, clip.getAbsolutePath(), null)
                            || !ApiClient.updateUserField("voice", ut)) {
                        activity.showMessage("提交失败，请重试");
                        return;
                    }
                    JSONObject voice = new JSONObject();
                    voice.put("name", key);
                    // The recorder reports milliseconds; the profile keeps seconds.
                    voice.put("duration", seconds.doubleValue() / 1000);
                    activity.userInfo.setVoice(voice);
                    // Stored as a JSON string inside user_info, as the voice edit result is.
                    EditUserInfoActivity.saveUserInfoField(voice.toString(), "voice");
                    EditUserInfoActivity.broadcastFieldUpdate("voice");
                    activity.runOnUiThread(new ActionRunnable(activity, seconds, 10));
                    activity.showNotice("修改成功", 3);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                } finally {
                    activity.runOnLayout();
                }
                break;
            }
            case 7: {
                EditUserInfoActivity.ClickHandler handler = (EditUserInfoActivity.ClickHandler) first;
                Date birthday = (Date) second;
                String value = (String) third;
                handler.outer.userInfo.setBirthday(birthday);
                EditUserInfoActivity.saveUserInfoField(value, "birthday");
                EditUserInfoActivity.broadcastFieldUpdate("age");
                handler.outer.runOnUiThread(new ActionRunnable(handler, birthday, 12));
                handler.outer.showNotice("修改成功", 3);
                break;
            }
            case 8: {
                FeedbackActivity activity = ((FeedbackActivity.SubmitClickListener) first).activity;
                String content = (String) second;
                String contact = (String) third;
                try {
                    // The null entry is the add tile, not a picked image.
                    List<Uri> images = new ArrayList<>();
                    for (Uri uri : activity.selectedImages) {
                        if (uri != null) {
                            images.add(uri);
                        }
                    }
                    String ut = null;
                    if (images.size() > 0) {
                        // Upload action 12 is feedback images; one token per image.
                        Pair<String, String>[] tokens = ApiClient.fetchUploadTokens(12, images.size(), null);
                        if (tokens == null) {
                            activity.showToast("提交失败，请重试");
                            return;
                        }
                        for (int i = 0; i < tokens.length; i++) {
                            if (ut == null) {
                                ut = tokens[i].first.split("_")[0];
                            }
                            File tmpFile = new File(DYApplication.tmpDir, String.valueOf(IdGenerator.nextId()));
                            byte[] buffer;
                            try {
                                tmpFile.createNewFile();
                                ImageCompressor.Builder builder = new ImageCompressor.Builder(activity);
                                builder.maxWidth = 1536;
                                builder.maxHeight = 1536;
                                buffer = builder.compress(images.get(i), tmpFile.getAbsolutePath());
                            } catch (IOException e) {
                                throw new RuntimeException(e);
                            } finally {
                                tmpFile.delete();
                            }
                            if (!ApiClient.uploadFile(DYApplication.authToken.uid, tokens[i].first, tokens[i].second, ut, buffer, null)) {
                                activity.showToast("提交失败，请重试");
                                return;
                            }
                        }
                    }
                    Holder<Boolean> result = new Holder<>();
                    result.value = false;
                    HttpRequest request = new HttpRequest("https://api.service.example/feedback");
                    request.method = "POST";
                    request.addParam("content", content);
                    request.addParam("contact", contact);
                    request.addParam("ut", ut);
                    request.jsonCallback = new ResponseHandler(result, 13);
                    request.execute();
                    if (!result.value) {
                        activity.showToast("提交失败，请重试");
                        return;
                    }
                    activity.finish();
                    activity.showNotice("反馈成功", 3);
                } finally {
                    activity.submitting = false;
                    activity.runOnLayout();
                }
                break;
            }
            case 9:
            case 16:
                UiUpdateTask.blurBehindText((ImageViewWithCallbacks) second, (ImageView) third, true);
                break;
            case 10: {
                RequestWithSimpleTextActivity.ActionClickListener listener = (RequestWithSimpleTextActivity.ActionClickListener) first;
                String text = (String) second;
                String field = (String) third;
                // The profile screen reads the new value back from userInfo when it gets RESULT_OK.
                if ("nickname".equals(field)) {
                    DYApplication.userInfo.setNickname(text);
                } else {
                    DYApplication.userInfo.setSlogan(text);
                }
                EditUserInfoActivity.saveUserInfoField(text, field);
                listener.activity.setResult(Activity.RESULT_OK);
                listener.activity.finish();
                break;
            }
            case 11: {
                SuggestionEditText input = (SuggestionEditText) first;
                Integer count = (Integer) second;
                TextView sizeView = (TextView) third;
                // Only a search shows the count; the unfiltered list has none.
                if (input.getText().length() > 0) {
                    sizeView.setText("找到" + count + "个相关用户");
                    if (sizeView.getVisibility() != View.VISIBLE) {
                        sizeView.setVisibility(View.VISIBLE);
                    }
                }
                break;
            }
            case 12: {
                SelectTopicActivity activity = (SelectTopicActivity) first;
                Boolean loaded = (Boolean) second;
                String keyword = (String) third;
                boolean exists = false;
                if (loaded) {
                    for (Object item : activity.topicAdapter.dataList) {
                        if (item != null && keyword.equals(((Topic) item).name)) {
                            exists = true;
                            break;
                        }
                    }
                }
                // The create bar's text is "#" and the name; its button drops the "#".
                activity.keywordText.setText("#" + keyword);
                activity.setCreateBarVisible(!exists);
                break;
            }
            case 13: {
                ChatAdapter adapter = (ChatAdapter) first;
                Message3 message = (Message3) second;
                int position = adapter.messages.indexOf(message);
                // Rebinding shows the downloaded file; a row scrolled away binds it when it comes
                // back.
                if (position != -1) {
                    adapter.notifyItemChanged(position);
                }
                break;
            }
            case 15: {
                CommentAdapter adapter = (CommentAdapter) first;
                CommentAdapter.CommentHolder holder = (CommentAdapter.CommentHolder) second;
                View scrollView = (View) third;
                new ScrollTask(adapter, holder.itemView, adapter.inputLayer.getBottomView(), scrollView, 0).run();
                break;
            }
            case 17: {
                CommentPanel panel = (CommentPanel) first;
                Post comment = (Post) second;
                Integer commentId = (Integer) third;
                // The sub-comment list is made on first use and then reused for every comment.
                if (panel.subList == null) {
                    panel.subList = new CommentAdapter(commentId != null, panel.activity, panel.subRefresh, panel.subRecycler,
                            panel.inputLayer, 10, panel.postId, panel.sourceTag);
                    panel.subRecycler.setAdapter(panel.subList);
                }
                CommentAdapter subList = panel.subList;
                subList.replyTo = comment;
                subList.highlightedCommentId = commentId;
                subList.highlighted = false;
                subList.bindKeyboard();
                panel.titleView.setText("回复(" + comment.replyCount + ")");
                panel.inputLayer.setHint("回复 " + comment.author.getNickname());
                panel.updateSortLabel(panel.lastSort == 2);
                subList.loadFirstPage(null);
                break;
            }
            default: {
                AndroidWebViewLibrary library = (AndroidWebViewLibrary) first;
                JSONObject data = (JSONObject) second;
                String script = (String) third;
                int dataId = library.putCallbackData(data.toString());
                library.webView.evaluateJavascript(AndroidWebViewLibrary.buildJavascriptCall(script, dataId),
                        new DataValueCallback(library, dataId, 4));
                break;
            }
        }
    }
}
