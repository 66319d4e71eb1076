/*
 * Runs one of six UI or persistence actions chosen by `type`, each reading the same four untyped
 * slots with its own casts. Type 0 finishes a carousel image download. Type 2 finishes a chat-list
 * image. Types 1 and 3 scroll a container so a comment area clears a reference view. Type 4 loads
 * a cover image. Any other type, which the `AndroidWebViewLibrary` constructor sets to 5, runs a
 * script in a WebView. Each branch needs the slots filled with the types it casts to, or it fails
 * with `ClassCastException`.
 */
package app.callbacks;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import club.bradelix.dianjian.activity.ChatImageCarouselActivity;
import club.bradelix.dianjian.activity.PostNoticeListActivity;
import club.bradelix.dianjian.base.DYApplication;
import club.bradelix.dianjian.customview.CircularImageView;
import club.bradelix.dianjian.service.AndroidWebViewLibrary;

import app.model.Activity2;
import app.model.Message2;
import app.model.Message3;
import app.post.ChatAdapter;
import app.post.SquareFeedAdapter;
import app.home.SquareFragment;
import app.net.ImageUtils;
import app.api.ScriptValueCallback;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import crash.report.UrlUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class ActionTask3 implements Runnable {
    public final int type;
    public final Object target;
    public final Object arg3;
    public final Object arg1;
    public final Object arg2;

    /**
     * Parameters come in the order target, arg1, arg2, arg3, type; the caller must match the slot
     * types the chosen branch casts to.
     */
    public ActionTask3(Object target, Object arg1, Object arg2, Object arg3, int type) {
        this.type = type;
        this.target = target;
        this.arg3 = arg3;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0: {
                // Slots for this branch are the activity, the message's extra JSON, the `Message2`
                // and the new file name held in `origin`.
                ChatImageCarouselActivity activity = (ChatImageCarouselActivity) target;
                JSONObject extra = (JSONObject) arg1;
                Message2 message = (Message2) arg2;
                String origin = (String) arg3;
                try {
                    extra.put("status", 2);
                } catch (JSONException e) {
                    // A `JSONException` from `put` is rethrown unchecked, so nothing after it runs
                    // and nothing is persisted.
                    throw new RuntimeException(e);
                }
                // The old text is read before it is overwritten, because both the queued UI
                // runnable and the file lookup below need the previous file name.
                String oldContent = message.text;
                message.text = origin;
                activity.runOnUiThread(
                        new IndexedRunnable(activity, oldContent, message, 5)
                );
                // Extra and text are saved under `msgId` only after the in-memory message already
                // holds `origin`, so the stored and shown values agree.
                UrlUtils.saveMessageExtra(message.msgId, extra.toString());
                UrlUtils.saveMessageText(message.msgId, origin);
                // Remove the file the message pointed to before
                File file = new File(DYApplication.getChatFileDir(activity.conversationId), oldContent);
                if (file.exists()) {
                    file.delete();
                }
                // The retry card is hidden only if it is visible, so a card set to GONE stays
                // GONE.
                if (activity.retryCard.getVisibility() == View.VISIBLE) {
                    activity.retryCard.setVisibility(View.INVISIBLE);
                }
                LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(DYApplication.appContext);
                // Listeners get the message id as "mid" and the new file name as "origin".
                Intent intent = new Intent("club.bradelix.dianjian.broadcast_local_chat_image_carousel_download_finish");
                intent.putExtra("mid", message.msgId);
                intent.putExtra("origin", origin);
                broadcaster.sendBroadcast(intent);
                return;
            }
            case 1: {
                PostNoticeListActivity.NoticeAdapter adapter = (PostNoticeListActivity.NoticeAdapter) target;
                View endView = (View) arg1;
                View commentDiv = (View) arg2;
                View scrollView = (View) arg3;
                // The value -1 marks the reference top as unmeasured; the first run caches
                // `endView`'s screen Y, and later runs reuse it even if `endView` has moved.
                if (adapter.lastLoadedPage == -1) {
                    int[] xy = new int[2];
                    endView.getLocationOnScreen(xy);
                    adapter.lastLoadedPage = xy[1];
                }
                int[] xy = new int[2];
                commentDiv.getLocationOnScreen(xy);
                int divTop = xy[1];
                // Example: cached top 800 and height 100 give a threshold of 900; with a
                // `commentDiv` top of 850, delta is -50 and the view scrolls to Y=50.
                int threshold = adapter.lastLoadedPage + endView.getHeight();
                int delta = divTop - threshold;
                // Scroll up when the view lies above the bottom of the reference view
                if (delta < 0) {
                    // `scrollTo` sets an absolute offset, so a repeat run with the same positions
                    // gives the same scroll, not an added one.
                    scrollView.scrollTo(0, -delta);
                }
                return;
            }
            case 2: {
                ChatAdapter adapter = (ChatAdapter) target;
                Message3 message3 = (Message3) arg1;
                String origin = (String) arg3;
                ChatAdapter.ImageHolder holder = (ChatAdapter.ImageHolder) arg2;
                try {
                    // Status 1 is written here, whereas the carousel branch writes 2.
                    message3.getExtra().put("status", 1);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                message3.content = origin;
                long msgId = message3.id;
                String extraStr = message3.getExtra().toString();
                UrlUtils.saveMessageExtra(msgId, extraStr);
                UrlUtils.saveMessageText(message3.id, message3.content);
                // The view update goes to the adapter's activity UI thread with the message and
                // holder, after both stores are written.
                adapter.activity.runOnUiThread(
                        new IndexedRunnable(adapter, message3, holder, 13)
                );
                return;
            }
            case 3: {
                SquareFeedAdapter adapter = (SquareFeedAdapter) target;
                View endView = (View) arg1;
                View commentDiv = (View) arg2;
                View scrollView = (View) arg3;
                // Same rule as type 1, with `scrollTarget` as the cached reference top and -1 as
                // unmeasured.
                if (adapter.scrollTarget == -1) {
                    int[] xy = new int[2];
                    endView.getLocationOnScreen(xy);
                    adapter.scrollTarget = xy[1];
                }
                int[] xy = new int[2];
                commentDiv.getLocationOnScreen(xy);
                int divTop = xy[1];
                int threshold = adapter.scrollTarget + endView.getHeight();
                int delta = divTop - threshold;
                // Scroll up when the view lies above the bottom of the reference view
                if (delta < 0) {
                    scrollView.scrollTo(0, -delta);
                }
                return;
            }
            case 4: {
                SquareFragment fragment = (SquareFragment) target;
                Activity2 data = (Activity2) arg1;
                CircularImageView coverImg = (CircularImageView) arg2;
                FrameLayout linkLayout = (FrameLayout) arg3;
                // The image URL is resolved from the activity id with "_11" appended; no
                // placeholder is passed, and the link layout is shown without waiting for the
                // load.
                ImageUtils.loadUgcImage(UrlUtils.resolveUrl(data.id + "_11"), fragment.getContext(), coverImg, null);
                linkLayout.setVisibility(View.VISIBLE);
                return;
            }
            default: {
                AndroidWebViewLibrary library = (AndroidWebViewLibrary) target;
                String js = (String) arg3;
                JSONObject data = (JSONObject) arg1;
                String cachedCode = (String) arg2;
                // Script text and data JSON are stored in the library, and only the returned
                // integer handles go into the generated call, so the raw strings are not embedded
                // in the script.
                int jsCode = library.putCallbackData(js);
                int dataCode = library.putCallbackData(data.toString());
                String script =
                        AndroidWebViewLibrary.buildJavascriptCall(cachedCode, jsCode, dataCode);
                // The callback gets both handles, with a mode of 3.
                library.webView.evaluateJavascript(
                        script, new ScriptValueCallback(library, jsCode, dataCode, 3));
            }
        }
    }

    /**
     * Fixes type 5, which reaches the default branch. Here `js` goes to arg3, `data` to arg1 and
     * `cachedCode` to arg2, matching that branch's casts.
     */
    public ActionTask3(AndroidWebViewLibrary library, String js, String cachedCode, JSONObject data) {
        this.type = 5;
        this.target = library;
        this.arg3 = js;
        this.arg1 = data;
        this.arg2 = cachedCode;
    }

    /**
     * Fixes type 2, with the message in arg1, the holder in arg2 and the new content in arg3.
     */
    public ActionTask3(ChatAdapter adapter, Message3 message3, String origin, ChatAdapter.ImageHolder holder) {
        this.type = 2;
        this.target = adapter;
        this.arg1 = message3;
        this.arg3 = origin;
        this.arg2 = holder;
    }
}
