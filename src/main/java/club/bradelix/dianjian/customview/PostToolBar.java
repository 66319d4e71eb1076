/*
 * Toolbar for post editing with emoji, image, location, topic, at, setting and collapse icons.
 * PostToolBarClickListener dispatches on view id. The image, location and topic icons run optional
 * Runnables, and the emoji and setting icons open their tool space's panel through the shared
 * InputPanelManager's panelToId map. The at icon calls NavigationHelper.openAtContacts with the
 * manager's activity and sessionId, and collapse switches to panel 0. The manager and tool spaces
 * are public fields set from outside and must be assigned before those icons are used.
 */
package club.bradelix.dianjian.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import club.bradelix.dianjian.R;

import app.api.NavigationHelper;

import app.ui.InputPanelManager;

import app.listener.BaseClickListener;

public class PostToolBar extends LinearLayout {
    /**
     * 话题图标点击时回调
     */
    public Runnable onTopicIconClick;
    /**
     * 表情图标
     */
    public ImageView emojiIcon;
    public ImageView imageView;
    /**
     * 定位图标点击时回调
     */
    public Runnable onLocationIconClick;
    /**
     * 图片图标点击时回调
     */
    public Runnable onImgIconClick;
    /**
     * 表情栏
     */
    public EmojiToolSpace emojiToolSpace;
    /**
     * 设置栏
     */
    public SettingToolSpace settingToolSpace;
    /**
     * 键盘管理器
     */
    public InputPanelManager softKeyboardController;
    public static final int DEFAULT_VALUE;

    static {
        DEFAULT_VALUE = 0;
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

    public PostToolBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, 0);
        // Only inflates the layout; the view, tool-space and manager fields stay null until
        // assigned from outside.
        LayoutInflater.from(context).inflate(2131427423, this);
    }

    public SettingToolSpace getSettingToolSpace() {
        return settingToolSpace;
    }

    public InputPanelManager getSoftKeyboardController() {
        return softKeyboardController;
    }

    public final class PostToolBarClickListener extends BaseClickListener {

        @Override
        public final void onViewClick(View view) {
            switch (view.getId()) {
                case R.id.cv_post_tool_bar_emoji_icon_iv:
                    // panelToId must contain emojiToolSpace or the unboxing cast throws; a click
                    // while it is the last panel calls showHint(null) instead of switching.
                    int emojiId = (Integer) softKeyboardController.panelToId.get(emojiToolSpace);
                    if (softKeyboardController.lastPanel != emojiId) {
                        softKeyboardController.switchPanel(emojiId);
                    } else {
                        softKeyboardController.showHint(null);
                    }
                    break;
                case R.id.cv_post_tool_bar_img_icon_iv:
                    // Unset callbacks make these icons do nothing.
                    if (onImgIconClick != null) {
                        onImgIconClick.run();
                    }
                    break;
                case R.id.cv_post_tool_bar_location_icon_iv:
                    if (onLocationIconClick != null) {
                        onLocationIconClick.run();
                    }
                    break;
                case R.id.cv_post_tool_bar_topic_icon_iv:
                    if (onTopicIconClick != null) {
                        onTopicIconClick.run();
                    }
                    break;
                case R.id.cv_post_tool_bar_at_icon_iv:
                    // Reads the manager's activity and sessionId fields, so softKeyboardController
                    // must be set for this icon too.
                    NavigationHelper.openAtContacts(softKeyboardController.activity, softKeyboardController.sessionId);
                    break;
                case R.id.cv_post_tool_bar_setting_icon_iv:
                    int settingId = (Integer) softKeyboardController.panelToId.get(settingToolSpace);
                    // A second click on settings while its panel is the last one switches to panel
                    // 0, the same call the collapse icon makes.
                    if (softKeyboardController.lastPanel != settingId) {
                        softKeyboardController.switchPanel(settingId);
                    } else {
                        softKeyboardController.switchPanel(0);
                    }
                    break;
                case R.id.cv_post_tool_bar_collapse_icon_iv:
                    softKeyboardController.switchPanel(0);
                    break;
                default:
                    break;
            }
        }
    }
}
