/*
 * Applies each frame of a ValueAnimator to one of many screens, chosen by the kind given to the
 * constructor. The untyped target is cast to the class that kind expects, so a kind paired with
 * the wrong object throws ClassCastException on the first frame. Integer kinds move margins or
 * scroll offsets, and Float kinds rotate icons or set alpha, so the animator must produce the
 * matching boxed type. Two kinds stop their own animator when the row no longer shows the item
 * that is playing.
 */
package app.callbacks;

import android.animation.ValueAnimator;

import club.bradelix.dianjian.activity.PhotoDetailActivity;
import club.bradelix.dianjian.activity.PostTopicChatActivity;
import club.bradelix.dianjian.activity.PostVoiceActivity;
import club.bradelix.dianjian.activity.PostVoiceDraftActivity;
import club.bradelix.dianjian.activity.RecUserActivity;
import club.bradelix.dianjian.activity.ThirdPersonMineActivity;
import club.bradelix.dianjian.activity.TopicChatDetailActivity;
import club.bradelix.dianjian.activity.TopicChatDraftActivity;
import club.bradelix.dianjian.activity.TopicChatListActivity;
import club.bradelix.dianjian.activity.TopicDetailActivity;
import club.bradelix.dianjian.activity.WebViewActivity;
import club.bradelix.dianjian.customview.VPFrameLayoutWithElasticEdge;
import club.bradelix.dianjian.customview.VoiceRecorder;

import app.api.AudioPlayer;
import app.home.MineFragment;
import app.home.TopicChatFragment;
import app.post.FadeHelper;
import app.post.SquareFeedAdapter;
import app.ui.InputPanelManager;
import app.ui.PostMenu;
import app.ui.SwipeTouchHandler;

public final class AnimatorUpdateDispatcher implements ValueAnimator.AnimatorUpdateListener {
    // selects which target the animated value is applied to
    public final int kind;
    /**
     * Kept as Object so one listener class can serve activities, adapters, view holders, views and
     * fragments alike.
     */
    public final Object target;

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        switch (kind) {
            case 0: {
                PhotoDetailActivity.PhotoAdapter.PhotoViewHolder holder = (PhotoDetailActivity.PhotoAdapter.PhotoViewHolder) target;
                // getClass() is only a null check here: a null target throws NullPointerException
                // before any layout is changed.
                holder.getClass();
                int animatedValue = (Integer) animation.getAnimatedValue();
                // With value 40 the top bar gets topMargin -40, and the bottom bar copies it as
                // bottomMargin -40, so both bars slide off screen by the same amount.
                holder.adapter.activity.topBarParams.topMargin = -animatedValue;
                holder.adapter.activity.topBar.setLayoutParams(holder.adapter.activity.topBarParams);
                holder.adapter.activity.bottomBarParams.bottomMargin = holder.adapter.activity.topBarParams.topMargin;
                holder.adapter.activity.bottomBar.setLayoutParams(holder.adapter.activity.bottomBarParams);
                return;
            }
            case 1: {
                PostTopicChatActivity.ViewClickListener listener = (PostTopicChatActivity.ViewClickListener) target;
                listener.getClass();
                float animatedValue2 = (Float) animation.getAnimatedValue();
                // This is an absolute rotation in degrees, so the icon shows the current angle
                // even if frames are skipped.
                listener.activity.playView.setRotation(animatedValue2);
                return;
            }
            case 2: {
                PostVoiceActivity.ClickHandler handler = (PostVoiceActivity.ClickHandler) target;
                handler.getClass();
                float animatedValue3 = (Float) animation.getAnimatedValue();
                handler.activity.voicePlayIcon.setRotation(animatedValue3);
                return;
            }
            case 3: {
                PostVoiceDraftActivity.DraftAdapter.DraftViewHolder holder2 = (PostVoiceDraftActivity.DraftAdapter.DraftViewHolder) target;
                holder2.getClass();
                float animatedValue4 = (Float) animation.getAnimatedValue();
                holder2.playIcon.setRotation(animatedValue4);
                return;
            }
            case 4: {
                RecUserActivity activity = (RecUserActivity) target;
                // The margin only takes effect after the params are set back on the header view.
                activity.headerParams.rightMargin = (Integer) animation.getAnimatedValue();
                activity.headerLayout.setLayoutParams(activity.headerParams);
                return;
            }
            case 5: {
                RecUserActivity.UserAdapter.UserViewHolder holder3 = (RecUserActivity.UserAdapter.UserViewHolder) target;
                int i2 = RecUserActivity.UserAdapter.UserViewHolder.DEFAULT_ZERO;
                int position = holder3.getAdapterPosition();
                // This is -1 once the holder is detached. Only a holder still showing the playing
                // uid keeps its animator running.
                if (position != -1 && holder3.adapter.dataList.get(position).getUid() == holder3.adapter.activity.playingUid) {
                    float animatedValue5 = (Float) animation.getAnimatedValue();
                    // The rotation goes to the holder the activity reports as current, not to
                    // holder3. A recycled view therefore never spins the wrong row.
                    RecUserActivity.UserAdapter.UserViewHolder currentHolder = holder3.adapter.activity.currentHolder();
                    if (currentHolder == null) {
                        return;
                    }
                    AudioPlayer player = holder3.adapter.activity.player;
                    // While the player is missing or paused, the animator keeps ticking, but the
                    // avatar stays still.
                    if (player == null || !player.isPlaying()) {
                        return;
                    }
                    currentHolder.avatarView.setRotation(animatedValue5);
                    return;
                }
                // Pausing rather than cancelling lets the same animator be resumed later.
                holder3.rotateAnimator.pause();
                return;
            }
            case 6: {
                ThirdPersonMineActivity.PagerScrollCallback callback = (ThirdPersonMineActivity.PagerScrollCallback) target;
                callback.getClass();
                int animatedValue6 = (Integer) animation.getAnimatedValue();
                callback.containerParams.bottomMargin = animatedValue6;
                callback.activity.gifContainer.setLayoutParams(callback.containerParams);
                // scrollBy is relative, so each frame scrolls the list by the whole current value,
                // not by the change since the last frame.
                callback.activity.postRecycler.scrollBy(0, animatedValue6);
                return;
            }
            case 7: {
                TopicChatDetailActivity.ClickHandler handler2 = (TopicChatDetailActivity.ClickHandler) target;
                handler2.getClass();
                float animatedValue7 = (Float) animation.getAnimatedValue();
                handler2.activity.playIcon.setRotation(animatedValue7);
                return;
            }
            case 8: {
                TopicChatDraftActivity.DraftAdapter.DraftViewHolder holder4 = (TopicChatDraftActivity.DraftAdapter.DraftViewHolder) target;
                int position2 = holder4.getAdapterPosition();
                // This mirrors kind 5 for drafts, matching by draft id instead of uid. The check
                // runs before the animated value is read.
                if (position2 == -1 || holder4.adapter.dataList.get(position2).id != holder4.adapter.activity.playingDraftId) {
                    holder4.rotationAnimator.pause();
                    return;
                }
                float animatedValue8 = (Float) animation.getAnimatedValue();
                TopicChatDraftActivity.DraftAdapter.DraftViewHolder findPlayingHolder = holder4.adapter.activity.findPlayingHolder();
                if (findPlayingHolder == null) {
                    return;
                }
                AudioPlayer player2 = holder4.adapter.activity.player;
                if (player2 == null || !player2.isPlaying()) {
                    return;
                }
                findPlayingHolder.playIcon.setRotation(animatedValue8);
                return;
            }
            case 9: {
                TopicChatListActivity.ChatListAdapter.ChatViewHolder holder5 = (TopicChatListActivity.ChatListAdapter.ChatViewHolder) target;
                int i4 = TopicChatListActivity.ChatListAdapter.ChatViewHolder.DEFAULT_VALUE;
                holder5.getClass();
                float animatedValue9 = (Float) animation.getAnimatedValue();
                holder5.playIcon.setRotation(animatedValue9);
                return;
            }
            case 10: {
                TopicDetailActivity activity2 = (TopicDetailActivity) target;
                // The value becomes the top margin of the content layout, moving the list down
                // from the top.
                activity2.listMarginParams.topMargin = (Integer) animation.getAnimatedValue();
                activity2.contentLayout.setLayoutParams(activity2.listMarginParams);
                return;
            }
            case 11: {
                WebViewActivity activity3 = (WebViewActivity) target;
                // This raises the voice layout from the bottom by the animated number of pixels.
                activity3.voiceLayoutParams.bottomMargin = (Integer) animation.getAnimatedValue();
                activity3.voiceLayout.setLayoutParams(activity3.voiceLayoutParams);
                return;
            }
            case 12: {
                FadeHelper.FadeListener listener2 = (FadeHelper.FadeListener) target;
                listener2.getClass();
                int intValue = (Integer) animation.getAnimatedValue();
                // The Integer is widened to float for setAlpha, so the animator's values are used
                // as alpha directly.
                listener2.outer.fadeView.setAlpha(intValue);
                return;
            }
            case 13: {
                FadeHelper.BaseClickListener listener3 = (FadeHelper.BaseClickListener) target;
                listener3.getClass();
                int intValue2 = (Integer) animation.getAnimatedValue();
                listener3.outer.fadeView.setAlpha(intValue2);
                return;
            }
            case 14: {
                SquareFeedAdapter adapter = (SquareFeedAdapter) target;
                // This slides the toolbar horizontally by its right margin.
                adapter.toolbarParams.rightMargin = (Integer) animation.getAnimatedValue();
                adapter.toolbar.setLayoutParams(adapter.toolbarParams);
                return;
            }
            case 15: {
                PostMenu menu = (PostMenu) target;
                menu.menuParams.bottomMargin = (Integer) animation.getAnimatedValue();
                menu.menuView.setLayoutParams(menu.menuParams);
                return;
            }
            case 16: {
                InputPanelManager manager = (InputPanelManager) target;
                manager.toolbarLayoutParams.bottomMargin = (Integer) animation.getAnimatedValue();
                // This writes the toolbar params onto rootView, so the whole panel moves with the
                // bottom margin.
                manager.rootView.setLayoutParams(manager.toolbarLayoutParams);
                return;
            }
            case 17: {
                SwipeTouchHandler handler3 = (SwipeTouchHandler) target;
                // setScrollX is absolute, unlike the scrollBy in kinds 6 and 20.
                handler3.target.setScrollX((Integer) animation.getAnimatedValue());
                return;
            }
            case 18: {
                VPFrameLayoutWithElasticEdge view = (VPFrameLayoutWithElasticEdge) target;
                int num = VPFrameLayoutWithElasticEdge.DEFAULT_VALUE;
                view.getClass();
                view.setScrollX((Integer) animation.getAnimatedValue());
                return;
            }
            case 19: {
                VoiceRecorder recorder = (VoiceRecorder) target;
                int state = VoiceRecorder.DEFAULT_STATE;
                recorder.getClass();
                // offset is truncated to whole pixels before moving the side buttons
                float animatedValue10 = (int) (((Integer) animation.getAnimatedValue()).intValue() * recorder.density);
                // With value 10 and density 2.0, the offset is 20, so cancel moves to (sideButtonX
                // - 12, sideButtonY + 20) and confirm to (sideButtonX + 12, sideButtonY + 20). The
                // buttons spread apart symmetrically as they drop.
                recorder.cancelButton.setY(recorder.sideButtonY + animatedValue10);
                recorder.cancelButton.setX(recorder.sideButtonX - ((3.0f * animatedValue10) / 5.0f));
                recorder.confirmButton.setY(recorder.sideButtonY + animatedValue10);
                recorder.confirmButton.setX(recorder.sideButtonX + ((3.0f * animatedValue10) / 5.0f));
                return;
            }
            case 20: {
                MineFragment.BottomPullCallback callback2 = (MineFragment.BottomPullCallback) target;
                callback2.getClass();
                int animatedValue11 = (Integer) animation.getAnimatedValue();
                callback2.containerParams.bottomMargin = animatedValue11;
                callback2.fragment.bottomView.setLayoutParams(callback2.containerParams);
                // The fragment version of kind 6: the same margin and the same whole-value scroll
                // per frame.
                callback2.fragment.contentRecyclerView.scrollBy(0, animatedValue11);
                return;
            }
            default: {
                // Every kind above 20 or below 0 is treated as a disc holder.
                TopicChatFragment.ChatAdapter.CardViewHolder holder6 = (TopicChatFragment.ChatAdapter.CardViewHolder) target;
                holder6.getClass();
                float animatedValue12 = (Float) animation.getAnimatedValue();
                holder6.discIcon.setRotation(animatedValue12);
                return;
            }
        }
    }

    /**
     * Both fields are final, so each listener is bound to one kind and target for its whole life.
     */
    public AnimatorUpdateDispatcher(int kind, Object obj) {
        this.kind = kind;
        this.target = obj;
    }
}
