/*
 * Serves six callback interfaces from one object whose target and payload are cast to whatever the
 * invoked method and kind expect. onSuccess, onFailure and isDraggable switch on kind, while
 * onItemClick, accept and onError ignore it and cast the same way every time. The success handlers
 * cover a chat status check, a phone login step, a friend list stored in SQLite, an avatar cached
 * on disk, and forwarding a JSON field. The other methods start a chat-clearing request, turn
 * failures and error codes into messages, limit image dragging in three activities, and hand a
 * recorded voice file to a WebView.
 */
package app.callbacks;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.util.Pair;

import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiClient;
import app.api.ConfigStore;
import app.api.GlobalConfig;
import app.api.NavigationHelper;
import app.api.ResponseCallback;
import app.model.Callback;
import app.model.Holder;
import app.model.PairConsumer;
import app.model.Post;
import app.model.TopicChat;
import app.model.User;
import app.net.AppUtils;
import app.net.ErrorCallback;
import app.net.FailureCallback;
import app.net.HttpRequest;
import app.net.SharedStoreHolder;
import app.cache.DiskCache;
import com.bumptech.glide.disklrucache.DiskLruCache;
import app.net.SuccessCallback;
import app.tasks.ActionRunnable;
import app.ui.ActionSheetDialog;
import app.ui.CommentPanel;
import app.ui.DragCheck;
import app.ui.RecyclerItemTouchCallback;

import club.bradelix.dianjian.activity.BaseActivity;
import club.bradelix.dianjian.activity.ChatActivity;
import club.bradelix.dianjian.activity.CheckTelActivity;
import club.bradelix.dianjian.activity.EditUserInfoActivity;
import club.bradelix.dianjian.activity.FeedbackActivity;
import club.bradelix.dianjian.activity.PwdLoginActivity;
import club.bradelix.dianjian.activity.ReportActivity;
import club.bradelix.dianjian.activity.TopicChatListActivity;
import club.bradelix.dianjian.activity.WebViewActivity;
import club.bradelix.dianjian.base.DYApplication;

import app.errors.ApiException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import crash.report.HttpPoster;

public final class SwitchCallback implements SuccessCallback, DragCheck, ActionSheetDialog.OnSheetItemClickListener, PairConsumer, FailureCallback, ErrorCallback {
    public final Object target;
    public final Object payload;
    public final int kind;

    /**
     * Always expects a TopicChatActionListener target and a TopicChat payload. While the clearing flag is
     * set, further clicks send nothing. This method never resets the flag.
     */
    @Override
    public void onItemClick(int which) {
        club.bradelix.dianjian.activity.TopicChatActionListener self = (club.bradelix.dianjian.activity.TopicChatActionListener) target;
        TopicChat currentChat = (TopicChat) payload;
        // 避免重复清除
        if (!self.clickListener.holder.adapter.clearing) {
            self.clickListener.holder.adapter.clearing = true;
            self.clickListener.holder.adapter.activity.showLoading();
            // The chat id is sent in the POST parameter cid as the decimal string of the long.
            long cid = currentChat.id;
            app.callbacks.ActionRunnable onCleared = new app.callbacks.ActionRunnable(self, 0);
            app.callbacks.ActionRunnable onFinished = new app.callbacks.ActionRunnable(self, 1);
            HttpRequest request = new HttpRequest("https://api.service.example/topic/chat/con/clear");
            request.method = "POST";
            request.addParam("cid", String.valueOf(cid));
            // The JSON reply goes through ResponseCallback selector 13 to onCleared and errors go
            // to DispatchCallback 18. No exception callback is set, and onFinished is attached as
            // onFinally.
            request.jsonCallback = new ResponseCallback(13, onCleared);
            request.errorCallback = new DispatchCallback(18);
            request.exceptionCallback = null;
            request.onFinally = onFinished;
            request.start();
        }
    }

    @Override
    public void onFailure(Exception e) {
        switch (kind) {
            // Kind 8 reports through one-element arrays supplied by the caller. The flag is always
            // cleared, and only an ApiException with code 401, 404 or 501 overwrites the message;
            // any other code or exception type leaves failureMessage[0] as it was.
            case 8:
                boolean[] noPVHolder = (boolean[]) target;
                String[] failureMessage = (String[]) payload;
                noPVHolder[0] = false;
                if (e instanceof ApiException) {
                    int code = ((ApiException) e).getCode();
                    if (code == 401) {
                        failureMessage[0] = "登录失效";
                    } else if(code == 404) {
                        failureMessage[0] = "页面走丢了~";
                    } else if(code == 501) {
                        failureMessage[0] = "活动已下线";
                    }
                }
                break;
            default:
                // Every other kind posts ItemMenuAction selector 18 with the failed post to the UI
                // thread.
                CommentPanel.ClickListener clickListener = (CommentPanel.ClickListener) target;
                Post failedPost = (Post) payload;
                clickListener.owner.activity.runOnUiThread(new ItemMenuAction(clickListener, failedPost, 18));
        }

    }

    @Override
    public boolean isDraggable(RecyclerView.ViewHolder viewHolder) {
        switch (kind) {
            case 3:
                EditUserInfoActivity ua = (EditUserInfoActivity) target;
                RecyclerItemTouchCallback itemTouchCallback = (RecyclerItemTouchCallback) payload;
                // Position 0 is never draggable here, whatever the list holds.
                int p = viewHolder.getAdapterPosition();
                if (p == 0) {
                    return false;
                }
                // 第一个不能拖动
                // 最后一个且最后一个是占位图的，不能拖动
                if (p >= ua.photoPaths.size() - 1 && ua.photoPaths.get(ua.photoPaths.size() - 1) == null) {
                    return false;
                } else {
                    // The drag is started explicitly through the touch helper before true is
                    // returned.
                    itemTouchCallback.touchHelper.startDrag(viewHolder);
                    return true;
                }
            case 4:
                FeedbackActivity fa = (FeedbackActivity) target;
                RecyclerItemTouchCallback feedbackItemTouchCallback = (RecyclerItemTouchCallback) payload;
                // 最后一个且最后一个是占位图的，不能拖动
                if (viewHolder.getAdapterPosition() >= fa.selectedImages.size() - 1 && fa.selectedImages.get(fa.selectedImages.size() - 1) == null) {
                    return false;
                } else {
                    feedbackItemTouchCallback.touchHelper.startDrag(viewHolder);
                    return true;
                }
            default:
                // Any other kind applies the same rule to ReportActivity.selectedImages.
                ReportActivity ra2 = (ReportActivity) target;
                RecyclerItemTouchCallback touchCallback = (RecyclerItemTouchCallback) payload;
                if (viewHolder.getAdapterPosition() >= ra2.selectedImages.size() - 1 && ra2.selectedImages.get(ra2.selectedImages.size() - 1) == null) {
                    return false;
                } else {
                    touchCallback.touchHelper.startDrag(viewHolder);
                    return true;
                }

        }
    }

    @Override
    public void accept(Object o1, Object o2) {
        WebViewActivity activity = (WebViewActivity) target;
        File recordFile = (File) payload;
        File inputFile = (File) o1;
        Float time = (Float) o2;
        // createNewFile makes sure the destination exists before the copy; an IOException is
        // rethrown as a RuntimeException.
        try {
            activity.recordFile.createNewFile();
        } catch (IOException e) {
            throw new RuntimeException();
        }
        // The payload file is copied into activity.recordFile, and that copy is what the page
        // receives as a single file Uri.
        AppUtils.copyFile(recordFile, activity.recordFile);
        activity.filePathCallback.onReceiveValue(new Uri[]{Uri.fromFile(activity.recordFile)});
        // Nulling the field after one onReceiveValue stops a later call from delivering to the
        // same callback again.
        activity.filePathCallback = null;
        // o2 supplies the duration passed with the recorded file.
        activity.webViewLibrary.onVoiceRecorded(activity.recordFile, time);
        // ViewUpdateTask selector 2 with false runs on the UI thread after the file has been
        // handed over.
        activity.runOnUiThread(new ViewUpdateTask(2, activity, false));
    }

    @Override
    public void onError(String errorCode, JSONObject resultObj) {
        // target is the peer's display name and payload is the activity that shows the toast.
        String peerName = (String) target;
        BaseActivity activity = (BaseActivity) payload;
        String errorMessage;
        if ("POST_NOT_EXIST".equals(errorCode)) {
            errorMessage = "动态不可见或已删除";
        } else if ("POST_FORBIDDEN".equals(errorCode)) {
            errorMessage = "动态被封禁";
        } else if ("IN_BLACKLIST".equals(errorCode)) {
            // String.replace swaps the literal ${peer} token for peerName, and throws if peerName
            // is null.
            errorMessage = "您已经被 ${peer} 拉黑".replace("${peer}", peerName);
        } else  if ("BLACKLIST_PEER".equals(errorCode)) {
            errorMessage = ("您已经拉黑 " + peerName);
        } else {
            // An unlisted code still shows a toast, with empty text.
            errorMessage = "";
        }
        activity.showToast(errorMessage);
    }

    @Override
    public void onSuccess(Object value) {
        switch (kind) {
            case 0:
                ChatActivity chatActivity = (ChatActivity) target;
                JSONObject chat = (JSONObject) payload;
                JSONObject resultChat = (JSONObject) value;
                // A null result means there is no chat: the kf_in_process config is cleared to an
                // empty string and ChatActivityRunnable selector 3 is posted.
                if (resultChat != null) {
                    long tid = resultChat.optLong("tid");
                    // With chat null these start values stand for the previous state, and case 3
                    // below then maps to -3 because MIN_VALUE is neither -1 nor -3.
                    int oldStatus = Integer.MIN_VALUE;
                    long oldTid = -1;
                    if (chat != null) {
                        oldStatus = chat.optInt("status");
                        oldTid = chat.optLong("tid");
                    }
                    // Example: server status 0 becomes 2 and 2 becomes -2. Status 3 keeps a
                    // previous -1 or -3 and otherwise becomes -3. Values outside -1..3 pass
                    // through unchanged.
                    int newStatus = resultChat.optInt("status");
                    // 服务端状态转换为本地状态
                    switch (newStatus) {
                        case -1: newStatus = 1; break;
                        case 0: newStatus = 2; break;
                        case 1: newStatus = 3; break;
                        case 2: newStatus = -2; break;
                        case 3: newStatus = (oldStatus != -1 && oldStatus != -3) ? -3 : oldStatus; break;
                    }
                    // An unchanged tid and mapped status reuse the old chat through ActionRunnable
                    // selector 5. Otherwise UserDataRunnable receives the new tid, the raw result
                    // and the mapped status.
                    if (oldTid == tid && oldStatus == newStatus) {
                        chatActivity.runOnUiThread(new ActionRunnable(chatActivity, chat, 5));
                    } else {
                        chatActivity.runOnUiThread(new UserDataRunnable(chatActivity, tid, resultChat, newStatus));
                    }
                } else {
                    ConfigStore.setConfigValue("kf_in_process", "");
                    chatActivity.runOnUiThread(new ChatActivityRunnable(chatActivity, 3));
                }
                break;
            case 1:
                ChatActivity.ChatClickListener cl = (ChatActivity.ChatClickListener) target;
                Runnable changeStatusRunnable = (Runnable) payload;
                TopicChat newChat = (TopicChat) value;
                // A non-null chat replaces owner.chatHelper before changeStatusRunnable is posted.
                // Null means the topic chat ended, so a toast is shown and the chat info is
                // reloaded.
                if(newChat != null) {
                    cl.owner.chatHelper = newChat;
                    cl.owner.runOnUiThread(changeStatusRunnable);
                } else {
                    cl.owner.showToast("话题聊天已结束");
                    cl.owner.loadChatInfo();
                }
                break;
            case 2:
                CheckTelActivity checkTelActivity = (CheckTelActivity) target;
                String phoneNumber = (String) payload;
                JSONObject respPhoneResult = (JSONObject) value;
                try {
                    // getInt throws when t is missing, which surfaces as a RuntimeException; the
                    // phone number is saved as login_tel only after t has been read.
                    int t = respPhoneResult.getInt("t");
                    GlobalConfig.saveGlobalConfig("login_tel", phoneNumber);
                    // t == 1 goes to password login through ActionRunnable selector 9 on the UI
                    // thread. t == 0 opens the code screen with mode 1, and any other value opens
                    // it with mode 2.
                    if (t == 1) {
                        Intent passwordLogin = new Intent(checkTelActivity, PwdLoginActivity.class);
                        checkTelActivity.runOnUiThread(new ActionRunnable(checkTelActivity, passwordLogin, 9));
                    } else {
                        NavigationHelper.openVerifyCode(checkTelActivity, t == 0 ? 1 : 2, 1, "请输入验证码");
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                break;
            case 10:
                Callback<Pair<User, Date>> runnable = (Callback<Pair<User, Date>>) target;
                Runnable succRunnable = (Runnable) payload;
                InputStream responseStream = (InputStream) value;
                try {
                    String body;
                    try {
                        // The stream is closed in finally, so it is released even when readGzip
                        // fails.
                        body = ApiClient.readGzip(responseStream);
                    } finally {
                        responseStream.close();
                    }
                    JSONArray friendArrayJson = new JSONArray(body);
                    int friendCount = friendArrayJson.length();
                    // An empty array returns early: no transaction runs, succRunnable is not
                    // called and no ids are marked notified.
                    if (friendCount <= 0) {
                        return;
                    }

                    ArrayList<Long> newFriendIds = new ArrayList<Long>();
                    SQLiteDatabase database = DYApplication.database;
                    // Both statements are compiled once and rebound for each friend. Every
                    // parameter is bound on every row, so no value carries over from the previous
                    // friend.
                    SQLiteStatement relationStmt = database.compileStatement("insert or ignore into zy_friends(`uid`, `time`, `extra`) values (?, ?, ?)");
                    SQLiteStatement userStmt = database.compileStatement("insert or ignore into zy_users(`uid`, `nickname`, `avatar`, `gender`, `birthday`, `slogan`, `albums`, `video`, `voice`, `canFriend`, `canStrangerTalk`, `certification`) values (?,?,?,?,?,?,?,?,?,?,?,?)");
                    // All rows are written in one transaction. endTransaction in finally rolls it
                    // back unless setTransactionSuccessful was reached.
                    database.beginTransaction();
                    try {
                        for (int i = 0;i < friendCount;i++) {
                            JSONObject friendJson = friendArrayJson.getJSONObject(i);
                            JSONObject peerInfo = friendJson.getJSONObject("peerInfo");
                            User u = ApiClient.parseUser(peerInfo);
                            long time = friendJson.getLong("time");

                            relationStmt.bindLong(1, u.getUid());
                            relationStmt.bindLong(2, time);
                            if (friendJson.has("extra")) {
                                relationStmt.bindString(3, friendJson.getString("extra"));
                            } else {
                                relationStmt.bindNull(3);
                            }
                            // executeInsert returns -1 when insert or ignore skipped the row, so
                            // the user row and the per-friend callback happen only for a friend
                            // relation not already stored.
                            if (relationStmt.executeInsert() > -1) {
                                userStmt.bindLong(1, u.getUid());
                                userStmt.bindString(2, u.getNickname());
                                userStmt.bindString(3, u.getAvatar());
                                userStmt.bindLong(4, u.getGender());
                                userStmt.bindLong(5, u.getBirthday().getTime());
                                if (AppUtils.isEmpty(u.getSlogan())) {
                                    userStmt.bindNull(6);
                                } else {
                                    userStmt.bindString(6, u.getSlogan());
                                }
                                if (AppUtils.isEmpty(u.getAlbums())) {
                                    userStmt.bindNull(7);
                                } else {
                                    userStmt.bindString(7, u.getAlbums());
                                }
                                if (AppUtils.isEmpty(u.getVideo())) {
                                    userStmt.bindNull(8);
                                } else {
                                    userStmt.bindString(8, u.getVideo());
                                }
                                if (u.getVoice() == null) {
                                    userStmt.bindNull(9);
                                } else {
                                    userStmt.bindString(9, u.getVoice().toString());
                                }
                                userStmt.bindLong(10, u.getCanFriend());
                                userStmt.bindLong(11, u.getCanStrangerTalk());
                                userStmt.bindLong(12, u.getCertification());
                                userStmt.executeInsert();

                                // runnable is called inside the open transaction, once per newly
                                // stored friend, with the user and a Date built from time as epoch
                                // milliseconds.
                                if (runnable != null) {
                                    runnable.accept(new Pair<User, Date>(u, new Date(time)));
                                }
                            }

                            // Ids with notified 0 are collected whether or not the row was new, so
                            // friends already stored can still be marked notified.
                            if (friendJson.getInt("notified") == 0) {
                                newFriendIds.add(u.getUid());
                            }
                        }
                        // succRunnable runs after the success flag is set but before
                        // endTransaction commits. If it throws, the exception is wrapped and the
                        // data is still committed.
                        database.setTransactionSuccessful();
                        if (succRunnable != null) {
                            succRunnable.run();
                        }
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    } finally {
                        database.endTransaction();
                        relationStmt.close();
                        userStmt.close();
                    }

                    // Notification is sent once, after the transaction, as newFriendIds joined
                    // with commas.
                    if (newFriendIds.size() > 0) {
                        ApiClient.markFriendsNotified(AppUtils.join(newFriendIds, ","));
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                break;
            case 12:
                String avatarLocalPath = (String) target;
                SuccessCallback<FileInputStream> localSuccessCallback = (SuccessCallback<FileInputStream>) payload;
                InputStream remoteAvatar = (InputStream) value;
                // The avatar is written to the shared DiskLruCache under the key DiskCache.key
                // derives from the local path, then read back from that cache.
                DiskLruCache cache = SharedStoreHolder.instance.handle;
                try {
                    DiskLruCache.Editor editor = cache.edit(DiskCache.key(avatarLocalPath));
                    // DiskLruCache.edit returns null while another edit of the same entry is open.
                    // The download is then not written, and the read below finds an existing entry
                    // or none.
                    if (editor != null) {
                        try {
                            OutputStream outputStream = new FileOutputStream(editor.getFile(0));
                            try {
                                int read;
                                byte[] buf = new byte[4096];
                                // Copies in 4096-byte chunks until read returns a value not above
                                // 0.
                                while ((read = remoteAvatar.read(buf, 0, 4096)) > 0) {
                                    outputStream.write(buf, 0, read);
                                }
                            } finally {
                                outputStream.close();
                            }
                            remoteAvatar.close();
                            // 提交写入
                            editor.commit();
                        } finally {
                            // After a successful commit this does nothing; if copying or closing
                            // threw, the partial entry is discarded.
                            editor.abortUnlessCommitted();
                        }
                        synchronized (cache) {
                            cache.flush();
                        }
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                } finally {
                    // closeQuietly closes remoteAvatar on every path, including when edit returned
                    // null.
                    HttpPoster.closeQuietly(remoteAvatar);
                }
                FileInputStream inputStream = null;
                try {
                    // A missing entry leaves inputStream null, and the callback is still called
                    // with that null.
                    DiskCache.CacheEntry cacheEntry = SharedStoreHolder.instance.get(avatarLocalPath);
                    if (cacheEntry != null) {
                        inputStream = cacheEntry.values[0];
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                localSuccessCallback.onSuccess(inputStream);
                break;
            default:
                Holder<Boolean> nav = (Holder<Boolean>) target;
                SuccessCallback<JSONObject> conCallback = (SuccessCallback<JSONObject>) payload;
                JSONObject json = (JSONObject) value;
                // nav.value is set to true before con is read, even when con is absent.
                nav.value = true;
                // optJSONObject gives null when con is missing or not an object, and that null is
                // forwarded to conCallback.
                JSONObject con = json.optJSONObject("con");
                if (conCallback != null) {
                    conCallback.onSuccess(con);
                }
                break;
        }
    }

    public SwitchCallback(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }
}
