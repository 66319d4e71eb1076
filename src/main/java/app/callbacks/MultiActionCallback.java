/*
 * Dispatches one accept call to one of ten behaviours chosen by kind: cases 0 to 8, plus a default
 * that covers every other value. For each kind, target, extra and the accepted input must have the
 * types its branch casts them to, or accept fails with ClassCastException. Most branches react to
 * a Boolean or a value from an earlier async step, either by posting UI work with runOnUiThread or
 * by updating views directly. Case 3 ties a CommentAdapter's reply highlight to the chat input
 * layer and a scroll view.
 */
package app.callbacks;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import app.home.TopicChatFragment;
import app.model.Callback;
import app.model.Post;
import app.model.SquarePost;
import app.model.TopicChat;
import app.post.CommentAdapter;
import app.post.ConversationAdapter;
import app.post.ScrollTask;
import app.post.SquareFeedAdapter;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.activity.BaseActivity;
import club.bradelix.dianjian.activity.SelectTopicActivity;
import club.bradelix.dianjian.activity.TopicChatDetailActivity;
import club.bradelix.dianjian.customview.ChatInputLayer;
import club.bradelix.dianjian.customview.PostToolBar;

import org.json.JSONException;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import jp.wasabeef.glide.transformations.BlurTransformation;
import jp.wasabeef.glide.transformations.ColorFilterTransformation;

public final class MultiActionCallback implements Callback {
    public final Object target;
    public final Object extra;
    public final int kind;

    @Override
    public void accept(Object input) {
        switch (kind) {
            case 0:
                SelectTopicActivity activity = (SelectTopicActivity) target;
                String topic = (String) extra;
                Boolean result = (Boolean) input;
                // The UI update is deferred to the main thread, where IndexedRunnable selector 12
                // gets the activity, the Boolean result and the topic.
                activity.runOnUiThread(new IndexedRunnable(activity, result, topic, 12));
                break;
            case 1:
                TopicChatDetailActivity activity2 = (TopicChatDetailActivity) target;
                ImageView cover = (ImageView) extra;
                Bitmap bitmap = (Bitmap) input;
                // Blurs the bitmap with radius 25 at sampling 3, tints it with white at alpha 60
                // of 255, and loads the result into cover through DrawableTarget.
                Glide.with(activity2).load(bitmap)
                        .apply(new RequestOptions().transform(new BlurTransformation(25, 3), new ColorFilterTransformation(Color.argb(60, 255, 255, 255))))
                        .into(new TopicChatDetailActivity.DrawableTarget(cover));
                break;
            case 2:
                ConversationAdapter adapter = (ConversationAdapter) target;
                BaseActivity baseActivity = (BaseActivity) extra;
                Boolean successResult = (Boolean) input;
                // ActionTask2 selector 4 with the adapter is posted to the UI thread whatever the
                // Boolean was.
                baseActivity.runOnUiThread(new ActionTask2(4, adapter));
                break;
            case 3:
                CommentAdapter adapter2 = (CommentAdapter) target;
                View scrollView = (View) extra;
                Boolean openInput = (Boolean) input;
                // Nothing happens unless a reply position is pending. True highlights that row and
                // schedules a scroll; false clears the highlight and resets the reply state.
                if (adapter2.pendingReplyPos != null) {
                    if (openInput) {
                        // findViewHolderForAdapterPosition returns null for a row that is not laid
                        // out, and then no highlight or scroll happens.
                        adapter2.targetHolder = (CommentAdapter.CommentHolder) adapter2.recyclerView.findViewHolderForAdapterPosition(adapter2.pendingReplyPos);
                        if (adapter2.targetHolder != null) {
                            View targetPanel = adapter2.targetHolder.itemView;
                            adapter2.targetHolder.highlightLayer.setBackgroundColor(Color.argb(30, 0, 0, 0));
                            // When a different comment, compared by seq, was highlighted earlier,
                            // its id is cleared and the view tagged targeted turns transparent, so
                            // only one row stays marked.
                            if (adapter2.highlightedCommentId != null && !((Post) adapter2.dataList.get(adapter2.pendingReplyPos)).seq.equals(adapter2.highlightedCommentId)) {
                                adapter2.highlightedCommentId = null;
                                View oldView = adapter2.recyclerView.findViewWithTag("targeted");
                                if (oldView != null) {
                                    oldView.setBackgroundColor(Color.TRANSPARENT);
                                }
                            }
                            View toolBar = adapter2.inputLayer.getBottomView();
                            // post queues ScrollTask to run later on the UI thread with the row,
                            // the input layer's bottom view and the scroll view, after the current
                            // callback returns.
                            toolBar.post(new ScrollTask(adapter2, targetPanel, toolBar, scrollView, 0));
                        }
                    } else if (adapter2.targetHolder != null) {
                        // Closing the input resets state only when a row was highlighted:
                        // highlightedPosition -1 marks no row and the scroll view returns to the
                        // top.
                        adapter2.targetHolder.highlightLayer.setBackgroundColor(Color.TRANSPARENT);
                        adapter2.targetHolder = null;
                        adapter2.pendingReplyPos = null;
                        adapter2.highlightedPosition = -1;
                        scrollView.scrollTo(0, 0);
                    }
                }
                break;
            case 4:
                CommentAdapter adapter3 = (CommentAdapter) target;
                Callback<Boolean> sendCallback = (Callback<Boolean>) extra;
                Boolean sayHello = (Boolean) input;
                // highlighted is cleared before forwarding, so sendCallback runs with the flag
                // already false.
                adapter3.highlighted = false;
                sendCallback.accept(sayHello);
                break;
            case 5:
                SquareFeedAdapter adapter4 = (SquareFeedAdapter) target;
                SquarePost post = (SquarePost) extra;
                String memo = (String) input;
                try {
                    adapter4.postForward(post.getId(), memo, post.getForwardList(), post);
                } catch (JSONException e) {
                    // The JSONException from postForward is rethrown unchecked, since accept
                    // declares no checked exceptions.
                    throw new RuntimeException(e);
                }
                break;
            case 6:
                SquareFeedAdapter.PostHolder.PostActionListener actionListener = (SquareFeedAdapter.PostHolder.PostActionListener) target;
                SquarePost squarePost = (SquarePost) extra;
                Boolean isSuccess = (Boolean) input;
                // On failure, ActionTask2 selector 7 gets the post on the UI thread. In both
                // outcomes the static likeBusy flag, shared by every SquareFeedAdapter, is cleared
                // and loading is hidden.
                if (!isSuccess) {
                    actionListener.outerHolder.owner.activity.runOnUiThread(new ActionTask2(7, squarePost));
                }
                SquareFeedAdapter.likeBusy = false;
                actionListener.outerHolder.owner.activity.hideLoading();
                break;
            case 7:
                ChatInputLayer _this = (ChatInputLayer) target;
                ImageView voiceInput = (ImageView) extra;
                Boolean voiceInputFlag = (Boolean) input;
                if (voiceInputFlag) {
                    voiceInput.setImageDrawable(_this.getResources().getDrawable(R.drawable.chat_voice_input_switch_to_text));
                } else {
                    voiceInput.setImageDrawable(_this.getResources().getDrawable(R.drawable.chat_voice_input_switch_to_voice));
                }
                break;
            case 8:
                PostToolBar _this4 = (PostToolBar) target;
                ImageView thumbView = (ImageView) extra;
                Boolean isLike = (Boolean) input;
                if (isLike) {
                    thumbView.setImageDrawable(_this4.getResources().getDrawable(R.drawable.post_thumb_full));
                } else {
                    thumbView.setImageDrawable(_this4.getResources().getDrawable(R.drawable.post_thumb_empty));
                }
                break;
            default:
                TopicChatFragment fragment = (TopicChatFragment) target;
                TopicChat chat = (TopicChat) extra;
                Boolean realResult = (Boolean) input;
                // False posts ItemMenuAction selector 27. True removes the chat id from visitedIds
                // while holding the set's own lock.
                if (!realResult) {
                    fragment.activity.runOnUiThread(new ItemMenuAction(fragment, chat, 27));
                } else {
                    synchronized (fragment.visitedIds) {
                        fragment.visitedIds.remove(chat.id);
                    }
                }
                // When the adapter holds exactly 2 items, more cards are requested with both flags
                // false.
                if (fragment.adapter.items.size() == 2) {
                    fragment.requestCards(false, false);
                }
        }
    }

    public MultiActionCallback(Object target, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }
}
