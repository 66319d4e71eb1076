/*
 * Packs many small deferred actions into one Runnable. The constructor stores an integer selector
 * and an untyped target, and run() casts the target to the type that selector expects and performs
 * one action on it. Most cases clear a loading or playback flag on an adapter, fragment or
 * activity and then call runOnLayout on the owning activity. Others delete files, start an Intent,
 * remove text from an input field, or upload a saved draft's media and send the post request.
 * Callers must pair each kind with a target of the matching type, since a mismatch fails with a
 * ClassCastException only when run() executes.
 */
package app.callbacks;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;
import android.widget.EditText;

import club.bradelix.dianjian.activity.BaseActivity;
import club.bradelix.dianjian.activity.TopicChatListActivity;
import club.bradelix.dianjian.activity.TopicDetailActivity;
import club.bradelix.dianjian.base.DYApplication;
import club.bradelix.dianjian.customview.ColorPickerToolSpace.ColorAdapter;
import club.bradelix.dianjian.customview.PullRefreshView;

import app.api.ApiClient;
import app.api.DraftPostBar;
import app.api.ForwardErrorHandler;
import app.api.LocationJson;
import app.home.ActivityListFragment;
import app.home.ClearFlagTaskB;
import app.home.FavoriteListFragment;
import app.home.FollowCallback;
import app.home.KeywordListFragment;
import app.home.LayoutListenerTask;
import app.home.MineFragment;
import app.home.NearbyFragment;
import app.home.PostListFragment;
import app.home.ResetFlagTask;
import app.home.TopicChatFragment;
import app.home.UserListFragment;
import app.model.Holder;
import app.model.LocationInfo;
import app.model.PoiInfo;
import app.model.SquarePost;
import app.net.AppUtils;
import app.net.HttpRequest;
import app.net.ImageUtils;
import app.post.ChatAdapter;
import app.post.CommentAdapter;
import app.post.ConversationAdapter;
import app.post.PagedAdapter;
import app.post.SelfPostAdapter;
import app.post.SquareFeedAdapter;
import app.ui.InputPanelManager;
import app.ui.ShadowOverlayLayout;
import app.util.IdGenerator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ActionTask2 implements Runnable {

    /**
     * Selects the branch in run(). Values 0 to 28 map to their own cases, and any other value,
     * negative included, treats target as an HttpRequest to execute.
     */
    public final int kind;
    /**
     * Receiver of the action; its runtime type must match what the case for kind casts it to, and
     * most cases dereference it without a null check.
     */
    public final Object target;

    /**
     * Both values are stored unchanged; nothing is validated until run().
     */
    public ActionTask2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // Each case ends with break, except the early returns inside case 27 when a token fetch or
        // upload fails.
        switch (kind) {
        case 0: {
            TopicChatListActivity.ChatListAdapter adapterRef = (TopicChatListActivity.ChatListAdapter) target;
            // A playingPosition of -1 means nothing is playing, so the pause, reset and clearing
            // of playerStates happen only while a chat item is playing.
            if (adapterRef.outer.playingPosition != -1) {
                TopicChatListActivity.ChatListAdapter.ChatViewHolder
                    .pausePlayback(adapterRef.outer.playingHolder);
                adapterRef.outer.playingPosition = -1;
                adapterRef.playerStates.clear();
            }
            break;
        }
        case 1: {
            HeaderController self = (HeaderController) target;
            // The animated range runs from 0 up to the sticky header's current height, and a
            // TopicDetailAnimatorListener built with argument 1 receives the updates.
            int anchorH = self.activity.stickyNavLayout.getHeaderHeight();
            ImageUtils.animateValue(350, new int[]{0, anchorH},
                new TopicDetailAnimatorListener(self, 1), null);
            break;
        }
        case 2: {
            TopicDetailActivity self = (TopicDetailActivity) target;
            // Because loading is cleared before runOnLayout, whatever runOnLayout runs sees
            // loading as false.
            self.loading = false;
            self.runOnLayout();
            break;
        }
        case 3: {
            ChatAdapter.VoiceHolder.VoiceClickListener self =
                (ChatAdapter.VoiceHolder.VoiceClickListener) target;
            ChatAdapter chatAdapter = self.voiceHolder.outer;
            // The position is reset even when no image is held. The animation is stopped only when
            // playingImage is set, and that reference is then dropped so a later stop does not
            // touch the same view.
            chatAdapter.playingPosition = -1;
            if (chatAdapter.playingImage != null) {
                chatAdapter.stopPlayAnimation(chatAdapter.playingImage);
                self.voiceHolder.outer.playingImage = null;
            }
            break;
        }
        case 4: {
            ConversationAdapter self = (ConversationAdapter) target;
            // The clear runs under the list's own monitor, so it is serialized with any other code
            // that synchronizes on pendingIds.
            synchronized (self.pendingIds) {
                self.pendingIds.clear();
            }
            break;
        }
        case 5: {
            CommentAdapter self = (CommentAdapter) target;
            self.loadingComments = false;
            self.activity.runOnLayout();
            break;
        }
        case 6: {
            PagedAdapter.FooterHolder self =
                (PagedAdapter.FooterHolder) target;
            PagedAdapter adapterRef = self.outer;
            // Nothing happens when auto-loading is off or a load is already marked in progress.
            if (!adapterRef.autoLoadMore || adapterRef.loading) break;
            adapterRef.loading = true;
            // loadMoreData runs synchronously on this thread, and a false result shows the notice.
            // If loadMoreData throws, the reset below is not reached and loading stays true.
            boolean hasMore = adapterRef.loadMoreData();
            if (!hasMore) {
                adapterRef.activity.showNotice("没有更多了...", 1);
            }
            adapterRef.loading = false;
            break;
        }
        case 7: {
            SquarePost self = (SquarePost) target;
            // Toggles the like: a liked value of 1 becomes 0 and decrements the count, and any
            // other value becomes 1 and increments it. For example, liked 1 with count 5 gives
            // liked 0 and count 4. A null count throws when it is unboxed.
            int liked = self.getLiked();
            if (liked == 1) {
                self.setLiked(0);
                self.setLikeCount(self.getLikeCount().intValue() - 1);
            } else {
                self.setLiked(1);
                self.setLikeCount(self.getLikeCount().intValue() + 1);
            }
            break;
        }
        case 8: {
            SquareFeedAdapter.VideoPostHolder.VideoClickListener self =
                (SquareFeedAdapter.VideoPostHolder.VideoClickListener) target;
            // Marks the adapter's video as not prepared, then asks the activity to run its layout
            // step.
            self.holder.outer.prepared = false;
            self.holder.outer.activity.runOnLayout();
            break;
        }
        case 9: {
            // Each file is deleted only if it exists, and an exception on one entry is printed
            // before the loop moves on to the next. A null array throws before the loop starts.
            File[] paths = (File[]) target;
            Context appContext = DYApplication.appContext;
            int count = paths.length;
            for (int i = 0; i < count; i++) {
                try {
                    File p = paths[i];
                    if (p.exists()) p.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
        }
        case 10: {
            ColorAdapter self = (ColorAdapter) target;
            // The palette is built and posted only while ready is false; a ready adapter is left
            // untouched. The 24 hex strings go, with 16, to ItemMenuAction on the UI thread of the
            // view's context, which must be a BaseActivity or the cast fails.
            if (!self.ready) {
                final List<String> colors = Arrays.asList(
                    "#ffffff", "#000000", "#EB3223", "#EB3223",
                    "#F07F32", "#EFA87C", "#FAD84A", "#DFB346",
                    "#B1DD5E", "#A0BE95", "#6BD5ED", "#8AC3CB",
                    "#62A6E8", "#79A8D2", "#8E73E0", "#9A8FBE",
                    "#F3F2F4", "#D7D7D9", "#CBCCCB", "#A5A5A5",
                    "#7B7F82", "#484849", "#43464B", "#333333"
                );
                ((BaseActivity) self.outer.getContext()).runOnUiThread(new ItemMenuAction(self, colors, 16));
            }
            break;
        }
        case 11: {
            ((ShadowOverlayLayout) target).hide();
            break;
        }
        case 12: {
            InputPanelManager outer = (InputPanelManager) target;
            EditText input = outer.inputField;
            // With a selection, the selected range is deleted. With a bare cursor, only the text
            // just before it is deleted: either a whole bracketed tag or one character.
            int selStart = input.getSelectionStart();
            int selEnd = input.getSelectionEnd();
            int deleteStart;
            if (selStart == selEnd) {
                // A "[...]" emoji tag ending at the cursor is removed as a whole
                String text = input.getText().toString();
                // Scans backward from the character before the cursor, counting the tag's length
                // including both brackets.
                int scan = selStart - 1;
                int emojiLen = 0;
                // A ']' seen again resets the count to 1. Without a '[' before it, no tag is
                // counted and one character is removed.
                while (scan >= 0) {
                    if (text.charAt(scan) == ']') {
                        emojiLen = 1;
                        scan--;
                        continue;
                    }
                    if (emojiLen > 0) {
                        emojiLen++;
                        if (text.charAt(scan) != '[') {
                            scan--;
                            continue;
                        }
                    }
                    // Example: text "ab[ok]" with the cursor at 6. Index 5 is ']' so the count is
                    // 1; 'k' makes 2, 'o' makes 3, and '[' at index 2 makes 4 and ends the loop.
                    // The four characters from 2 to 6 are then removed. A plain character before
                    // the cursor ends the loop at once with count 0.
                    break;
                }
                // Reaching the start of the text discards the count, so only one character is
                // deleted.
                if (scan < 0) emojiLen = 0;
                if (emojiLen == 0) {
                    selStart--;
                    // A cursor at 0 stays at 0, so the delete covers an empty range and removes
                    // nothing.
                    if (selStart < 0) selStart = 0;
                } else {
                    selStart -= emojiLen;
                    if (selStart < 0) selStart = 0;
                }
                deleteStart = selStart;
            } else {
                deleteStart = selStart;
            }
            // Deletes from deleteStart up to the end of the selection; with a bare cursor, selEnd
            // is still the original cursor.
            input.getEditableText().delete(deleteStart, selEnd);
            break;
        }
        case 13: {
            FollowCallback self = (FollowCallback) target;
            // Clears loading on the enclosing adapter reached through captured, then runs the
            // activity's layout step.
            self.captured.outer.loading = false;
            self.captured.outer.activity.runOnLayout();
            break;
        }
        case 14: {
            ClearFlagTaskB self = (ClearFlagTaskB) target;
            // Same two steps as case 13, reached through a ClearFlagTaskB.
            self.captured.outer.loading = false;
            self.captured.outer.activity.runOnLayout();
            break;
        }
        case 15: {
            ((ResetFlagTask) target).captured.running = false;
            break;
        }
        case 16: {
            LayoutListenerTask self = (LayoutListenerTask) target;
            MineFragment f = self.outer;
            SelfPostAdapter adapter = f.contentAdapter;
            SquarePost moved = f.pendingPost;
            // Moves the fragment's pending post to the top of its own-posts list and notifies an
            // insert at position 0, then clears pendingPost.
            adapter.postList.addFirst(moved);
            adapter.notifyItemInserted(0);
            self.outer.pendingPost = null;
            break;
        }
        case 17: {
            NearbyFragment.ClickHandler self =
                (NearbyFragment.ClickHandler) target;
            NearbyFragment outer = self.outer;
            // Clears the audio loading flag, then runs the activity's layout step.
            outer.audioLoading = false;
            outer.activity.runOnLayout();
            break;
        }
        case 18: {
            ((KeywordListFragment) target).adapter.loadPrevData();
            break;
        }
        case 19: {
            ((ActivityListFragment) target).adapter.loadPrevData();
            break;
        }
        case 20: {
            ((UserListFragment) target).adapter.loadPrevData();
            break;
        }
        case 21: {
            PullRefreshView self = ((FavoriteListFragment) target).refreshView;
            // Only a refresh view in status 0 moves to status 2 and releases its header; any other
            // status is left alone.
            if (self.currentStatus == 0) {
                self.currentStatus = 2;
                self.releaseHeader();
            }
            break;
        }
        case 22: {
            TopicChatFragment.ActionClickListener self =
                (TopicChatFragment.ActionClickListener) target;
            // Clears the fragment's loading flag, then runs the activity's layout step.
            self.outer.loading = false;
            self.outer.activity.runOnLayout();
            break;
        }
        case 23: {
            TopicChatFragment.ChatAdapter.CardViewHolder.CardClickListener holderClick =
                (TopicChatFragment.ChatAdapter.CardViewHolder.CardClickListener) target;
            TopicChatFragment.ChatAdapter adapter = holderClick.holder.adapter;
            // hasMore is set to false before the layout step runs.
            adapter.hasMore = false;
            adapter.activity.runOnLayout();
            break;
        }
        case 24: {
            PostListFragment.PostAdapter adapter = (PostListFragment.PostAdapter) target;
            // Skipped while a fetch is marked in progress. fetchPosts(false) runs on this thread,
            // a null result adds nothing, and loading is cleared either way unless fetchPosts
            // throws.
            if (!adapter.loading) {
                adapter.loading = true;
                ArrayList<SquarePost> posts = adapter.fetchPosts(false);
                if (posts != null) {
                    adapter.items.loadMore(posts);
                }
                adapter.loading = false;
            }
            break;
        }
        case 25: {
            Intent launcher = (Intent) target;
            // Starts the Intent from whichever activity DYApplication reports as current, not from
            // a context passed in.
            DYApplication.getCurrentActivity().startActivity(launcher);
            break;
        }
        case 26: {
            ((Holder) target).value = Boolean.TRUE;
            break;
        }
        case 27: {
            // Publishes a saved draft. Its media is uploaded according to the draft's type, then a
            // POST carries the collected upload tokens with the draft's text, topics, location and
            // extras. Any failed token fetch or upload calls onPublishFailed and returns without
            // sending.
            DraftPostBar self = (DraftPostBar) target;
            try {
                int type = self.draft.getInt("type");
                DraftPostBar.DraftMessage prog = new DraftPostBar.DraftMessage();
                // A message with the draft type as position and action 0 goes out before any
                // upload starts.
                prog.position = type;
                prog.action = 0;
                self.sendUiMessage(prog);
                String uploadToken = null;
                JSONArray imageUrls = null;
                String localImage = null;
                String localVoice = null;
                String coverImage = null;
                int postType = -1;
                // Type 1 yields post type 5, or 1 when an images array is present. Type 2 yields 4
                // and type 3 yields 3. Any other type leaves -1, skips all uploads and throws
                // below.
                if (type == 1) {
                    postType = 5;
                    imageUrls = self.draft.optJSONArray("images");
                    if (imageUrls != null) {
                        postType = 1;
                        Pair<String, String>[] tokens =
                            ApiClient.fetchUploadTokens(
                                3, imageUrls.length(), null);
                        if (tokens == null) {
                            self.onPublishFailed();
                            return;
                        }
                        // The upload token is the part of the first token key before its first
                        // underscore; for example, a key abc_1 gives abc.
                        uploadToken = tokens[0].first.split("_")[0];
                        // 0.9 is split evenly across the tokens, so 3 images give 0.3 each. The
                        // loop runs over tokens.length, so each token needs a matching entry in
                        // imageUrls or getString throws. The first false result from publishVideo
                        // stops the publish.
                        double progress = 0.9 / tokens.length;
                        for (int i = 0; i < tokens.length; i++) {
                            boolean ok = self.publishVideo(tokens[i], imageUrls.getString(i), i, progress);
                            if (!ok) {
                                self.onPublishFailed();
                                return;
                            }
                        }
                    }
                } else if (type == 2) {
                    postType = 4;
                    localImage = self.draft.optString("image");
                    // An empty image string skips the upload and leaves uploadToken null, while
                    // the post type stays 4.
                    if (!AppUtils.isEmpty(localImage)) {
                        Pair<String, String>[] tokens =
                            ApiClient.fetchUploadTokens(
                                6, 1, null);
                        if (tokens == null) {
                            self.onPublishFailed();
                            return;
                        }
                        uploadToken = tokens[0].first.split("_")[0];
                        boolean ok = self.publishVideo(tokens[0], localImage, 0, 0.9);
                        if (!ok) {
                            self.onPublishFailed();
                            return;
                        }
                    }
                } else if (type == 3) {
                    postType = 3;
                    // Type 3 always uploads the voice file, and optString yields an empty string
                    // when voice is absent.
                    localVoice = self.draft.optString("voice");
                    Pair<String, String>[] tokens =
                        ApiClient.fetchUploadTokens(
                            20, 1, null);
                    if (tokens == null) {
                        self.onPublishFailed();
                        return;
                    }
                    uploadToken = tokens[0].first.split("_")[0];
                    // The file size and the draft bar go to a ProgressCallback with selector 5,
                    // which is passed as the upload's callback.
                    long fileSize = new File(localVoice).length();
                    if (!ApiClient.uploadFile(DYApplication.authToken.uid, tokens[0].first,
                            tokens[0].second, uploadToken, localVoice,
                            new ProgressCallback(5, self, fileSize))) {
                        self.onPublishFailed();
                        return;
                    }
                    coverImage = self.draft.optString("cover");
                    if (!AppUtils.isEmpty(coverImage)) {
                        Pair<String, String>[] coverTokens =
                            ApiClient.fetchUploadTokens(
                                19, 1, null);
                        if (coverTokens == null) {
                            self.onPublishFailed();
                            return;
                        }
                        String coverToken = coverTokens[0].first.split("_")[0];
                        boolean ok = self.publishVideo(coverTokens[0], coverImage, 0, 0.9);
                        if (!ok) {
                            self.onPublishFailed();
                            return;
                        }
                        // With a cover uploaded, both tokens are sent comma-joined; for example,
                        // v1 and c1 become v1,c1.
                        uploadToken = uploadToken + "," + coverToken;
                    }
                }
                String extraJson = null;
                // Only post type 4 carries an extra JSON object. getInt and getBoolean throw
                // JSONException if color, gravity or full is missing, and that exception is
                // rethrown below.
                if (postType == 4) {
                    JSONObject ext = new JSONObject();
                    ext.put("color", self.draft.getInt("color"));
                    ext.put("gravity", self.draft.getInt("gravity"));
                    ext.put("full", self.draft.getBoolean("full"));
                    extraJson = ext.toString();
                }
                if (postType == -1) {
                    throw new RuntimeException("wrong post type -1 !!!!!");
                }
                boolean privateFlag = self.draft.optBoolean("pvt");
                String text = self.draft.optString("txt", null);
                // Topics are joined with '#' and the trailing separator is removed; for example,
                // [a, b] gives a#b.
                StringBuilder tagBuf = new StringBuilder();
                JSONArray tags = self.draft.optJSONArray("topics");
                if (tags != null) {
                    for (int i = 0; i < tags.length(); i++) {
                        tagBuf.append(tags.getString(i));
                        tagBuf.append("#");
                    }
                    tagBuf.delete(tagBuf.length() - 1, tagBuf.length());
                }
                JSONObject poiObj = self.draft.optJSONObject("poi");
                String locationJson = null;
                // Location is sent only when a poi object exists, built from that poi together
                // with the draft's location object.
                if (poiObj != null) {
                    PoiInfo poi = PoiInfo.getFromJsonObject(poiObj);
                    LocationInfo loc = LocationInfo.getFromJsonObject(self.draft.optJSONObject("location"));
                    locationJson = LocationJson.buildLocationJson(loc, poi);
                }
                HttpRequest req = new HttpRequest("https://api.app.example/post/add");
                req.method = "POST";
                req.addParam("type", String.valueOf(postType));
                req.addParam("txt", text);
                req.addParam("ut", uploadToken);
                req.addParam("topics", tagBuf.length() > 0 ? tagBuf.toString() : null);
                req.addParam("location", locationJson);
                req.addParam("extra", extraJson);
                req.addParam("pvt", String.valueOf(privateFlag ? 1 : 0));
                // A forwarded post and an at-list each add a clientSeq from IdGenerator, so when
                // both are present addParam is called twice with that name.
                if (self.draft.has("forwardPid")) {
                    req.addParam("forwardPid", String.valueOf(self.draft.getLong("forwardPid")));
                    req.addParam("clientSeq", String.valueOf(IdGenerator.nextId()));
                }
                JSONObject atList = self.draft.optJSONObject("atMap");
                if (atList != null) {
                    req.addParam("atList", atList.toString());
                    req.addParam("clientSeq", String.valueOf(IdGenerator.nextId()));
                }
                // The JSON handler receives the draft bar, the at-list and the text, and error and
                // exception paths each get a ForwardErrorHandler on the same draft bar.
                req.jsonCallback = new ChatSendCallback(self, atList, text, 2);
                req.errorCallback = new ForwardErrorHandler(self);
                req.exceptionCallback = new ForwardErrorHandler(self);
                req.execute();
            } catch (JSONException e) {
                // JSON errors from required draft fields are turned into an unchecked
                // RuntimeException, so run() declares no checked exception.
                throw new RuntimeException(e);
            }
            break;
        }
        case 28:
            ((Runnable) target).run();
            break;
        // Every kind not listed above executes target as an HttpRequest.
        default:
            ((HttpRequest) target).execute();
            break;
        }
    }
}
