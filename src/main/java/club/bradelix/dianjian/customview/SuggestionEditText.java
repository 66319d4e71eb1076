/*
 * An EditText that limits search callbacks to at most one every 300 ms using a Handler on the
 * creating thread. SearchHandler treats a message with arg1 0 as new text and arg1 1 as its own
 * delayed retry. It searches at once when 300 ms have passed since the last search; otherwise it
 * posts a retry for the end of that window, and the retry searches with the newest queued text.
 * Empty text clears the queue and reports an empty search immediately. onSearchListener must be
 * set before messages arrive.
 */
package club.bradelix.dianjian.customview;

import app.model.Callback;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.Date;
import java.util.LinkedList;

public class SuggestionEditText extends AppCompatEditText {
    public SearchHandler searchHandler = new SearchHandler();
    public Callback<String> onSearchListener;
    public volatile String lastText;

    public SuggestionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new SuggestionTextWatcher(this));
    }

    /**
     * @param onSearchListener 在输入停顿时或连续的前后两次搜索时间大于300毫秒时返回对应输入框文本
     */
    public void setOnSearch(Callback<String> onSearchListener) {
        this.onSearchListener = onSearchListener;
    }

    public final class SearchHandler extends Handler {
        public LinkedList<String> pendingQueries = new LinkedList<>();
        public long lastSearchTime;

        //300毫秒频率过滤
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            long nowTime = new Date().getTime();
            // A positive wait means less than 300 ms since the last search. With the last search
            // at 1000 and now 1120, the retry is posted for 180 ms later.
            long waitTime = lastSearchTime + 300 - nowTime;
            String query = msg.obj.toString();
            // The else below pairs with the inner length check, and the else if pairs with the
            // arg1 check.
            if (msg.arg1 == 0)
                if (query.length() > 0)
                    pendingQueries.addFirst(query);
                else {
                    // An empty query is reported at once and does not update lastSearchTime.
                    pendingQueries.clear();
                    onSearchListener.accept("");
                    return;
                }
            else if (pendingQueries.isEmpty()) return;
            if (waitTime <= 0) {
                // Newer text is added at the front, so this searches with the latest. If "a", "ab"
                // and "abc" arrive inside one window, each posts a retry; the first retry searches
                // "abc" and clears the queue, and the others find it empty and stop at the arg1
                // check.
                String target = pendingQueries.peekFirst();
                if (target != null) {
                    pendingQueries.clear();
                    query = target;
                }
                onSearchListener.accept(query);
                lastSearchTime = nowTime;
            } else {
                Message newMsg = Message.obtain();
                newMsg.obj = query;
                newMsg.arg1 = 1;
                sendMessageDelayed(newMsg, waitTime);
            }
        }
    }
}
