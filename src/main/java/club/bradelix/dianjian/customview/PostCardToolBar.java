/*
 * Editing toolbar for a post card whose icons either run caller-supplied callbacks or switch input
 * panels through a shared InputPanelManager. Clicks arrive in PostCardToolBarClickListener, which
 * dispatches on view id. The emoji, color and setting icons look up their tool space's panel id in
 * the manager's panelToId map and open that panel, or act on it if it is already the last one. The
 * alignment icons cycle textAlignMode and verticalAlignMode and refresh their images. The views,
 * tool spaces and manager are public fields assigned from outside, and the listener uses the
 * manager without null checks.
 */
package club.bradelix.dianjian.customview;

import app.model.Callback;
import app.model.Condition;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import club.bradelix.dianjian.R;

import app.ui.InputPanelManager;

import app.listener.BaseClickListener;

public class PostCardToolBar extends LinearLayout {
    /**
     * 纵向文字对齐方式选择
     */
    public ImageView verticalAlignIcon;
    /**
     * 文字对齐方式选择
     */
    public ImageView textAlignIcon;
    /**
     * 话题图标点击事件
     */
    public Runnable onTopicIconClick;
    /**
     * 表情图标
     */
    public ImageView emojiIcon;
    /**
     * 定位图标点击事件
     */
    public Runnable onLocationIconClick;
    /**
     * 图片图标点击事件
     */
    public Runnable onImgIconClick;
    /**
     * At图标的点击事件
     */
    public Runnable onAtIconClick;
    /**
     * 表情栏
     */
    public EmojiToolSpace emojiToolSpace;
    /**
     * 颜色栏
     */
    public ColorPickerToolSpace colorRcyToolSpace;
    /**
     * 设置栏
     */
    public SettingToolSpace settingToolSpace;
    /**
     * 横向文字对齐方式改变时回调
     */
    public Callback<Integer> onTxtHorizontalAlignChanged;
    /**
     * 纵向文字对齐方式被点击
     */
    public Condition onVerticalAlignIconClick;
    /**
     * 键盘管理器
     */
    public InputPanelManager softKeyboardController;
    public static final int DEFAULT_ALIGN_MODE;

    static {
        DEFAULT_ALIGN_MODE = 0;
    }

    /**
     * 现在的横向文字对齐方式
     */
    public int textAlignMode = 1;
    /**
     * 现在的纵向文字对齐方式
     */
    public int verticalAlignMode = 1;

    public void setOnAtIconClick(Runnable runnable) {
        this.onAtIconClick = runnable;
    }

    public void setOnImgIconClick(Runnable runnable) {
        this.onImgIconClick = runnable;
    }

    public void setOnLocationIconClick(Runnable runnable) {
        this.onLocationIconClick = runnable;
    }

    public void setOnTopicIconClick(Runnable runnable) {
        this.onTopicIconClick = runnable;
    }

    public void setOnTxtHorizontalAlignChanged(Callback<Integer> callback) {
        this.onTxtHorizontalAlignChanged = callback;
    }

    public void setOnVerticalAlignIconClick(Condition condition) {
        this.onVerticalAlignIconClick = condition;
    }

    public PostCardToolBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, 0);
        // Only inflates the layout; the ImageView, tool-space and manager fields stay null until
        // assigned from outside.
        LayoutInflater.from(context).inflate(2131427418, this);
    }

    /**
     * 设置文字对齐方式
     *
     * @param mode 文字对齐方式标记
     */
    public final void setTextAlignMode(int mode) {
        // Modes 1 to 5 each pick a different drawable; any other value is still stored but leaves
        // the icon unchanged. textAlignIcon must already be assigned.
        textAlignMode = mode;
        switch (textAlignMode) {
            case 1:
                textAlignIcon.setImageDrawable(getResources().getDrawable(2131165415));
                break;
            case 2:
                textAlignIcon.setImageDrawable(getResources().getDrawable(2131165413));
                break;
            case 3:
                textAlignIcon.setImageDrawable(getResources().getDrawable(2131165417));
                break;
            case 4:
                textAlignIcon.setImageDrawable(getResources().getDrawable(2131165416));
                break;
            case 5:
                textAlignIcon.setImageDrawable(getResources().getDrawable(2131165414));
                break;
            default:

                break;
        }
    }

    public final void setVerticalAlignMode(int mode) {
        // Mode 1 shows one drawable and every other value shows the second, matching the 1/2
        // toggle in the click listener.
        verticalAlignMode = mode;
        switch (verticalAlignMode) {
            case 1:
                verticalAlignIcon.setImageDrawable(getResources().getDrawable(2131165418));
                break;
            default:
                verticalAlignIcon.setImageDrawable(getResources().getDrawable(2131165411));
                break;
        }
    }

    public ColorPickerToolSpace getColorRcyToolSpace() {
        return colorRcyToolSpace;
    }

    public SettingToolSpace getSettingToolSpace() {
        return settingToolSpace;
    }

    public InputPanelManager getSoftKeyboardController() {
        return softKeyboardController;
    }

    public final class PostCardToolBarClickListener extends BaseClickListener {

        @Override
        public final void onViewClick(View view) {
            // Dispatches on the clicked view's id; ids with no case are ignored.
            switch (view.getId()) {
                case R.id.emojiIcon:
                    // The unboxing cast needs emojiToolSpace registered in panelToId, otherwise it
                    // throws NullPointerException. A click while this panel is the last one shown
                    // calls showHint(null) instead of switching.
                    int emojiId = (Integer) softKeyboardController.panelToId.get(emojiToolSpace);
                    if (softKeyboardController.lastPanel != emojiId) {
                        softKeyboardController.switchPanel(emojiId);
                    } else {
                        softKeyboardController.showHint(null);
                    }
                    break;
                case R.id.cv_post_card_tb_img_icon_iv:
                    // Optional callbacks here and below are skipped when unset.
                    if (onImgIconClick != null) {
                        onImgIconClick.run();
                    }
                    break;
                case R.id.horizontalAlignIcon:
                    // Cycles 1 → 2 → 3 → 4 → 5 → 1, updates the icon, and then passes the new mode
                    // to the callback.
                    textAlignMode++;
                    if (textAlignMode == 6) {
                        textAlignMode = 1;
                    }
                    setTextAlignMode(textAlignMode);
                    if (onTxtHorizontalAlignChanged != null) {
                        onTxtHorizontalAlignChanged.accept(textAlignMode);
                    }
                    break;
                case R.id.verticalAlignIcon:
                    // The Condition can veto the click; when it is missing or returns false, the
                    // mode stays as it is.
                    if (onVerticalAlignIconClick == null || !onVerticalAlignIconClick.check()) {
                        return;
                    }

                    // Toggles between 1 and 2; any other stored value becomes 2.
                    if (verticalAlignMode == 1) {
                        verticalAlignMode = 2;
                    } else {
                        verticalAlignMode = 1;
                    }
                    setVerticalAlignMode(verticalAlignMode);
                    break;
                case R.id.locationIcon:
                    if (onLocationIconClick != null) {
                        onLocationIconClick.run();
                    }
                    break;
                case R.id.topicIcon:
                    if (onTopicIconClick != null) {
                        onTopicIconClick.run();
                    }
                    break;
                case R.id.atIcon:
                    if (onAtIconClick != null) {
                        onAtIconClick.run();
                    }
                    break;
                case R.id.colorIcon:
                    // Same open-or-showHint behaviour as the emoji icon, for the color tool space;
                    // it also needs colorRcyToolSpace registered in panelToId.
                    int colorPickerId = (Integer) softKeyboardController.panelToId.get(colorRcyToolSpace);
                    if (softKeyboardController.lastPanel != colorPickerId) {
                        softKeyboardController.switchPanel(colorPickerId);
                    } else {
                        softKeyboardController.showHint(null);
                    }
                    break;
                case R.id.settingIcon:
                    int settingId = (Integer) softKeyboardController.panelToId.get(settingToolSpace);
                    // A second click while the settings panel is the last one switches to panel 0,
                    // the same call actionIcon makes.
                    if (softKeyboardController.lastPanel != settingId) {
                        softKeyboardController.switchPanel(settingId);
                    } else {
                        softKeyboardController.switchPanel(0);
                    }
                    break;
                case R.id.actionIcon:
                    softKeyboardController.switchPanel(0);
                    break;
                default:
                    break;
            }
        }
    }
}
