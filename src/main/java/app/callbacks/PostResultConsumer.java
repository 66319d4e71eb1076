/*
 * Dispatches one of six result handlers chosen by kind, and owner, arg and payload mean something
 * different for each kind. Kinds 0, 1 and 4 turn an input-panel state into a keyboard offset on a
 * post, card or topic-chat screen. Kind 2 sends a reply comment from a notice list, and kind 3
 * tints or resets a notice row when its comment box opens or closes. Kind 5, built by the
 * three-argument constructor, drops a cached user from a conversation when the server reports a
 * blocked or missing user.
 */
package app.callbacks;

import android.graphics.Color;
import android.view.View;

import app.api.ApiClient;
import app.model.Callback;
import app.model.Conversation;
import app.net.AppUtils;
import app.util.IdGenerator;
import app.post.ConversationAdapter;
import app.post.PagedAdapter;
import app.post.RefreshTask;
import app.ui.InputPanelManager;
import club.bradelix.dianjian.activity.PostActivity;
import club.bradelix.dianjian.activity.PostCardActivity;
import club.bradelix.dianjian.activity.PostNoticeListActivity;
import club.bradelix.dianjian.activity.PostTopicChatActivity;
import crash.report.UrlUtils;

import java.util.HashMap;

import org.json.JSONObject;

public final class PostResultConsumer implements Callback {
    public final int kind;
    public final Object owner;
    public final int arg;
    public final Object payload;

    /**
     * Mind the argument order: the first parameter becomes arg and the second becomes kind.
     */
    public PostResultConsumer(int inset, int tag, Object holder, Object data) {
        this.kind = tag;
        this.owner = holder;
        this.arg = inset;
        this.payload = data;
    }

    @Override
    public final void accept(Object obj) {
        switch (this.kind) {
            case 0: {
                PostActivity activity = (PostActivity) this.owner;
                int paddingBottom = this.arg;
                InputPanelManager inputPanelManager = (InputPanelManager) this.payload;
                Integer visibility = (Integer) obj;
                int i = PostActivity.DEFAULT_FLAG;
                // The ready flag is true whenever any panel state other than 0 is reported.
                activity.isReady = visibility != 0;
                // State 0 means closed: the offset resets and the margin is restored. State 1
                // pulls content up by the padding, so padding 24 gives -24. Any other state adds
                // the panel height, so a 300-pixel panel plus 24 gives 324.
                if (visibility == 0) {
                    activity.keyboardState = 0;
                    activity.updateContentMargin();
                    return;
                }
                if (visibility == 1) {
                    activity.keyboardState = -paddingBottom;
                } else {
                    activity.keyboardState = inputPanelManager.getPanelHeight(visibility) + paddingBottom;
                }
                activity.layoutForKeyboard();
                return;
            }
            case 1: {
                PostCardActivity activity2 = (PostCardActivity) this.owner;
                int paddingBottom2 = this.arg;
                InputPanelManager inputPanelManager2 = (InputPanelManager) this.payload;
                Integer visibility2 = (Integer) obj;
                int i2 = PostCardActivity.ZERO_VALUE;
                // Same offset rules as kind 0, with the open state kept in publishing.
                activity2.publishing = visibility2 != 0;
                if (visibility2 == 0) {
                    activity2.keyboardState = 0;
                    activity2.updateContentMargin();
                    return;
                }
                if (visibility2 == 1) {
                    activity2.keyboardState = -paddingBottom2;
                } else {
                    activity2.keyboardState = inputPanelManager2.getPanelHeight(visibility2) + paddingBottom2;
                }
                activity2.layoutForKeyboard();
                return;
            }
            case 2: {
                PostNoticeListActivity.NoticeAdapter.BaseNoticeViewHolder.NoticeItemClickListener commentListener = (PostNoticeListActivity.NoticeAdapter.BaseNoticeViewHolder.NoticeItemClickListener) this.owner;
                int parentCommentId = this.arg;
                JSONObject data = (JSONObject) this.payload;
                String content2 = (String) obj;
                commentListener.getClass();
                // Blank content ends the reply before any request is made.
                if (AppUtils.isBlank(content2)) {
                    return;
                }
                Long parentId = null;
                // Only arg 1 makes the comment a reply to a parent. cid is used when present;
                // otherwise the id string minus its first two characters is parsed, so an id
                // ending in 42 after a two-character prefix gives 42, and a shorter or non-numeric
                // id throws.
                if (parentCommentId == 1) {
                    if (data.has("cid")) {
                        parentId = Long.valueOf(data.optLong("cid", 0));
                    } else {
                        String idStr = data.optString("id", "");
                        parentId = Long.parseLong(idStr.substring(2));
                    }
                }
                String extParamDict = null;
                HashMap paramMap = commentListener.holder.adapter.activity.commentInput.commentInput.getSoftKeyboardController().mentionHelper.atMap;
                // Mentions are sent as a JSON object only when the mention map has entries;
                // otherwise the extra parameter stays null.
                if (paramMap != null && paramMap.size() > 0) {
                    extParamDict = new JSONObject(paramMap).toString();
                }
                String postOwnerNickname = data.optString("postOwnerNickname", "");
                String nickname = data.optString("nickname", "");
                long postId = data.optLong("pid", 0);
                // A fresh id from IdGenerator.nextId goes with the request, and PostLikeCallback
                // kind 2 receives the result.
                ApiClient.addComment(commentListener.holder.adapter.activity, postOwnerNickname, nickname, postId, parentId, content2, extParamDict, IdGenerator.nextId(), new PostLikeCallback(commentListener, 2), null);
                return;
            }
            case 3: {
                PostNoticeListActivity.NoticeAdapter.BaseNoticeViewHolder.NoticeItemClickListener expandListener = (PostNoticeListActivity.NoticeAdapter.BaseNoticeViewHolder.NoticeItemClickListener) this.owner;
                int shiftY = this.arg;
                View commentText2 = (View) this.payload;
                Boolean expand = (Boolean) obj;
                expandListener.getClass();
                // On expand the row is tinted translucent black (alpha 30), and positioning is
                // posted to the input's bottom view so it runs later on the UI thread, with arg as
                // the vertical shift.
                if (expand) {
                    expandListener.holder.actionFrame.setBackgroundColor(Color.argb(30, 0, 0, 0));
                    PagedAdapter adapter = expandListener.holder.adapter;
                    View parentView = expandListener.holder.itemView;
                    View bottomView = adapter.activity.commentInput.commentInput.getBottomView();
                    bottomView.post(new PostDispatchRunnable(adapter, parentView, bottomView, commentText2, shiftY, 0));
                    return;
                }
                // On collapse, lastLoadedPage is reset to -1, the comment text scrolls back to its
                // origin and the tint is cleared.
                expandListener.holder.adapter.lastLoadedPage = -1;
                commentText2.scrollTo(0, 0);
                expandListener.holder.actionFrame.setBackgroundColor(0);
                return;
            }
            case 4: {
                PostTopicChatActivity activity3 = (PostTopicChatActivity) this.owner;
                int paddingBottom3 = this.arg;
                InputPanelManager inputPanelManager3 = (InputPanelManager) this.payload;
                Integer visibility3 = (Integer) obj;
                int i3 = PostTopicChatActivity.DEFAULT_FLAG;
                // Same offset rules as kind 0, with the open state kept in keyboardShown.
                activity3.keyboardShown =visibility3 != 0;
                if (visibility3 == 0) {
                    activity3.keyboardState = 0;
                    activity3.updateContentMargin();
                    return;
                }
                if (visibility3 == 1) {
                    activity3.keyboardState = -paddingBottom3;
                } else {
                    activity3.keyboardState = inputPanelManager3.getPanelHeight(visibility3) + paddingBottom3;
                }
                activity3.layoutForKeyboard();
                return;
            }
            default: {
                ConversationAdapter conversationAdapter = (ConversationAdapter) this.owner;
                Conversation conversation = (Conversation) this.payload;
                int position = this.arg;
                String str = (String) obj;
                conversationAdapter.getClass();
                // Only these two error codes act, and only while a user is still attached, so a
                // repeated report does nothing; the cache entry is cleared and the row is
                // refreshed on the UI thread.
                if (("IN_BLACKLIST".equals(str) || "USER_NOT_EXIST".equals(str)) && conversation.user != null) {
                    UrlUtils.clearUserCache(conversation.uid);
                    conversation.user = null;
                    conversationAdapter.activity.runOnUiThread(new RefreshTask(conversationAdapter, position, 1));
                }
                return;
            }
        }
    }

    /**
     * Builds kind 5 directly: the payload is the conversation and arg is its adapter position.
     */
    public PostResultConsumer(ConversationAdapter owner, Conversation data, int position) {
        this.kind = 5;
        this.owner = owner;
        this.payload = data;
        this.arg = position;
    }
}
