/*
 * Runnable for the photo wall: action 0 refreshes the confirm button for the current selection
 * count, and any other action toggles the selection at count and shows the capture control again.
 */
package app.callbacks;

import android.widget.TextView;

import club.bradelix.dianjian.activity.PhotoWallActivity;

/**
 * 图片墙更新处理
 */
public final class PhotoWallUpdateTask implements Runnable {

    public final int action;

    public final PhotoWallActivity activity;

    public final int count;

    public PhotoWallUpdateTask(PhotoWallActivity activity, int count, int i) {
        this.action = i;
        this.activity = activity;
        this.count = count;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                TextView button;
                // Selection mode 1 uses confirmButton; every other mode uses singleConfirmButton.
                if (activity.action == 1) {
                    button = activity.confirmButton;
                } else {
                    button = activity.singleConfirmButton;
                }
                activity.styleRatioButton(button, count > 0);
                // The label ends with count over selectLimit, e.g. 2 of 9 gives (2/9); the style
                // flag is true only when count is above zero.
                button.setText("\u786e\u5b9a(" + count + "/" + activity.selectLimit + ")");
                break;
            }
            default:
                activity.toggleSelection(count, null);
                activity.setCaptureVisible(true);
                break;
        }
    }
}
