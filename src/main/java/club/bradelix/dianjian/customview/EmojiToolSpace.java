/*
 * Inflates the emoji panel and exposes its emoji list, hot-emoji bar and delete icon, and
 * precomputes the grid metrics from the screen width: eight columns with equal gaps and edge
 * margins. A tap on the delete card runs the callback registered through setOnDelEmojiListener, if
 * any. The selection callback and the expanded, pendingReset and initialized flags are only stored
 * here.
 */
package club.bradelix.dianjian.customview;

import app.model.Callback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import club.bradelix.dianjian.R;

import app.net.ImageUtils;

public class EmojiToolSpace extends FrameLayout {
    public static final int ZERO = 0;
    public final LinearLayout hotEmojiBar;
    public final RecyclerView emojiList;
    public final ImageView delIcon;

    public final int columnCount;
    public final int itemPadding;
    public final int itemSpacing;
    public final int itemSize;

    public boolean expanded;
    public boolean pendingReset=false;
    public boolean initialized = false;

    public Callback<String> emojiSelectListener;
    public Runnable delEmojiCallback;

    public EmojiToolSpace(Context context, AttributeSet attributeSet) {
        super(context, attributeSet,0);
        float density = ImageUtils.getScreenDensity(context);
        LayoutInflater.from(context).inflate(R.layout.ui_cmmt_input_emoji,this);
        emojiList = findViewById(R.id.uci_emoji_list);
        hotEmojiBar = findViewById(R.id.uci_tools_box);
        delIcon = findViewById(R.id.uci_del);
        //layout initial
        columnCount = 8;
        itemPadding = (int) (15 * density);
        itemSpacing = itemPadding;
        // Screen width minus seven gaps and two edge margins, split over eight columns, e.g. width
        // 1080 at density 3 gives spacing 45 and (1080-315-90)/8 ≈ 84px.
        itemSize = (int) ((ImageUtils.getScreenWidth(getContext())-itemSpacing*(columnCount-1)- itemSpacing*2)/columnCount/1.0f);

        CardView delPanel = findViewById(R.id.uci_del_panel);
        //删除表情或文字
        delPanel.setOnClickListener(v -> {
            // Taps before a listener is set are ignored.
            if (delEmojiCallback != null) {
                delEmojiCallback.run();
            }
        });
    }

    public void setOnDelEmojiListener(Runnable listener) {
        this.delEmojiCallback = listener;
    }

    public void setOnSelectEmojiListener(Callback<String> listener) {
        this.emojiSelectListener = listener;
    }
}
