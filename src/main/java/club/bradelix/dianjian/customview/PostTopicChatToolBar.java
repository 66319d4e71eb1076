/*
 * Inflates a toolbar layout, keeps the state of two alignment icons, and routes taps on its
 * buttons. The inner ClickListener dispatches by view ID. It cycles inputMode through 1–5 and
 * reports it to onTxtHorizontalAlignChanged. It toggles alignMode between 1 and 2 when
 * onVerticalAlignIconClick allows it. It opens or closes the color, emoji and setting spaces
 * through the shared InputPanelManager, and runs optional runnables for the image, location and
 * voice buttons. The icon, controller and tool-space fields are public and are not bound in this
 * class, so they must be assigned before the update methods or the listener use them.
 */
package club.bradelix.dianjian.customview;

import app.listener.BaseClickListener;
import app.model.Callback;
import app.model.Condition;
import app.ui.InputPanelManager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import club.bradelix.dianjian.R;

/**
 * The lint check on non-constant resource IDs is suppressed because ClickListener switches on R.id
 * values.
 */
@SuppressLint("NonConstantResourceId")
public class PostTopicChatToolBar extends LinearLayout {
    /**
     * Shared with the click listener: its panelToId map gives each tool space's panel index, and
     * lastPanel tells which panel was shown last.
     */
    public InputPanelManager softKeyboardController;
    public VoiceRecorder voiceRecorder;

    // 水平对齐模式, 取值 1~5 循环切换
    public int inputMode = 1;
    // 垂直对齐模式, 取值 1 或 2
    public int alignMode = 2;

    /**
     * modeIcon shows inputMode and alignIcon shows alignMode; alignIcon's tag holds "disable"
     * while setAlignMode has it drawn disabled.
     */
    public ImageView modeIcon, alignIcon, badgeView;

    public EmojiToolSpace emojiToolSpace;
    public ColorPickerToolSpace colorPickerToolSpace;
    public SettingToolSpace settingToolSpace;

    public ImageView imgIcon;
    /**
     * Optional handlers; while one is null, its button does nothing.
     */
    public Runnable onImgIconClick, onVoiceIconClick, onLocationIconClick;

    /**
     * Receives the new inputMode, from 1 to 5, after each tap on the horizontal icon.
     */
    public Callback<Integer> onTxtHorizontalAlignChanged;
    /**
     * Its check() result decides whether a tap on the vertical icon toggles alignMode; while it is
     * null, the toggle is blocked.
     */
    public Condition onVerticalAlignIconClick;

    /**
     * Inflates the toolbar layout directly into this LinearLayout; none of the public view fields
     * are bound here.
     */
    public PostTopicChatToolBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs, 0);
        LayoutInflater.from(context).inflate(2131427422, this);
    }

    /**
     * Stores the mode and swaps modeIcon to one drawable for each value from 1 to 5; any other
     * value is stored but leaves the icon unchanged.
     */
    public final void updateModeIcon(int mode) {
        inputMode = mode;
        switch (mode) {
            case 1:
                modeIcon.setImageDrawable(getResources().getDrawable(2131165415));
                break;
            case 2:
                modeIcon.setImageDrawable(getResources().getDrawable(2131165413));
                break;
            case 3:
                modeIcon.setImageDrawable(getResources().getDrawable(2131165417));
                break;
            case 4:
                modeIcon.setImageDrawable(getResources().getDrawable(2131165416));
                break;
            case 5:
                modeIcon.setImageDrawable(getResources().getDrawable(2131165414));
        }
    }

    /**
     * Picks the alignIcon drawable for align 1 or for any other value, in its disabled or enabled
     * form, without touching the tag that setAlignMode reads.
     */
    public final void updateAlignIcon(int align, boolean disable) {
        alignMode = align;
        if (align == 1) {
            alignIcon.setImageDrawable(getResources().getDrawable(disable ? 2131165419 : 2131165418));
        } else {
            alignIcon.setImageDrawable(getResources().getDrawable(disable ? 2131165412 : 2131165411));
        }
    }

    /**
     * Uses the "disable" tag as the remembered state, so the icon is redrawn only when the
     * disabled flag flips. For example, with the tag null, setAlignMode(1, true) draws the
     * disabled align-1 icon and sets the tag, while a later setAlignMode(2, true) only stores 2.
     */
    public final void setAlignMode(int align, boolean disabled) {
        alignMode = align;
        if (disabled && !"disable".equals(alignIcon.getTag())) {
            if (alignMode == 1) {
                alignIcon.setImageDrawable(getResources().getDrawable(2131165419));
            } else {
                alignIcon.setImageDrawable(getResources().getDrawable(2131165412));
            }
        } else if (!disabled && "disable".equals(alignIcon.getTag())) {
            if (alignMode == 1) {
                alignIcon.setImageDrawable(getResources().getDrawable(2131165418));
            } else {
                alignIcon.setImageDrawable(getResources().getDrawable(2131165411));
            }
        }
        // The tag is written after the comparisons above, so they compare against the previous
        // state.
        if (disabled) {
            alignIcon.setTag("disable");
        } else {
            alignIcon.setTag(null);
        }
    }

    /**
     * The getters and setters below only expose or replace the public fields; a replaced handler
     * is used from the next click on.
     */
    public ColorPickerToolSpace getColorRcyToolSpace() {
        return colorPickerToolSpace;
    }

    public SettingToolSpace getSettingToolSpace() {
        return settingToolSpace;
    }

    public InputPanelManager getSoftKeyboardController() {
        return softKeyboardController;
    }

    public VoiceRecorder getVoiceRecorder() {
        return voiceRecorder;
    }

    public void setOnImgIconClick(Runnable onImgIconClick) {
        this.onImgIconClick = onImgIconClick;
    }

    public void setOnLocationIconClick(Runnable onLocationIconClick) {
        this.onLocationIconClick = onLocationIconClick;
    }

    public void setOnTxtHorizontalAlignChanged(Callback<Integer> onTxtHorizontalAlignChanged) {
        this.onTxtHorizontalAlignChanged = onTxtHorizontalAlignChanged;
    }

    public void setOnVerticalAlignIconClick(Condition onVerticalAlignIconClick) {
        this.onVerticalAlignIconClick = onVerticalAlignIconClick;
    }

    public void setOnVoiceIconClick(Runnable onVoiceIconClick) {
        this.onVoiceIconClick = onVoiceIconClick;
    }

    // 工具栏点击处理
    public final class ClickListener extends BaseClickListener {
        /**
         * Dispatches by the clicked view's ID and ignores unknown IDs. As an inner class, it reads
         * and changes the owning toolbar's fields directly.
         */
        @Override
        public final void onViewClick(View view) {
            switch (view.getId()) {
                case R.id.cv_post_tc_tb_align_horizontal_icon_iv:
                    // The pre-increment turns 5 into 6 and then wraps to 1, so successive taps
                    // give 1, 2, 3, 4, 5, 1.
                    if (++inputMode == 6) {
                        inputMode = 1;
                    }
                    updateModeIcon(inputMode);
                    if (onTxtHorizontalAlignChanged != null) {
                        onTxtHorizontalAlignChanged.accept(inputMode);
                    }
                    break;
                case R.id.cv_post_tc_tb_align_vertical_icon_iv:
                    // The condition is checked first, so a refused check leaves alignMode and its
                    // icon as they were; on success the icon is redrawn in its enabled form.
                    if (onVerticalAlignIconClick != null && onVerticalAlignIconClick.check()) {
                        if (alignMode == 1) {
                            alignMode = 2;
                        } else {
                            alignMode = 1;
                        }
                        updateAlignIcon(alignMode, false);
                    }
                    break;
                // 收起面板
                case R.id.cv_post_tc_tb_collapse_icon_iv:
                    // Index 0 is the closed state that lastPanel is compared against.
                    softKeyboardController.switchPanel(0);
                    break;
                // 颜色面板: 已显示时切回键盘, 否则切换到该面板
                case R.id.cv_post_tc_tb_color_picker_icon_iv: {
                    // colorPickerToolSpace must already have an entry in panelToId, because the
                    // looked-up value is unboxed into an int and compared with lastPanel.
                    int panelIndex = (Integer) softKeyboardController.panelToId.get(colorPickerToolSpace);
                    if (softKeyboardController.lastPanel != panelIndex) {
                        softKeyboardController.switchPanel(panelIndex);
                    } else {
                        softKeyboardController.showHint(null);
                    }
                    break;
                }
                // 表情面板: 已显示时切回键盘, 否则切换到该面板
                case R.id.cv_post_tc_tb_emoji_icon_iv: {
                    // Same lookup as for the color space; emojiToolSpace needs its own entry in
                    // panelToId.
                    int panelIndex = (Integer) softKeyboardController.panelToId.get(emojiToolSpace);
                    if (softKeyboardController.lastPanel != panelIndex) {
                        softKeyboardController.switchPanel(panelIndex);
                    } else {
                        softKeyboardController.showHint(null);
                    }
                    break;
                }
                case R.id.cv_post_tc_tb_img_icon_iv:
                    if (onImgIconClick != null) onImgIconClick.run();
                    break;
                case R.id.cv_post_tc_tb_location_icon_iv:
                    if (onLocationIconClick != null) onLocationIconClick.run();
                    break;
                // 设置面板: 已显示时收起, 否则切换到该面板
                case R.id.cv_post_tc_tb_setting_icon_iv: {
                    // Same lookup again, but a repeated tap passes 0 to switchPanel instead of
                    // calling showHint.
                    int panelIndex = (Integer) softKeyboardController.panelToId.get(settingToolSpace);
                    if (softKeyboardController.lastPanel != panelIndex) {
                        softKeyboardController.switchPanel(panelIndex);
                    } else {
                        softKeyboardController.switchPanel(0);
                    }
                    break;
                }
                case R.id.cv_post_tc_tb_voice_icon_iv:
                    if (onVoiceIconClick != null) onVoiceIconClick.run();
                    break;
                default:
                    break;
            }
        }
    }
}
