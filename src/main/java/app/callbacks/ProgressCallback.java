/*
 * Acts as both an upload progress listener and a success callback, with kind choosing the branch
 * and deciding what target and value mean. For progress, kind 3 broadcasts chat file progress,
 * kind 4 forwards to a PairConsumer and any other kind updates a draft-post bar. For success, kind
 * 0 sends a card chat message, kind 1 refreshes a square feed item and any other kind refreshes a
 * comment panel. target is cast per branch, so a kind paired with the wrong target throws
 * ClassCastException.
 */
package app.callbacks;

import android.content.Intent;

import app.api.DraftPostBar;
import app.im.sync.MessageFactory;
import app.message.ChatMessage;
import app.model.Message3;
import app.model.PairConsumer;
import app.model.Post;
import app.model.SquarePost;
import app.net.HttpRequest;
import app.net.SuccessCallback;
import app.post.ItemUpdateTask;
import app.post.PostLoadRunnable;
import app.post.SquareFeedAdapter;
import app.ui.ActionRunnable;
import app.ui.CommentPanel;
import app.ui.CommentRunnable;
import club.bradelix.dianjian.activity.ChatActivity;
import club.bradelix.dianjian.base.DYApplication;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public final class ProgressCallback
        implements SuccessCallback, HttpRequest.ProgressListener {

    public final Object target;
    public final int kind;
    /**
     * Meaning depends on kind: the total size for the draft bar, the file length for kind 3, the
     * first PairConsumer argument, the id for createCardMessage in kind 0, or a row index for the
     * feed or panel.
     */
    public final long value;


    @Override
    public final void reportProgress(long current) {
        switch (kind) {
            default:
                DraftPostBar draftPostBar = (DraftPostBar) this.target;
                long total = this.value;
                DraftPostBar.DraftMessage message = new DraftPostBar.DraftMessage();
                // The sent fraction is scaled by 0.9; for example, 50 of 100 gives 0.5 * 0.9 =
                // 0.45. The division is done in float, so a total of 0 gives Infinity or NaN
                // rather than throwing.
                message.offset = current * 1.0f / total * 0.9;
                message.scale = 0.0;
                message.action = 1;
                message.imageType = 2;
                draftPostBar.sendUiMessage(message);
                break;
            case 3:
                Message3 msg = (Message3) this.target;
                long fileLength = this.value;
                // Only messages of type -126 report progress; the broadcast carries fid as cid,
                // the clientSeq, and both the total and transferred lengths.
                if (msg.type == -126) {

                    LocalBroadcastManager localBroadcaster = LocalBroadcastManager
                            .getInstance(DYApplication.appContext);
                    Intent intent = new Intent("club.bradelix.dianjian.broadcast_local_send_chat_file_progress");
                    intent.putExtra("cid", msg.fid);
                    intent.putExtra("clientSeq", msg.clientSeq);
                    intent.putExtra("fileLength", fileLength);
                    intent.putExtra("transferredLength", current);
                    localBroadcaster.sendBroadcast(intent);
                }
                break;
            case 4:
                PairConsumer consumer = (PairConsumer) this.target;
                long done = this.value;
                if (consumer != null) {
                    // value goes first and the reported count second; a null consumer makes
                    // progress a no-op.
                    consumer.accept(done, current);
                }
                break;
        }
    }


    public ProgressCallback(int k, Object o, long v) {
        this.kind = k;
        this.target = o;
        this.value = v;
    }


    @Override
    public final void onSuccess(Object result) {
        switch (kind) {
            case 0:
                ChatActivity.ChatClickListener holder = (ChatActivity.ChatClickListener) this.target;
                long dbId = this.value;
                // result is cast to Integer here, so any other result type throws
                // ClassCastException.
                Message3 message = MessageFactory.createCardMessage(
                        holder.chatActivity.session.uid,
                        dbId,
                        (Integer) result,
                        0,
                        null
                );
                LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(holder.chatActivity);
                Intent intent = new Intent("club.bradelix.dianjian.broadcast_local_im");
                intent.putExtra("event", 7);
                intent.putExtra("reqConInfo", true);
                // The broadcast (event 7, reqConInfo true) is sent before ChatMessageTask kind 1
                // shows the message through runOnUiThread.
                ChatMessage.putMessageExtras(intent, message, 0);
                localBroadcaster.sendBroadcast(intent);
                holder.chatActivity.runOnUiThread(
                        new ChatMessageTask(holder, message, 1)
                );
                break;
            case 1:
                SquareFeedAdapter adapter = (SquareFeedAdapter) this.target;
                long index = this.value;
                SquarePost post = (SquarePost) result;
                // A null result runs PostLoadRunnable kind 2 for the index, and a post runs
                // ItemUpdateTask kind 1 with it, both through runOnUiThread.
                if (post == null) {
                    adapter.activity.runOnUiThread(
                            new PostLoadRunnable(adapter, index, 2)
                    );
                } else {
                    adapter.activity.runOnUiThread(
                            new ItemUpdateTask(adapter, post, 1)
                    );
                }
                break;
            default:
                CommentPanel panel = (CommentPanel) this.target;
                long index2 = this.value;
                Post post2 = (Post) result;
                // Same split for the comment panel: ActionRunnable for a null post, and
                // CommentRunnable with the post otherwise.
                if (post2 == null) {
                    panel.activity.runOnUiThread(
                            new ActionRunnable(panel, index2, 1)
                    );
                } else {
                    panel.activity.runOnUiThread(
                            new CommentRunnable(panel, post2, 1)
                    );
                }
                break;
        }
    }

}
