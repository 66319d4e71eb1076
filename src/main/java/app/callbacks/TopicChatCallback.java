/*
 * Serves as a callback for two screens, depending on the runtime type of owner. On the chat filter
 * screen it tracks the distance slider, and from a chat action sheet it starts a location request
 * for the item at index.
 */
package app.callbacks;

import club.bradelix.dianjian.activity.TopicChatFilterActivity;
import club.bradelix.dianjian.activity.TopicChatActionListener;
import club.bradelix.dianjian.customview.DuplexSeekBar;
import app.net.PermissionHelper;
import app.ui.ActionSheetDialog;

public final class TopicChatCallback implements ActionSheetDialog.OnSheetItemClickListener, DuplexSeekBar.OnRangeChangeListener {
    public final int index;
    public final Object owner;

    public TopicChatCallback(int index, Object owner) {
        this.owner = owner;
        this.index = index;
    }

    /**
     * owner must be the filter activity; which is ignored and the label is formatted from the new
     * value and index.
     */
    @Override
    public void onRangeChanged(int which, int newVal) {
        ((TopicChatFilterActivity) owner).distance = newVal;
        ((TopicChatFilterActivity) owner).distanceText.setText(TopicChatFilterActivity.formatDistance(newVal, index));
    }

    @Override
    public void onItemClick(int which) {
        // A position other than -1 means a location request is already pending, so the user is
        // told it is in progress and the click is dropped.
        if (((TopicChatActionListener) owner).clickListener.holder.adapter.activity.selectedPosition != -1) {
            ((TopicChatActionListener) owner).clickListener.holder.adapter.activity.showToast("定位中...");
            return;
        }
        ((TopicChatActionListener) owner).clickListener.holder.adapter.activity.selectedPosition = index;
        // The index is recorded before requesting location permissions under code 7, so the
        // permission result can tell which item asked.
        PermissionHelper.requestPermissions2(((TopicChatActionListener) owner).clickListener.holder.adapter.activity, 7, ("android.permission.ACCESS_COARSE_LOCATION"), ("android.permission.ACCESS_FINE_LOCATION"));
    }
}
