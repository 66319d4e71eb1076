/*
 * A chat input bar built by inflating a layout into a RelativeLayout. The constructor only
 * inflates, so the view, controller and activity fields must be assigned before clicks, layout
 * passes or setOverlayHidden use them. ToolAdapter shows the extra-tool grid, binding each label
 * to an icon through Glide. LayoutListener grows the input's scroll container as the text wraps.
 * ToolClickListener routes the emoji and more-tool icons to the InputPanelManager's panel
 * switching, and setOverlayHidden animates the send button in or out.
 */
package club.bradelix.dianjian.customview;

import android.content.Context;
import android.view.LayoutInflater;
import com.bumptech.glide.Glide;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.activity.BaseActivity;

import app.net.ImageUtils;

import app.ui.ChatInputSlideInListener;
import app.ui.ChatInputSlideOutListener;
import app.ui.ChatInputWidthListener;
import app.ui.InputPanelManager;

import app.listener.BaseClickListener;

import java.util.ArrayList;

public class ChatInputLayer extends RelativeLayout {

    public float density;

    public static final int DEFAULT_MODE = 0;

    /**
     * Line count that the scroll container was last sized for. It starts at 1 so a single-line
     * input triggers no resize.
     */
    public int lineCount = 1;

    public EditText editText;
    public ImageView voiceIcon;
    public ImageView attachIcon;
    public ScrollView inputScroll;
    public RecyclerView toolList;
    public TextView sendButton;
    public EmojiToolSpace emojiToolSpace;
    public VoiceRecorder voiceRecorder;
    public InputPanelManager softKeyboardController;
    public Runnable imgToolClickCallback;
    public Runnable voiceIconClickCallback;
    public BaseActivity activity;
    public SendButtonClickListener sendListener;
    public LayoutListener layoutListener;

    public int selectedTool = 0;

    public ChatInputLayer(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        // The layout is inflated with this view as its root, so its children are attached directly
        // to this RelativeLayout.
        View.inflate(context, 2131427411, this);
    }

    public String getInputContent() {
        return editText.getText().toString();
    }

    public InputPanelManager getSoftKeyboardController() {
        return softKeyboardController;
    }

    public ImageView getVoiceIcon() {
        return voiceIcon;
    }

    public VoiceRecorder getVoiceRecorder() {
        return voiceRecorder;
    }

    public void setOnImgToolIconClick(Runnable callback) {
        imgToolClickCallback = callback;
    }

    public void setOnPopUpListener(PopUpListener listener) {
    }

    public void setOnSendButtonClickListener(SendButtonClickListener listener) {
        sendListener = listener;
    }

    public void setOnVoiceIconClick(Runnable callback) {
        voiceIconClickCallback = callback;
    }

    public interface PopUpListener {

    }

    public interface SendButtonClickListener {

    }

    /**
     * The attach icon's visibility is the only state checked. Hiding when it is already GONE, or
     * showing when it is already VISIBLE, returns at once. Hiding runs ImageUtils.animateValue
     * from 0 to 55 dp (55 × density, e.g. 165 px at density 3) with mode-0 width and slide-in
     * listeners. Showing runs the reverse range with mode-1 and slide-out listeners. Both get the
     * send button's margin params.
     */
    public static void setOverlayHidden(ChatInputLayer layer, boolean dontOverlay) {
        if ((dontOverlay && layer.attachIcon.getVisibility() == View.GONE)
                || (!dontOverlay && layer.attachIcon.getVisibility() == View.VISIBLE))
            return;
        if (dontOverlay) {
            layer.attachIcon.setVisibility(View.GONE);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layer.sendButton.getLayoutParams();
            ImageUtils.animateValue(100, new int[] {0, (int) (55 * layer.density)},
                    new ChatInputWidthListener(layer, params, 0),
                    new ChatInputSlideInListener(layer, params));
        } else {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layer.sendButton.getLayoutParams();
            ImageUtils.animateValue(60, new int[] {(int) (55 * layer.density), 0},
                    new ChatInputWidthListener(layer, params, 1),
                    new ChatInputSlideOutListener(layer, params));
        }
    }

    public final class ToolAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public ArrayList<String> items;

        public ToolAdapter(ArrayList<String> items) {
            this.items = items;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView attaches the item view itself.
            return new ToolViewHolder(LayoutInflater.from(parent.getContext()).inflate(2131427478, parent, false));
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            String content = items.get(position);
            ((ToolViewHolder) holder).labelView.setText(content);
            // Labels are matched by exact string, and a label outside these four gets no icon
            // load.
            if (content.equals("照片")) {
                Glide.with(ChatInputLayer.this.activity).load(2131165295).into(((ToolViewHolder) holder).iconView);
            } else if (content.equals("拍摄")) {
                Glide.with(ChatInputLayer.this.activity).load(2131165294).into(((ToolViewHolder) holder).iconView);
            } else if (content.equals("语音通话")) {
                Glide.with(ChatInputLayer.this.activity).load(2131165297).into(((ToolViewHolder) holder).iconView);
            } else if (content.equals("位置")) {
                Glide.with(ChatInputLayer.this.activity).load(2131165296).into(((ToolViewHolder) holder).iconView);
            }
        }

        @Override
        public final int getItemCount() {
            return items.size();
        }

        public final class ToolViewHolder extends RecyclerView.ViewHolder {

            public ImageView iconView;
            public TextView labelView;

            public ToolViewHolder(View itemView) {
                super(itemView);
                iconView = itemView.findViewById(R.id.image_tool_icon);
                labelView = itemView.findViewById(R.id.text_tool_label);
                itemView.setOnClickListener(new BaseClickListener() {
                    @Override public final void onViewClick(View v) {
                        // The position is read at click time, so it reflects the item the holder
                        // is bound to now. Only the photo entry has an action, and it runs only
                        // when a callback is set.
                        String content = items.get(ToolViewHolder.this.getAdapterPosition());
                        if (content.equals("照片")) {
                            if (imgToolClickCallback != null) imgToolClickCallback.run();
                        } else if (content.equals("拍摄")) {
                        } else if (content.equals("语音通话")) {
                        } else if (content.equals("位置")) {
                        }
                    }
                });
            }
        }
    }

    public final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override public final void onGlobalLayout() {
            // This runs on every global layout pass. The early return on an unchanged count stops
            // the setLayoutParams below from triggering endless relayouts.
            int count = editText.getLineCount();
            if (count == lineCount) return;
            Rect rect = new Rect();
            int scrollHeight = 0;
            // 输入框最多按最后 4 行的高度展开
            int start = Math.max(count - 4, 0);
            for (int i = count - 1; i >= start; i--) {
                editText.getLineBounds(i, rect);
                scrollHeight += rect.height();
            }
            ViewGroup.LayoutParams params = inputScroll.getLayoutParams();
            // Vertical padding is added so the container fits the text lines plus the EditText's
            // own padding.
            params.height = editText.getPaddingBottom() + scrollHeight + editText.getPaddingTop();
            inputScroll.setLayoutParams(params);
            // The count is stored only after resizing, so the next pass skips work until the line
            // count changes again.
            lineCount = count;
        }
    }

    /**
     * One listener serves three icons and dispatches by view id.
     */
    public final class ToolClickListener extends BaseClickListener {
        @Override public final void onViewClick(View v) {
            int id = v.getId();
            if (id == R.id.cv_chat_input_layer_emoji_icon) {
                // The panel view must be registered in panelToId because the value is unboxed. If
                // that panel is not the last one shown, the controller switches to it. Otherwise
                // it calls showHint(null).
                int toolId = (Integer) softKeyboardController.panelToId.get(emojiToolSpace);
                if (softKeyboardController.lastPanel != toolId) {
                    softKeyboardController.switchPanel(toolId);
                } else softKeyboardController.showHint(null);
            } else if (id == R.id.cv_chat_input_layer_more_tool_icon) {
                int toolId = (Integer) softKeyboardController.panelToId.get(toolList);
                if (softKeyboardController.lastPanel != toolId) {
                    softKeyboardController.switchPanel(toolId);
                } else softKeyboardController.showHint(null);
            } else if (id == R.id.cv_chat_input_layer_voice_icon) {
                // The voice callback is optional, and a click with none set does nothing.
                if (voiceIconClickCallback != null) voiceIconClickCallback.run();
            }
        }
    }
}
