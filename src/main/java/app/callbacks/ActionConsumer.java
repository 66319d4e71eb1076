/*
 * Routes one callback value to one of many UI or data actions, chosen by the fixed kind given at
 * construction. Each kind pairs with one target type and one value type, and accept casts both. An
 * instance built with a kind whose target or value has a different type fails with a
 * ClassCastException on the first call. Kinds 0 through 27 each have their own case, and every
 * other kind falls to the default, which treats the target as a NearbyFeedFragment. Some cases
 * pass further work to other callbacks or runnables, such as MultiActionCallback, OwnerRunnable or
 * ActionTask2, instead of doing it here.
 */
package app.callbacks;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import app.account.AccountManager;
import app.api.ApiClient;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import crash.report.UrlUtils;
import app.home.FriendListFragment;
import app.home.HotListFragment;
import app.home.KeywordListFragment;
import app.home.LayoutListenerTask;
import app.home.NearbyFeedFragment;
import app.home.RefreshStateRunnable;
import app.home.UnreadBadgeRunnable;
import app.home.ViewTask;
import app.model.Broadcast;
import app.model.Callback;
import app.model.Pair2;
import app.model.SquarePost;
import app.post.SquareFeedAdapter;
import app.ui.ImageAdDialog;
import app.ui.InputPanelManager;
import app.net.AppUtils;
import app.net.HttpRequest;
import app.net.ImageUtils;
import club.bradelix.dianjian.activity.BaseActivity;
import club.bradelix.dianjian.activity.ChatActivity;
import club.bradelix.dianjian.activity.HomeActivity;
import club.bradelix.dianjian.activity.PhotoDetailActivity;
import club.bradelix.dianjian.activity.PhotoWallActivity;
import club.bradelix.dianjian.activity.PostActivity;
import club.bradelix.dianjian.activity.PostCardActivity;
import club.bradelix.dianjian.activity.PostVoiceDraftActivity;
import club.bradelix.dianjian.activity.RecUserActivity;
import club.bradelix.dianjian.activity.SearchUserActivity;
import club.bradelix.dianjian.activity.SelectLocationActivity;
import club.bradelix.dianjian.activity.SelectTopicActivity;
import club.bradelix.dianjian.activity.TopicChatDetailActivity;
import club.bradelix.dianjian.activity.TopicChatDraftActivity;
import club.bradelix.dianjian.activity.TopicChatListActivity;
import club.bradelix.dianjian.base.DYApplication;
import club.bradelix.dianjian.customview.PostCardToolBar;
import club.bradelix.dianjian.customview.PostToolBar;
import club.bradelix.dianjian.service.AndroidWebViewLibrary;

import java.io.FileInputStream;
import java.util.ArrayList;

import org.json.JSONObject;

public final class ActionConsumer implements Callback {

    /**
     * Selects the branch in accept. It never changes after construction, so one instance always
     * performs the same action.
     */
    public final int kind;
    /**
     * Receiver of the action. Its runtime type must match the type the kind's case casts to. Only
     * kind 1 checks it for null; the other cases dereference it or pass it on.
     */
    public final Object target;

    public ActionConsumer(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Casts value according to kind and runs that kind's action. Cases that unbox or dereference
     * the value throw if it is null.
     */
    @Override
    public void accept(Object value) {

        switch (kind) {
            case 0:
                // Kind 0 ignores the Integer value and only asks the activity to lay itself out
                // for the keyboard.
                BaseActivity baseActivity = (BaseActivity) target;
                Integer number = (Integer) value;
                baseActivity.layoutForKeyboard();
                break;
            case 1:
                // Kind 1 passes the Boolean on unchanged, and a null wrapped callback makes it a
                // no-op.
                Callback callback = (Callback) target;
                Boolean result = (Boolean) value;
                if (callback != null) {
                    callback.accept(result);
                }
                break;
            case 2:
                ChatActivity chatActivity = (ChatActivity) target;
                Boolean shouldScroll = (Boolean) value;
                // Unboxing shouldScroll means a null value throws here. When it is true, the list
                // jumps to the last position, computed from the adapter's current item count.
                if (shouldScroll) {
                    chatActivity.messageList.scrollToPosition(chatActivity.messageAdapter.getItemCount() - 1);
                }
                break;
            case 3:
                HomeActivity homeActivity = (HomeActivity) target;
                Long broadcastId = (Long) value;
                // The broadcast just handled is marked as status 1 before the query runs, so the
                // query below cannot return that same row again.
                DYApplication.database.execSQL("update zy_broadcast set status = 1 where bid = ?", new Object[]{broadcastId.longValue()});
                Broadcast broadcast = null;
                // Only the first still-unseen broadcast row is read, and the cursor is closed
                // before any dialog work starts.
                Cursor cursor = DYApplication.database.rawQuery("select * from zy_broadcast where status = 0", new String[0]);
                if (cursor.moveToNext()) {
                    broadcast = UrlUtils.readBroadcast(cursor);
                }
                cursor.close();
                if (broadcast != null) {
                    // The presenter is replaced with a dialog for the next broadcast, and the old
                    // presenter's onClose is carried over. This reads the old presenter, so it
                    // must already be set. When no unseen row is left, the current presenter stays
                    // in place and nothing is shown.
                    homeActivity.broadcastPresenter = new ImageAdDialog(homeActivity, broadcast, homeActivity.broadcastPresenter.onClose);
                    homeActivity.broadcastPresenter.dialog.show();
                }
                break;
            case 4:
                PhotoWallActivity photoWall = (PhotoWallActivity) target;
                Integer photoIndex = (Integer) value;
                // Action 1 toggles the tapped photo's selection, action 3 previews it for
                // cropping, and any other action opens the detail screen.
                if (photoWall.action == 1) {
                    photoWall.toggleSelection(photoIndex, null);
                } else if (photoWall.action == 3) {
                    photoWall.scrollGridTo(photoIndex);
                    // The confirm button is styled as enabled only on the first preview. Later
                    // taps skip this step because cropReady stays true.
                    if (!photoWall.cropReady) {
                        photoWall.cropReady = true;
                        photoWall.styleRatioButton(photoWall.confirmButton, true);
                    }
                    photoWall.zoomImageView.setRefreshDrawable(true);
                    photoWall.singleImageUri = photoWall.photoAdapter.uris.get(photoIndex);
                    // The chosen image is decoded sampled against the screen width, not at full
                    // size, before it goes into the zoom view.
                    photoWall.zoomImageView.setImageBitmap(ImageUtils.decodeSampledBitmap(photoWall.getResources(), photoWall.singleImageUri, photoWall.screenWidth));
                } else {
                    Intent detailIntent = new Intent(photoWall, PhotoDetailActivity.class);
                    ArrayList<Uri> uris = photoWall.photoAdapter.uris;
                    // Adapter position 0 is left out of the list passed on, so every photo index
                    // shifts down by one: tapping adapter position 3 opens the detail screen at
                    // index 2. The list travels through AccountManager under KEY_PHOTOS, not as an
                    // intent extra.
                    AccountManager.put(uris.subList(1, uris.size()), AccountManager.KEY_PHOTOS);
                    detailIntent.putExtra("index", photoIndex - 1);
                    detailIntent.putExtra("broadcastId", photoWall.broadcastId);
                    detailIntent.putExtra("selectedLimited", photoWall.selectLimit);
                    detailIntent.putExtra("selectedImages", photoWall.photoAdapter.selectedUris);
                    // The extra is the inverse of the radio button, so a checked compressRadio
                    // sends compress=false.
                    detailIntent.putExtra("compress", !photoWall.compressRadio.isChecked());
                    photoWall.startActivity(detailIntent);
                }
                break;
            case 5:
                PostActivity.ToolbarClickListener postListener = (PostActivity.ToolbarClickListener) target;
                JSONObject post = (JSONObject) value;
                // Kinds 5 and 6 run the same sequence from two screens. The post is stored under
                // KEY_POST first, then the square-post local broadcast is sent, and finally every
                // activity other than the home one is finished.
                AccountManager.put(post, AccountManager.KEY_POST);
                LocalBroadcastManager.getInstance(postListener.activity).sendBroadcast(new Intent("club.bradelix.dianjian.broadcast_local_post_square_post"));
                DYApplication.finishNonHomeActivities();
                break;
            case 6:
                PostCardActivity.ClickHandler cardHandler = (PostCardActivity.ClickHandler) target;
                JSONObject cardPost = (JSONObject) value;
                // Same sequence as kind 5, here for the card screen's handler.
                AccountManager.put(cardPost, AccountManager.KEY_POST);
                LocalBroadcastManager.getInstance(cardHandler.activity).sendBroadcast(new Intent("club.bradelix.dianjian.broadcast_local_post_square_post"));
                DYApplication.finishNonHomeActivities();
                break;
            case 7:
                PostVoiceDraftActivity.DraftAdapter.DraftViewHolder draftHolder = (PostVoiceDraftActivity.DraftAdapter.DraftViewHolder) target;
                Float draftProgress = (Float) value;
                // The visible progress view is updated only while something is playing, that is,
                // while playingPosition is not -1.
                if (draftHolder.adapter.activity.playingPosition != -1) {
                    draftHolder.adapter.activity.playingHolder.progressView.setProgress(draftProgress);
                }
                // The progress is also saved in the adapter's progressMap under the playing
                // position. The pair is created on the first update, and its second value is
                // overwritten on every later update.
                Pair2 draftState = (Pair2) draftHolder.adapter.progressMap.get(draftHolder.adapter.activity.playingPosition);
                if (draftState == null) {
                    draftState = new Pair2<>(draftHolder.adapter.activity.playingPosition, draftProgress);
                    draftHolder.adapter.progressMap.put(draftHolder.adapter.activity.playingPosition, draftState);
                }
                draftState.second = draftProgress;
                break;
            case 8:
                RecUserActivity recUserActivity = (RecUserActivity) target;
                Float userProgress = (Float) value;
                // currentHolder can return null. In that case only the saved state below is
                // updated.
                if (recUserActivity.playingUid != -1) {
                    RecUserActivity.UserAdapter.UserViewHolder userHolder = recUserActivity.currentHolder();
                    if (userHolder != null) {
                        userHolder.progressView.setProgress(userProgress);
                    }
                }
                // Progress per user is kept in playbackStates, keyed by playingUid. A missing
                // entry is created with first value 0, and its second value is then set to the
                // latest progress.
                Pair2<Integer, Float> userState = (Pair2<Integer, Float>) recUserActivity.playbackStates.get(recUserActivity.playingUid);
                if (userState == null) {
                    userState = new Pair2<>(0, userProgress);
                    recUserActivity.playbackStates.put(recUserActivity.playingUid, userState);
                }
                userState.second = userProgress;
                break;
            case 9:
                RecUserActivity.UserAdapter.UserViewHolder.ItemClickListener itemListener = (RecUserActivity.UserAdapter.UserViewHolder.ItemClickListener) target;
                FileInputStream voiceStream = (FileInputStream) value;
                // Kind 9 resumes the clicked row's voice from the given stream.
                RecUserActivity.UserAdapter.UserViewHolder.resumePlayback(itemListener.holder, voiceStream, true);
                break;
            case 10:
                SearchUserActivity searchUser = (SearchUserActivity) target;
                String userKeyword = (String) value;
                // Kinds 10 and 11 share one rule. An empty keyword, as AppUtils.isEmpty judges it,
                // clears the adapter and resets its keyword to null. Any other keyword is stored
                // and the first page is reloaded with no completion callback.
                if (AppUtils.isEmpty(userKeyword)) {
                    searchUser.adapter.keyword = null;
                    searchUser.adapter.clearAll();
                } else {
                    searchUser.adapter.keyword = userKeyword;

                    searchUser.adapter.loadFirstPage(null);
                }
                break;
            case 11:
                SelectLocationActivity selectLocation = (SelectLocationActivity) target;
                String locationKeyword = (String) value;
                if (AppUtils.isEmpty(locationKeyword)) {
                    selectLocation.adapter.keyword = null;
                    selectLocation.adapter.clearAll();
                } else {
                    selectLocation.adapter.keyword = locationKeyword;
                    selectLocation.adapter.loadFirstPage(null);
                }
                break;
            case 12:
                SelectTopicActivity selectTopic = (SelectTopicActivity) target;
                String topicKeyword = (String) value;
                // A non-empty keyword that isValidKeyword rejects leaves everything untouched,
                // including the stored keyword. An empty keyword is always accepted, and a null
                // keyword throws here.
                if (topicKeyword.length() > 0 && !selectTopic.isValidKeyword(topicKeyword)) {
                    break;
                }
                // The clear icon is shown only when there is text and the icon is not already
                // visible. Hiding it happens in the empty branch below.
                if (topicKeyword.length() > 0 && selectTopic.clearSearchIcon.getVisibility() != View.VISIBLE) {
                    selectTopic.clearSearchIcon.setVisibility(View.VISIBLE);
                }
                // Unlike kinds 10 and 11, an empty keyword is stored here as an empty string, not
                // as null.
                selectTopic.topicAdapter.keyword = topicKeyword;

                if (topicKeyword.length() == 0) {
                    selectTopic.topicAdapter.clearAll();
                    selectTopic.setClearSearchVisible(false);
                    selectTopic.setCreateBarVisible(false);
                } else {
                    selectTopic.topicAdapter.loadFirstPage(new MultiActionCallback(selectTopic, topicKeyword, 0));
                }
                break;
            case 13:
                TopicChatDetailActivity.ClickHandler detailHandler = (TopicChatDetailActivity.ClickHandler) target;
                Float detailProgress = (Float) value;
                detailHandler.activity.progressView.setProgress(detailProgress);
                break;
            case 14:
                TopicChatDetailActivity.playStream((TopicChatDetailActivity) target, (FileInputStream) value);
                break;
            case 15:
                TopicChatDraftActivity.DraftAdapter.DraftViewHolder chatDraftHolder = (TopicChatDraftActivity.DraftAdapter.DraftViewHolder) target;
                Float chatDraftProgress = (Float) value;
                // Kind 15 does nothing unless a draft is playing. While one is, the found holder's
                // progress view is updated when there is a holder, and the progress is always
                // saved in the activity's progressMap under playingDraftId.
                if (chatDraftHolder.adapter.activity.playingDraftId != -1) {
                    TopicChatDraftActivity.DraftAdapter.DraftViewHolder playingHolder = chatDraftHolder.adapter.activity.findPlayingHolder();
                    if (playingHolder != null) {
                        playingHolder.progressView.setProgress(chatDraftProgress);
                    }
                    Pair2<Integer, Float> chatDraftState = (Pair2<Integer, Float>) chatDraftHolder.adapter.activity.progressMap.get(chatDraftHolder.adapter.activity.playingDraftId);
                    if (chatDraftState == null) {
                        chatDraftState = new Pair2<>(0, chatDraftProgress);
                        chatDraftHolder.adapter.activity.progressMap.put(chatDraftHolder.adapter.activity.playingDraftId, chatDraftState);
                    }
                    chatDraftState.second = chatDraftProgress;
                }
                break;
            case 16:
                TopicChatListActivity.ToolbarClickListener listListener = (TopicChatListActivity.ToolbarClickListener) target;
                Boolean success = (Boolean) value;
                // Only a failed result does anything: mode 29 of OwnerRunnable then runs on the UI
                // thread. A successful result is ignored.
                if (!success) {
                    listListener.activity.runOnUiThread(new OwnerRunnable(29, listListener));
                }
                break;
            case 17:
                AndroidWebViewLibrary webLibrary = (AndroidWebViewLibrary) target;
                Integer keyboardHeight = (Integer) value;
                webLibrary.onSoftKeyboardShow(keyboardHeight);
                break;
            case 18:
                SquarePost squarePost = (SquarePost) target;
                Integer carouselPosition = (Integer) value;
                squarePost.setImageCarouseCurPosition(carouselPosition);
                break;
            case 19:
                SquareFeedAdapter.ImagesPostHolder imagesHolder = (SquareFeedAdapter.ImagesPostHolder) target;
                MotionEvent imagesEvent = (MotionEvent) value;
                // Kinds 19 and 20 forward the touch to the feed adapter's touchRouter, paired with
                // the pager or banner adapter it happened on. With no router set, the event is
                // dropped.
                if (imagesHolder.adapter.touchRouter != null) {
                    imagesHolder.adapter.touchRouter.accept(imagesHolder.imageViewPager.getAdapter(), imagesEvent);
                }
                break;
            case 20:
                SquareFeedAdapter.TopicBannerHolder bannerHolder = (SquareFeedAdapter.TopicBannerHolder) target;
                MotionEvent bannerEvent = (MotionEvent) value;
                if (bannerHolder.adapter.touchRouter != null) {
                    bannerHolder.adapter.touchRouter.accept(bannerHolder.bannerAdapter, bannerEvent);
                }
                break;
            case 21:
                PostCardToolBar cardToolBar = (PostCardToolBar) target;
                Integer cardPanelState = (Integer) value;
                // Kinds 21 and 22 share one rule. State 0 makes the icon INVISIBLE and any other
                // state makes it VISIBLE. Each change happens only from the opposite state, so an
                // icon set to GONE stays GONE.
                if (cardPanelState == 0) {
                    if (cardToolBar.emojiIcon.getVisibility() == View.VISIBLE) {
                        cardToolBar.emojiIcon.setVisibility(View.INVISIBLE);
                    }
                } else if (cardToolBar.emojiIcon.getVisibility() == View.INVISIBLE) {
                    cardToolBar.emojiIcon.setVisibility(View.VISIBLE);
                }
                break;
            case 22:
                PostToolBar postToolBar = (PostToolBar) target;
                Integer panelState = (Integer) value;
                if (panelState == 0) {
                    if (postToolBar.imageView.getVisibility() == View.VISIBLE) {
                        postToolBar.imageView.setVisibility(View.INVISIBLE);
                    }
                } else if (postToolBar.imageView.getVisibility() == View.INVISIBLE) {
                    postToolBar.imageView.setVisibility(View.VISIBLE);
                }
                break;
            case 23:
                InputPanelManager inputPanel = (InputPanelManager) target;
                String insertText = (String) value;
                // The text is inserted at the selection end. With a range selected, nothing is
                // replaced and the new text lands after the selection.
                inputPanel.inputField.getEditableText().insert(inputPanel.inputField.getSelectionEnd(), insertText);
                break;
            case 24:
                FriendListFragment friendList = (FriendListFragment) target;
                Boolean friendFlag = (Boolean) value;
                // Both calls fetch the friend list with the same badge runnable; only the second
                // argument follows the flag.
                if (!friendFlag) {
                    ApiClient.fetchFriendList(false, false, false, new UnreadBadgeRunnable(friendList, 1), null, null);
                } else {
                    ApiClient.fetchFriendList(false, true, false, new UnreadBadgeRunnable(friendList, 1), null, null);
                }
                break;
            case 25:
                LayoutListenerTask layoutTask = (LayoutListenerTask) target;
                Boolean layoutFlag = (Boolean) value;
                // scrollToTop is set whether or not the list exists. The UI-thread task is posted
                // only when the list is present.
                layoutTask.outer.scrollToTop = true;
                if (layoutTask.outer.contentAdapter != null) {
                    layoutTask.outer.activity.runOnUiThread(new ActionTask2(16, layoutTask));
                }
                break;
            case 26:
                KeywordListFragment keywordList = (KeywordListFragment) target;
                MotionEvent touchEvent = (MotionEvent) value;
                // Both ACTION_DOWN and ACTION_UP clear childTouching, while every other action,
                // such as ACTION_MOVE, leaves it as it is.
                if (touchEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    keywordList.viewPager.childTouching = false;
                } else if (touchEvent.getAction() == MotionEvent.ACTION_UP) {
                    keywordList.viewPager.childTouching = false;
                }
                break;
            case 27:
                HotListFragment hotList = (HotListFragment) target;
                Boolean hotLoaded = (Boolean) value;

                // Kind 27 and the default do nothing once the fragment is detached, that is, when
                // getActivity() returns null. A task is posted only when the load result disagrees
                // with the empty view: mode 1 after a failed load while the view is hidden, and
                // mode 2 after a successful load while it is shown. The other two combinations
                // post nothing.
                if (hotList.getActivity() != null) {
                    if (!hotLoaded && hotList.emptyView.getVisibility() != View.VISIBLE) {
                        hotList.getActivity().runOnUiThread(new ViewTask(hotList, 1));
                    } else if (hotLoaded && hotList.emptyView.getVisibility() == View.VISIBLE) {
                        hotList.getActivity().runOnUiThread(new ViewTask(hotList, 2));
                    }
                }
                break;
            default:
                // Every kind outside 0 through 27 lands here.
                NearbyFeedFragment nearbyFeed = (NearbyFeedFragment) target;
                Boolean nearbyLoaded = (Boolean) value;
                // Same rule as kind 27, with RefreshStateRunnable in place of ViewTask.
                if (nearbyFeed.getActivity() != null) {
                    if (!nearbyLoaded && nearbyFeed.emptyView.getVisibility() != View.VISIBLE) {
                        nearbyFeed.getActivity().runOnUiThread(new RefreshStateRunnable(nearbyFeed, 1));
                    } else if (nearbyLoaded && nearbyFeed.emptyView.getVisibility() == View.VISIBLE) {
                        nearbyFeed.getActivity().runOnUiThread(new RefreshStateRunnable(nearbyFeed, 2));
                    }
                }
                break;
        }
    }
}
