/*
 * Callbacks for sending comments from a CommentPanel, chosen by mode i. Mode 1 takes the typed
 * text, packs pending mentions into a JSON extra and posts it either into the open reply thread or
 * into the main list, passing a follow-up callback. Mode 0 posts a main-title update, and any
 * other mode hands the posted Post to a CommentRunnable, both on the UI thread.
 */
package app.ui;

import app.model.Callback;
import app.model.Post;
import app.net.AppUtils;
import app.post.CommentAdapter;
import club.bradelix.dianjian.activity.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class CommentSendCallback implements Callback {
    public final int i;
    public final CommentPanel owner;
    public final BaseActivity activity;

    public CommentSendCallback(CommentPanel owner, BaseActivity activity, int i) {
        this.i = i;
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public void accept(Object o) {
        switch (i) {
            case 0:
                activity.runOnUiThread(new CommentUpdateTask(owner, 4));
                break;
            case 1: {
                String content = (String) o;
                Post replying;
                // Input that AppUtils.isEmpty rejects is dropped, leaving the mention map
                // untouched.
                if (!AppUtils.isEmpty(content)) {
                    InputPanelManager controller = owner.inputLayer.getSoftKeyboardController();
                    Map<String, String> extraMap = controller.mentionHelper.atMap;
                    JSONObject extra = null;
                    if (!extraMap.isEmpty()) {
                        // The mentions are copied before the shared map is cleared, so this
                        // message keeps them and the next one starts with none.
                        Map<String, String> hashMap = new HashMap<>(extraMap);
                        extraMap.clear();
                        if (hashMap.size() > 0) {
                            extra = new JSONObject(hashMap);
                        }
                    }
                    // In an open thread the reply goes through subList and completes through mode
                    // 2 of this class.
                    if (owner.currentComment != null) {
                        CommentAdapter subAdapter = owner.subList;
                        Integer replyPos = subAdapter.pendingReplyPos;
                        if (replyPos == null) {
                            replying = owner.currentComment;
                        } else {
                            replying = subAdapter.getItem(replyPos);
                        }
                        // 根据sub的情况获取replying，如果有具体的回复对象，replying会变成对应对象，并且isSecondary会设置为true
                        owner.subList.postComment(replying, replyPos != null,
                                content, extra, new CommentSendCallback(owner, activity, 2));
                    } else {
                        Integer pendingReplyPos = owner.mainList.pendingReplyPos;
                        if (pendingReplyPos == null) {
                            // With no pending reply position the comment is top-level (null
                            // target); ReplyListUpdater receives both the target and its position.
                            replying = null;
                        } else {
                            replying = owner.mainList.getItem(pendingReplyPos);
                        }
                        owner.mainList.postComment(replying, false,
                                content, extra, new ReplyListUpdater(owner, replying, activity, pendingReplyPos));
                    }
                }
                break;
            }
            default:
                activity.runOnUiThread(new CommentRunnable(owner, (Post) o, 2));
                break;
        }
    }
}
