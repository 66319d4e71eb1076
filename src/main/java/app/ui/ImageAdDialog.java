/*
 * Shows a Broadcast ad as a poster image in a shadow overlay that a shadow touch does not close.
 * Tapping the poster with a nonzero aid opens a web view, and dismisses the overlay only when
 * ignorable is 1. The close button is hidden when ignorable is 0 and otherwise always dismisses.
 * Dismissing hides the overlay and passes the ad id to onClose.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.activity.BaseActivity;

import app.api.NavigationHelper;
import app.listener.BaseClickListener;
import app.model.Broadcast;
import app.model.Callback;
import app.net.ImageUtils;

public final class ImageAdDialog {
    public final ShadowOverlayLayout dialog;
    public final BaseActivity activity;
    public final Broadcast ad;
    public final Callback<Long> onClose;

    public ImageAdDialog(BaseActivity activity, Broadcast ad, Callback<Long> onClose) {
        this.activity = activity;
        this.dialog = new ShadowOverlayLayout(activity);
        this.ad = ad;
        this.onClose = onClose;

        View view = dialog.addInflatedView(R.layout.dialog_image_ad, R.id.image_content);
        dialog.setDisappearOnTouchShadow(false);
        ImageAdClickListener listener = new ImageAdClickListener();
        ImageView image = view.findViewById(R.id.image_poster);
        int screenWidth = ImageUtils.getScreenWidth(activity);
        ViewGroup.LayoutParams ivParams = image.getLayoutParams();
        // The poster takes three quarters of the screen width.
        ivParams.width = (int) (screenWidth * 0.75);
        // Height is width divided by 0.75. On a 1080 px screen the width is 810 and the height
        // 1080.
        ivParams.height = (int) (ivParams.width / 0.75);
        image.setLayoutParams(ivParams);
        ImageUtils.loadUgcImage(ad.poster, image.getContext(), image, null);
        ImageView closeButton = view.findViewById(R.id.image_close);
        if (ad.ignorable == 0) {
            closeButton.setVisibility(View.GONE);
        }
        image.setOnClickListener(listener);
        closeButton.setOnClickListener(listener);
    }

    /**
     * onClose is optional; with null, only the overlay hides.
     */
    public final void dismissAndNotify() {
        dialog.hide();
        if (onClose != null) {
            onClose.accept(ad.id);
        }
    }

    public final class ImageAdClickListener extends BaseClickListener {
        @Override
        public final void onViewClick(View view) {
            int id = view.getId();
            if (id == R.id.image_poster) {
                long aid = ad.aid;
                // An aid of 0 makes the poster tap do nothing.
                if (aid != 0) {
                    // An aid below 100000 picks the "h5" page type, otherwise "activity". For
                    // example, 5000 gives "h5" and 100000 gives "activity".
                    NavigationHelper.openWebView(activity, aid < 100000L ? "h5" : "activity",
                        String.valueOf(aid), ad.path);
                    // 跳转后可关闭
                    if (ad.ignorable == 1) {
                        dismissAndNotify();
                    }
                }
            } else if (id == R.id.image_close) {
                // 点击叉号关闭并通知
                dismissAndNotify();
            }
        }
    }
}
