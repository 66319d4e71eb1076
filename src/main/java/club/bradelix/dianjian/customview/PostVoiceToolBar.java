/*
 * Inflates a voice-post toolbar and routes taps on its buttons. The inner ClickListener runs the
 * optional runnable for the at, image, location, topic or voice button. It closes all panels with
 * index 0 and toggles the setting space through the shared InputPanelManager.
 * softKeyboardController and settingToolSpace are public and are not bound in this class, so they
 * must be assigned before a collapse or setting tap is handled.
 */
package club.bradelix.dianjian.customview;

import app.listener.BaseClickListener;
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

// 发布语音聊天的底部视图
@SuppressLint("NonConstantResourceId")
public class PostVoiceToolBar extends LinearLayout {
    /**
     * The listener reads lastPanel and panelToId on this controller to decide whether the setting
     * space is open.
     */
    public InputPanelManager softKeyboardController;
    public VoiceRecorder voiceRecorder;

    public SettingToolSpace settingToolSpace;

    public ImageView voiceIcon, playStateView;
    /**
     * Each runnable may be null; its button then does nothing.
     */
    public Runnable onTopicIconClick, onImgIconClick, onAtIconClick, onVoiceIconClick, onLocationIconClick;

    /**
     * Inflates the layout into this view; the public fields are not bound here.
     */
    public PostVoiceToolBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs, 0);
        LayoutInflater.from(context).inflate(2131427424, this);
    }

    // 获取控件
    public SettingToolSpace getSettingToolSpace() {
        return settingToolSpace;
    }

    public InputPanelManager getSoftKeyboardController() {
        return softKeyboardController;
    }

    public VoiceRecorder getVoiceRecorder() {
        return voiceRecorder;
    }
    // 获取控件结束

    // 设置处理流程
    public void setOnAtIconClick(Runnable onAtIconClick) {
        this.onAtIconClick = onAtIconClick;
    }

    public void setOnImgIconClick(Runnable onImgIconClick) {
        this.onImgIconClick = onImgIconClick;
    }

    public void setOnLocationIconClick(Runnable onLocationIconClick) {
        this.onLocationIconClick = onLocationIconClick;
    }

    public void setOnTopicIconClick(Runnable onTopicIconClick) {
        this.onTopicIconClick = onTopicIconClick;
    }

    public void setOnVoiceIconClick(Runnable onVoiceIconClick) {
        this.onVoiceIconClick = onVoiceIconClick;
    }
    // 设置处理流程结束

    // 工具栏点击处理
    public final class ClickListener extends BaseClickListener {
        /**
         * Matches the clicked view's ID; IDs that are not listed fall through to default and do
         * nothing.
         */
        @Override
        public final void onViewClick(View view) {
            switch (view.getId()) {
                case R.id.post_voice_tool_at:
                    if (onAtIconClick != null) onAtIconClick.run();
                    break;
                // 收起面板
                case R.id.cv_post_voice_tb_collapse_icon_iv:
                    // 0 stands for no open panel, the same value that lastPanel is compared
                    // against.
                    softKeyboardController.switchPanel(0);
                    break;
                case R.id.post_voice_tool_image:
                    if (onImgIconClick != null) onImgIconClick.run();
                    break;
                case R.id.post_voice_tool_location:
                    if (onLocationIconClick != null) onLocationIconClick.run();
                    break;
                // 设置面板: 已显示时收起, 否则切换到该面板
                case R.id.cv_post_voice_tb_setting_icon_iv: {
                    // settingToolSpace must have an entry in panelToId, because the looked-up
                    // value is unboxed into an int.
                    int panelIndex = (Integer) softKeyboardController.panelToId.get(settingToolSpace);
                    if (softKeyboardController.lastPanel != panelIndex) {
                        softKeyboardController.switchPanel(panelIndex);
                    } else {
                        softKeyboardController.switchPanel(0);
                    }
                    break;
                }
                case R.id.post_voice_tool_topic:
                    if (onTopicIconClick != null) onTopicIconClick.run();
                    break;
                case R.id.post_voice_tool_voice:
                    if (onVoiceIconClick != null) onVoiceIconClick.run();
                    break;
                default:
                    break;
            }
        }
    }
}
