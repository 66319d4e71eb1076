/*
 * Bundles many deferred UI actions into one Runnable. The constructor stores a target, a payload
 * and an integer type, and run() switches on the type, casts target and payload to the classes
 * that case expects, and performs a single action. The actions cover the voice post screen, login,
 * recommended users, topic detail layout, chat and comment lists, paged adapters, the color
 * picker, the like toggle, input panels and several home fragments. The caller must pair each type
 * with objects of the matching classes, because a mismatch throws ClassCastException. Several
 * paged cases end by hiding the loading indicator and clearing the adapter's loading flag after
 * reporting their result.
 */
package app.callbacks;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import app.home.DrawableTarget;
import app.home.FavoriteListFragment;
import app.home.FriendListFragment;
import app.home.MineFragment;
import app.home.NearbyFeedFragment;
import app.home.PostListFragment;
import app.home.TopicChatFragment;
import com.bumptech.glide.request.RequestOptions;
import app.model.Callback;
import app.model.LocationInfo;
import app.model.Message3;
import app.model.Post;
import app.model.SquarePost;
import app.model.TopicChat;
import app.model.User;
import app.net.AppUtils;
import app.net.PermissionHelper;
import app.post.ChatAdapter;
import app.post.CommentAdapter;
import app.post.PagedAdapter;
import app.post.SelfPostAdapter;
import app.post.SquareFeedAdapter;
import jp.wasabeef.glide.transformations.BlurTransformation;
import jp.wasabeef.glide.transformations.ColorFilterTransformation;
import app.ui.ActionSheetDialog;
import app.ui.CommentPanel;
import app.ui.InputPanelManager;
import app.ui.PagedDataList;
import app.util.IdGenerator;
import club.bradelix.dianjian.R;
import club.bradelix.dianjian.activity.PostVoiceActivity;
import club.bradelix.dianjian.activity.PwdLoginActivity;
import club.bradelix.dianjian.activity.RecUserActivity;
import club.bradelix.dianjian.activity.TopicDetailActivity;
import club.bradelix.dianjian.customview.ColorPickerToolSpace;
import crash.report.UrlUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ItemMenuAction implements Runnable {

    /**
     * Selects the branch of run(): values 0 to 28 each have their own case, and every other value
     * falls to the default branch.
     */
    public final int type;

    /**
     * First object handed to run(); each case casts it to the class it needs, so it must match the
     * type.
     */
    public final Object target;

    /**
     * Second object for the case, often a callback that several cases check for null before
     * calling.
     */
    public final Object payload;

    /**
     * Argument order is target, payload, then type, which differs from the field order.
     */
    public ItemMenuAction(Object target, Object payload, int type) {
        this.type = type;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {

        int subTypeId = type;
        final Object data = target;
        final Object listener = payload;

        switch (subTypeId) {
            case 0: {
                PostVoiceActivity activity = (PostVoiceActivity) data;
                InputPanelManager panelManager = (InputPanelManager) listener;
                int defaultIndex = PostVoiceActivity.defaultIndex;
                // Looks up the panel id registered for the voice recorder view; the recorder must
                // be present in panelToId, or unboxing the missing Integer throws.
                int defaultPanelId = (Integer) panelManager.panelToId.get(activity.toolBar.getVoiceRecorder());
                // When the recorder panel is not the last one shown, the tap opens recording: with
                // a recording it offers a sheet, and without one it requests RECORD_AUDIO with
                // code 3. When the recorder is already shown, the tap returns to panel 0.
                if (panelManager.lastPanel != defaultPanelId) {
                    // 切换到录音模块，检查是否已经录音
                    if (activity.voiceFile != null) {
                        // 已经录音，弹出选项
                        ActionSheetDialog actionSheetDialog = new ActionSheetDialog(activity);
                        // The sheet offers re-recording or deleting, handled by PostVoiceListener
                        // modes 4 and 5.
                        actionSheetDialog.buildDialog();
                        actionSheetDialog.dialog
                                .setCancelable(false);
                        actionSheetDialog.dialog
                                .setCanceledOnTouchOutside(true);
                        actionSheetDialog.addItem("重新录音", new PostVoiceListener(activity, 4));
                        actionSheetDialog.addItem("删除录音", new PostVoiceListener(activity, 5));
                        actionSheetDialog.show();
                    } else {
                        // 未录音，录音需要访问麦克风权限
                        PermissionHelper.requestPermissions2(activity, 3, Manifest.permission.RECORD_AUDIO);
                    }
                } else {
                    // 切换到默认模块
                    panelManager.switchPanel(0);
                }
                break;
            }
            case 1: {
                PostVoiceActivity activity = (PostVoiceActivity) data;
                Callback consumer = (Callback) listener;
                int defaultIndex = PostVoiceActivity.defaultIndex;
                // Builds the draft JSON for a voice post, saves it as draft type 3 and hands it to
                // the consumer. Any failure is rethrown as a RuntimeException, and the finally
                // block clears uploading whether or not saving succeeded.
                try {
                    JSONObject entries = new JSONObject();
                    try {
                        entries.put("pvt", activity.privateFlag);
                        if (!AppUtils.isBlank(activity.contentText)) {
                            entries.put("txt", activity.contentText);
                        }
                        // A draft id is assigned only once, so saving the same draft again keeps
                        // its id.
                        if (activity.draftId == -1) {
                            activity.draftId = IdGenerator.nextId();
                        }
                        // Each attached file is copied into the app's files directory under a
                        // fresh IdGenerator name, and the JSON keeps that copy's absolute path.
                        // The copy is made only when the target file does not already exist.
                        if (activity.coverFile != null) {
                            String timeSeq = String.valueOf(IdGenerator.nextId());
                            File coverFile = new File(activity.getFilesDir(), timeSeq);
                            if (!coverFile.exists()) {
                                try {
                                    coverFile.createNewFile();
                                } catch (IOException e) {
                                    throw new RuntimeException(e);
                                }
                                // 复制文件
                                AppUtils.copyFile(activity.coverFile, coverFile);
                            }
                            entries.put("cover", coverFile.getAbsolutePath());
                        }
                        if (activity.voiceFile != null) {
                            String timeSeq = String.valueOf(IdGenerator.nextId());
                            File voiceFile = new File(activity.getFilesDir(), timeSeq);
                            if (!voiceFile.exists()) {
                                try {
                                    voiceFile.createNewFile();
                                } catch (IOException e) {
                                    throw new RuntimeException(e);
                                }
                                // 复制文件
                                AppUtils.copyFile(activity.voiceFile, voiceFile);
                            }
                            entries.put("voice", voiceFile.getAbsolutePath());
                        }
                        // The previously loaded draft, if there is one, is deleted before the new
                        // one is stored.
                        JSONObject oldJson = activity.draftJson;
                        if (oldJson != null) {
                            UrlUtils.deleteDraft(oldJson);
                        }
                        // Location is written only when both location and poi are set; if either
                        // is missing, both are left out.
                        LocationInfo locationInfo = activity.location;
                        if (locationInfo != null) {
                            if (activity.poi != null) {
                                entries.put("location", locationInfo.turnJsonObject());
                                entries.put("poi", activity.poi.turnJsonObject());
                            }
                        }
                        if (activity.topics.size() > 0) {
                            entries.put("topics", new JSONArray(activity.topics));
                        }
                        // atMap holds a single entry whose key is the pair's second element, cast
                        // to String, and whose value is its first element.
                        if (activity.atTarget != null) {
                            JSONObject user = new JSONObject();
                            Pair atTarget = activity.atTarget;
                            user.put((String) atTarget.second, atTarget.first);
                            entries.put("atMap", user);
                        }
                        UrlUtils.putDraft(3, activity.draftId, entries);
                        // id and type are added after the putDraft call, so the consumer receives
                        // them together with the draft fields.
                        entries.put("id", activity.draftId);
                        entries.put("type", 3);
                        if (consumer != null) {
                            consumer.accept(entries);
                        }
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                } finally {
                    activity.uploading = false;
                }
                break;
            }
            case 2: {
                PostVoiceActivity.ClickHandler handler = (PostVoiceActivity.ClickHandler) data;
                Runnable action = (Runnable) listener;
                PostVoiceActivity activity = handler.activity;
                // The action is wrapped in a RetryRunnable of type 11 before it is handed to
                // uploadVoice.
                RetryRunnable retryOnFail = new RetryRunnable(11, action);
                int defaultIndex = PostVoiceActivity.defaultIndex;
                activity.uploadVoice(retryOnFail);
                break;
            }
            case 3: {
                PwdLoginActivity.LoginClickListener clickListener = (PwdLoginActivity.LoginClickListener) data;
                Intent detailIntent = (Intent) listener;
                // Launches the intent carried as payload, using the login screen's activity.
                clickListener.activity.startActivity(detailIntent);
                break;
            }
            case 4: {
                Context activity = (RecUserActivity) data;
                RecUserActivity.UserAdapter.UserViewHolder holder = (RecUserActivity.UserAdapter.UserViewHolder) listener;
                int defaultZero = RecUserActivity.DEFAULT_ZERO;
                // Puts the play icon back on the holder, using the activity as the Context that
                // loads the drawable.
                holder.playIcon
                        .setImageDrawable(activity.getDrawable(R.drawable.ic_play));
                break;
            }
            case 5: {
                TopicDetailActivity activity = (TopicDetailActivity) data;
                TopicDetailActivity.ClickHandler handler = (TopicDetailActivity.ClickHandler) listener;
                // Checks the last line of the description for ellipsized characters. getLayout()
                // returns null before the view is laid out, so this needs a finished layout. A
                // count above zero shows the expand toggle and wires it to the handler.
                if (activity.descriptionView.getLayout()
                        .getEllipsisCount(activity.descriptionView.getLineCount() - 1) > 0) {
                    activity.expandToggle.setVisibility(View.VISIBLE);
                    activity.expandToggle.setOnClickListener(handler);
                }
                break;
            }
            case 6: {
                TopicDetailActivity.ClickHandler handler = (TopicDetailActivity.ClickHandler) data;
                ViewGroup.LayoutParams lp = (ViewGroup.LayoutParams) listener;
                TopicDetailActivity activity = handler.activity;
                // expandedHeaderHeight stays null until the first run, so the header range is
                // computed and applied once and later runs do nothing.
                if (activity.expandedHeaderHeight == null) {
                    Pair heightPair = activity.computeHeaderRange();
                    TopicDetailActivity detailActivity = handler.activity;
                    // The pair's first value becomes the sticky header height. Its second value
                    // becomes the view pager height, which is written into the supplied layout
                    // params and applied again with setLayoutParams so the change takes effect.
                    detailActivity.expandedHeaderHeight = (Integer) heightPair.first;
                    detailActivity.stickyNavLayout.setHeaderHeight(detailActivity.expandedHeaderHeight);
                    handler.activity.expandedPagerHeight = (Integer) heightPair.second;
                    lp.height = handler.activity.expandedPagerHeight;
                    handler.activity.viewPager.setLayoutParams(lp);
                }
                break;
            }
            case 7: {
                ChatAdapter.TextHolder textHolder = (ChatAdapter.TextHolder) data;
                Message3 content = (Message3) listener;
                Context context = textHolder.adapter.activity;
                String args = content.content;
                // The notice is shown only when the clipboard service is available and the text
                // has been placed on it.
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                boolean ok = false;
                if (clipboard != null) {
                    clipboard.setPrimaryClip(ClipData.newPlainText("点见APP_聊天消息", args));
                    ok = true;
                }
                if (ok) {
                    textHolder.adapter.activity.showNotice("复制成功", 1);
                }
                break;
            }
            case 8: {
                ChatAdapter.VoiceHolder voiceHolder = (ChatAdapter.VoiceHolder) data;
                Message3 voiceMsg = (Message3) listener;
                ChatAdapter chatAdapter = voiceHolder.adapter;
                // The path is stored before either branch, so it is set whether the save runs now
                // or after the permission request.
                chatAdapter.recordingPath = voiceMsg.content;
                // On API 29 and above the recording is saved directly without asking for
                // WRITE_EXTERNAL_STORAGE. Older versions request that permission with code 11.
                if (Build.VERSION.SDK_INT >= 29) {
                    chatAdapter.saveRecording();
                } else {
                    PermissionHelper.requestPermissions2(
                            chatAdapter.activity, 11, Manifest.permission.WRITE_EXTERNAL_STORAGE
                    );
                }
                break;
            }
            case 9: {
                CommentAdapter adapter = (CommentAdapter) data;
                CommentAdapter.CommentHolder commentHolder = (CommentAdapter.CommentHolder) listener;
                // The background is cleared unless the comment at targetHolder's position has a
                // seq equal to highlightedCommentId. With no targetHolder, it is always cleared.
                RecyclerView.ViewHolder targetHolder = adapter.targetHolder;
                if (targetHolder == null || !((Post) adapter.dataList
                        .get(targetHolder.getAdapterPosition()))
                        .seq
                        .equals(adapter.highlightedCommentId)) {
                    // 未被点击的评论，重置背景
                    commentHolder.highlightLayer.setBackgroundColor(Color.TRANSPARENT);
                }
                // When highlighted is set, the overlay tag and the highlighted id are both
                // dropped, so later runs find no highlighted id to match.
                if (adapter.highlighted) {
                    // 清除高亮标记
                    commentHolder.highlightLayer.setTag(null);
                    adapter.highlightedCommentId = null;
                }
                break;
            }
            case 10: {
                CommentAdapter adapter = (CommentAdapter) data;
                final View inputLayer = (View) listener;
                // Does nothing until a reply position is pending; that position is unboxed for the
                // lookup below.
                if (adapter.pendingReplyPos != null) {
                    // 获取输入框
                    final View inputEt = adapter.inputLayer.getInputEt();
                    // 获取输入框高度
                    final int measureHeight = inputEt.getHeight();
                    // 与上一输入框高度对比，不同表示输入框状态改变后的一次绘制
                    if (measureHeight != adapter.count) {
                        // 记录该输入框的高度
                        adapter.count = measureHeight;
                        // findViewHolderForAdapterPosition returns null when that row is not laid
                        // out. In that case targetHolder becomes null and nothing is posted.
                        CommentAdapter.CommentHolder holder = (CommentAdapter.CommentHolder) adapter.recyclerView.findViewHolderForAdapterPosition(adapter.pendingReplyPos);
                        adapter.targetHolder = holder;
                        if (holder != null) {
                            // Posting to the input view queues the IndexedRunnable of type 15 on
                            // the UI thread, to run after the current work finishes.
                            inputEt.post(new IndexedRunnable(adapter, holder, inputLayer, 15));
                        }
                    }
                }
                break;
            }
            case 11: {
                PagedAdapter adapter = (PagedAdapter) data;
                Callback consumer = (Callback) listener;
                // Cases 11, 12, 15 and 28 load an earlier page and report the result. They then
                // hide the loading indicator and clear loading last, after every callback has run.
                // This case also passes the same result to refreshListener when one is set.
                boolean update = adapter.loadPrevData();
                if (consumer != null) {
                    consumer.accept(update);
                }
                if (adapter.refreshListener != null) {
                    adapter.refreshListener.accept(update);
                }
                adapter.activity.hideLoading();
                adapter.loading = false;
                break;
            }
            case 12: {
                PagedAdapter adapter = (PagedAdapter) data;
                Runnable consumer = (Runnable) listener;
                // The load result is discarded here, and the consumer is only told that loading
                // has finished.
                adapter.loadPrevData();
                if (consumer != null) {
                    consumer.run();
                }
                adapter.activity.hideLoading();
                adapter.loading = false;
                break;
            }
            case 13: {
                SquareFeedAdapter squareFeedAdapter = (SquareFeedAdapter) data;
                SquareFeedAdapter.PostHolder postHolder = (SquareFeedAdapter.PostHolder) listener;
                // The background is cleared only while a target seq is set, but the seq and the
                // overlay tag are reset on every run.
                if (squareFeedAdapter.targetSeq != null) {
                    // 重置高亮状态
                    postHolder.highlightOverlay.setBackgroundColor(Color.TRANSPARENT);
                }
                squareFeedAdapter.targetSeq = null;
                postHolder.highlightOverlay.setTag(null);
                break;
            }
            case 14: {
                SquareFeedAdapter.PostHolder.PostActionListener actionListener = (SquareFeedAdapter.PostHolder.PostActionListener) data;
                SquarePost squarePost = (SquarePost) listener;
                // Opens the comment dialog for this post through the adapter of the enclosing
                // holder.
                actionListener.outerHolder.adapter.showCommentDialog(squarePost);
                break;
            }
            case 15: {
                SelfPostAdapter adapter = (SelfPostAdapter) data;
                Callback consumer = (Callback) listener;
                boolean update = adapter.loadPrevious(true);
                if (consumer != null) {
                    consumer.accept(update);
                }
                adapter.activity.hideLoading();
                adapter.loading = false;
                break;
            }
            case 16: {
                ColorPickerToolSpace.ColorAdapter colorAdapter = (ColorPickerToolSpace.ColorAdapter) data;
                List<String> colorsAdd = (List<String>) listener;
                // The old size is read before adding, so the inserted range starts there: with 5
                // colors and 3 new strings, the call is notifyItemRangeInserted(5, 3).
                // Color.parseColor throws IllegalArgumentException on a string it cannot parse.
                int count = colorAdapter.picker.colors.size();
                for (String color : colorsAdd) {
                    colorAdapter.picker.colors
                            .add(Color.parseColor(color));
                }
                colorAdapter.notifyItemRangeInserted(
                        count, colorsAdd.size());
                break;
            }
            case 17: {
                ColorPickerToolSpace.ColorAdapter colorAdapter = (ColorPickerToolSpace.ColorAdapter) data;
                String colors = (String) listener;
                // Payload is a comma-separated color list. Example: the picker holds red and the
                // input is "#FF0000,#00FF00", which parses to red and green. removeAll drops red,
                // green is appended, and range (1, 1) is notified. Duplicates inside the input
                // itself are kept.
                String[] colorsArray = colors.split(",");
                // 只添加当前没有的颜色
                List<Integer> added = new ArrayList<>(colorsArray.length);
                for (String color : colorsArray) {
                    added.add(Color.parseColor(color));
                }
                added.removeAll(colorAdapter.picker.colors);
                colorAdapter.picker.colors.addAll(added);
                colorAdapter.notifyItemRangeInserted(
                        colorAdapter.picker.colors.size() - added.size(), added.size());
                break;
            }
            case 18: {
                CommentPanel.ClickListener clickListener = (CommentPanel.ClickListener) data;
                Post p = (Post) listener;
                // A shareCount of 1 is treated as liked, so a tap resets it to 0 and decrements
                // likeCount. Any other value sets it to 1 and increments likeCount. The icon swaps
                // to match each state.
                if (p.shareCount == 1) {
                    p.shareCount = 0;
                    p.likeCount--;
                    Glide.with(clickListener.panel.activity).load(R.drawable.self_dislike).into(clickListener.panel.likeIcon);
                } else {
                    p.shareCount = 1;
                    p.likeCount++;
                    Glide.with(clickListener.panel.activity).load(R.drawable.self_like).into(clickListener.panel.likeIcon);
                }
                break;
            }
            case 19: {
                PagedDataList pagedDataList = (PagedDataList) data;
                ArrayList items = (ArrayList) listener;
                PagedDataList.appendPage(pagedDataList, items);
                break;
            }
            case 20: {
                final InputPanelManager.AtTargetReceiver receiver = (InputPanelManager.AtTargetReceiver) data;
                StringBuilder builder = (StringBuilder) listener;
                // suppressed is cleared before switching to panel 1, and then the built text
                // replaces the input field's content.
                receiver.manager.suppressed = false;
                receiver.manager.switchPanel(1);
                receiver.manager.inputField.setText(builder.toString());
                break;
            }
            case 21: {
                ((FriendListFragment) data).badge.setText((String) listener);
                break;
            }
            case 22: {
                MineFragment mineFragment = (MineFragment) data;
                User user = (User) listener;
                // Each count is formatted by formatCountWithUnit; the like count is passed as an
                // int and the other counts as longs.
                mineFragment.concernCountView
                        .setText(AppUtils.formatCountWithUnit(
                                user.getConcernCount().longValue()));
                mineFragment.fanCountView
                        .setText(AppUtils.formatCountWithUnit(
                                user.getFanCount().longValue()));
                mineFragment.likeCountView
                        .setText(AppUtils.formatCountWithUnit(
                                user.getLikeCount().intValue()));
                mineFragment.friendCountView
                        .setText(AppUtils.formatCountWithUnit(
                                user.getFriendCount().longValue()));
                break;
            }
            case 23: {
                MineFragment.AvatarLoadTarget task = (MineFragment.AvatarLoadTarget) data;
                Drawable resource = (Drawable) listener;
                // blurSize starts at 1 and becomes the image-to-header height ratio rounded up:
                // 900 over 300 gives 3, and 1000 over 300 gives 4.
                int blurSize = 1;
                if (resource.getIntrinsicHeight() > task.fragment.headerFrame.getHeight()) {
                    // 计算模糊前图像的缩小倍数
                    blurSize = (int) Math.ceil(
                            resource.getIntrinsicHeight() * 1.0f / task.fragment.headerFrame.getHeight());
                }
                // The sharp image goes to the avatar and settings views. A copy blurred with
                // radius 25, sampled down by blurSize and tinted with black at alpha 20 is loaded
                // into a DrawableTarget built from the task.
                task.fragment.avatarView.setImageDrawable(resource);
                task.fragment.settingsImage.setImageDrawable(resource);
                // 设置模糊背景
                Glide.with(task.fragment.context)
                        .load(resource)
                        .apply(new RequestOptions()
                                .transform(
                                        new BlurTransformation(25, blurSize),
                                        new ColorFilterTransformation(Color.argb(20, 0, 0, 0))))
                        .into(new DrawableTarget(task));
                break;
            }
            case 24: {
                NearbyFeedFragment.LocationReceiver receiver = (NearbyFeedFragment.LocationReceiver) data;
                Boolean empty = (Boolean) listener;
                int defaultMode = NearbyFeedFragment.LocationReceiver.DEFAULT_MODE;
                // A false flag shows the empty view if it is not visible, and a true flag hides it
                // if it is visible. Otherwise the visibility is left unchanged.
                if (!empty && receiver.fragment.emptyView.getVisibility() != View.VISIBLE) {
                    receiver.fragment.emptyView.setVisibility(View.VISIBLE);
                } else if (empty && receiver.fragment.emptyView.getVisibility() == View.VISIBLE) {
                    receiver.fragment.emptyView.setVisibility(View.GONE);
                }
                break;
            }
            case 25: {
                NearbyFeedFragment.NearbyListAdapter adapter = (NearbyFeedFragment.NearbyListAdapter) data;
                Callback consumer = (Callback) listener;
                // A fix at least 180000 ms (three minutes) old triggers a new location request
                // with code 7 instead of a load; for example, a fix at time 1,000,000 expires at
                // 1,180,000. Otherwise loading2 is set around the load, and a run that finds it
                // already set does nothing.
                if (adapter.fragment.lastLocationTime
                        + 180000L <= System.currentTimeMillis()) {
                    // 执行重新定位
                    NearbyFeedFragment fragment = adapter.fragment;
                    PermissionHelper.requestPermissions2(fragment, 7, Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION);
                } else if (!adapter.loading2) {
                    adapter.loading2 = true;
                    boolean update = adapter.loadPrevData();
                    if (consumer != null) {
                        consumer.accept(update);
                    }
                    adapter.loading2 = false;
                }
                break;
            }
            case 26: {
                FavoriteListFragment fragment = (FavoriteListFragment) data;
                ArrayList replace = (ArrayList) listener;
                // The topic banner is hidden first and shown again only after the list has been
                // updated.
                fragment.adapter.contentAdapter.setTopicBannerShown(
                        false, false);
                if (replace.size() > 0) {
                    // 更新消息条目
                    FavoriteListFragment.FavoriteAdapter adapter = fragment.adapter;
                    // Only lists with more than six entries are touched. Slot 3 is reused if it
                    // already holds a type 1025 post. Otherwise a new type 1025 post carrying the
                    // payload is inserted at 3, shifting later rows down.
                    if (adapter.dataList.size() > 6) {
                        if (replace.size() > 0) {
                            SquarePost content = (SquarePost) adapter.dataList.get(3);
                            if (content.getType() == 1025) {
                                content.setLink(replace);
                                adapter.notifyItemChanged(3);
                            } else {
                                content = new SquarePost();
                                content.setType(1025);
                                content.setLink(replace);
                                adapter.dataList.add(3, content);
                                adapter.notifyItemInserted(3);
                            }
                            adapter.contentAdapter.setTopicBannerShown(
                                    true, true);
                        }
                    }
                }
                break;
            }
            case 27: {
                TopicChatFragment fragment = (TopicChatFragment) data;
                TopicChat chat = (TopicChat) listener;
                final TopicChatFragment.ChatAdapter localAdapter = fragment.adapter;
                // The new chat goes to the top of the list, and only position 0 is reported to the
                // adapter.
                localAdapter.items.add(0, chat);
                localAdapter.notifyItemInserted(0);
                break;
            }
            case 28: {
                PostListFragment.PostAdapter postAdapter = (PostListFragment.PostAdapter) data;
                Callback consumer = (Callback) listener;
                ArrayList<SquarePost> posts = postAdapter.fetchPosts(true);
                // update is true only when posts came back and loadPrev reported more than zero
                // entries; a null result counts as no change.
                boolean update = posts != null && postAdapter.items.loadPrev(posts) > 0;
                if (consumer != null) {
                    consumer.accept(update);
                }
                postAdapter.activity.hideLoading();
                postAdapter.loading = false;
                break;
            }
            default: {
                // Any other type treats target as a Callback and payload as a boolean array, and
                // passes on its first element; the array must hold at least one element.
                Callback consumer = (Callback) data;
                boolean[] update = (boolean[]) listener;
                consumer.accept(update[0]);
                break;
            }
        }
    }
}
