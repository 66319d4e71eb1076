/*
 * Runs one of three list actions, chosen by kind. Kind 0 and the default branch bring an anchor
 * view fully into a RecyclerView and then start an ActionTask3 animation on the anchor, content
 * and overlay views. The post-notice list uses ActionTask3 kind 1 and the square feed uses kind 3.
 * Kind 1 finishes a downloaded voice message: it updates the message's extra data and content,
 * stores both and hands the message to a DeliverTask on the UI thread. The four Object fields are
 * cast differently per kind, so callers must pass matching types.
 */
package app.callbacks;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.model.Message3;
import app.post.ChatAdapter;
import app.post.DeliverTask;
import app.post.SquareFeedAdapter;
import club.bradelix.dianjian.activity.PostNoticeListActivity;
import crash.report.UrlUtils;

import org.json.JSONException;

public final class PostDispatchRunnable implements Runnable
{
    public final int kind;
    public final Object target;
    public final Object anchor;
    public final Object content;
    public final Object overlay;
    /**
     * Adapter position of the item. It serves as the scroll target and is passed on to
     * DeliverTask.
     */
    public final int position;

    public PostDispatchRunnable(Object target, Object anchor, Object content, Object overlay, int position, int kind)
    {
        this.kind = kind;
        this.target = target;
        this.anchor = anchor;
        this.content = content;
        this.overlay = overlay;
        this.position = position;
    }

    @Override
    public final void run()
    {
        switch (kind)
        {
            case 0:
            {
                PostNoticeListActivity.NoticeAdapter adapter = (PostNoticeListActivity.NoticeAdapter) target;
                View anchor = (View) this.anchor;
                View content = (View) this.content;
                View overlay = (View) this.overlay;
                int adapterPosition = position;
                LinearLayoutManager llm = (LinearLayoutManager) adapter.recyclerView.getLayoutManager();
                int height = anchor.getHeight();
                int listHeight = adapter.recyclerView.getHeight();
                // set to 1 when the anchor is already fully visible and no scroll is needed
                int newTop2 = 0;
                int newTop = anchor.getTop();
                // A view taller than the list, or one whose bottom runs past it, is aligned to the
                // list bottom. With a list 1000 high, a top of 800 and a height of 300, the offset
                // becomes 700. With a height of 1200 it becomes -200, and the top of the view
                // stays cut off.
                if (height > listHeight || (anchor.getTop() + height) > listHeight)
                {
                    newTop = listHeight - height;
                }
                else if (anchor.getTop() < 0)
                {
                    // A view cut off at the top is aligned to the list top.
                    newTop = 0;
                }
                else
                {
                    newTop2 = 1;
                }
                // ActionTask3 kind 1 is the post-notice animation.
                Runnable startAnimation = new ActionTask3(
                        adapter, anchor, content, overlay, 1);
                if (newTop2 != 0)
                {
                    startAnimation.run();
                }
                else
                {
                    // After scrolling, the animation is posted to the list, so it runs on a later
                    // turn of the UI loop, after the scroll has been applied.
                    llm.scrollToPositionWithOffset(adapterPosition, newTop);
                    adapter.recyclerView.post(startAnimation);
                }
                break;
            }
            case 1:
            {
                ChatAdapter chatAdapter = (ChatAdapter) target;
                Message3 message = (Message3) anchor;
                String filePath = (String) content;
                ChatAdapter.VoiceHolder voiceHolder = (ChatAdapter.VoiceHolder) overlay;
                int adapterPosition = position;
                chatAdapter.getClass();
                boolean autoPlay;
                try
                {
                    // Status 1 is written into the extra before the autoPlay flag is read.
                    message.getExtra().put("status", 1);

                    // autoPlay is a one-shot flag: it is read and then removed, so the saved extra
                    // no longer carries it. When it is absent, the value is false.
                    if (message.getExtra().has("autoPlay"))
                    {
                        autoPlay = message.getExtra().getBoolean("autoPlay");
                        message.getExtra().remove("autoPlay");
                    }
                    else
                    {
                        autoPlay = false;
                    }
                }
                catch (JSONException e)
                {
                    throw new RuntimeException(e);
                }
                // The message content becomes the local file path. The extra and the content are
                // saved separately under the message id.
                message.content = filePath;
                UrlUtils.saveMessageExtra(message.id, message.getExtra().toString());
                UrlUtils.saveMessageText(message.id, message.content);
                // DeliverTask receives the autoPlay value and the adapter position and does its
                // work on the UI thread.
                chatAdapter.activity.runOnUiThread(new DeliverTask(chatAdapter, message, voiceHolder, autoPlay, adapterPosition));
                break;
            }
            default:
            {
                SquareFeedAdapter adapter = (SquareFeedAdapter) this.target;
                View anchor = (View) this.anchor;
                View content = (View) this.content;
                View overlay = (View) this.overlay;
                int adapterPosition = position;
                LinearLayoutManager llm = (LinearLayoutManager) adapter.recyclerView.getLayoutManager();
                int height = anchor.getHeight();
                int listHeight = adapter.recyclerView.getHeight();
                // set to 1 when the anchor is already fully visible and no scroll is needed
                int newTop2 = 0;
                int newTop = anchor.getTop();
                // Same placement rule as kind 0; only the adapter type and ActionTask3 kind 3
                // differ.
                if (height > listHeight || (anchor.getTop() + height) > listHeight)
                {
                    newTop = listHeight - height;
                }
                else if (anchor.getTop() < 0)
                {
                    newTop = 0;
                }
                else
                {
                    newTop2 = 1;
                }
                Runnable startAnimation = new ActionTask3(adapter, anchor, content, overlay, 3);
                if (newTop2 != 0)
                {
                    startAnimation.run();
                }
                else
                {
                    llm.scrollToPositionWithOffset(adapterPosition, newTop);
                    adapter.recyclerView.post(startAnimation);
                }
                break;
            }
        }
    }
}
