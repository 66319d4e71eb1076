/*
 * Shows an update package's version and notes in a shadow overlay with an install button, and
 * shows progress by shrinking the content's left margin. A shadow touch closes the overlay only
 * when the package is not forced, and onHide is registered as its hide callback. setProgress maps
 * 0 to the layout's starting left margin and 1 to zero. It relabels the button once progress first
 * reaches 1.
 */
package app.ui;

import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.activity.BaseActivity;

import app.listener.BaseClickListener;
import app.model.InstallationPackage;
import app.net.AppUtils;
import app.callbacks.BaseActivityRunnable;
import app.tasks.ActionRunnable;

public final class ProgressDialog {
    public final ShadowOverlayLayout dialog;
    public final Runnable onInstall;
    public final ViewGroup.MarginLayoutParams params;
    public final int initialLeftMargin;
    public final View contentView;
    public float progress;
    public TextView installButton;

    public ProgressDialog(BaseActivity activity, InstallationPackage installPackage,
                          ActionRunnable onInstall, BaseActivityRunnable onHide) {
        this.dialog = new ShadowOverlayLayout(activity);
        View view = dialog.addInflatedView(R.layout.dialog_progress, R.id.update_content);
        dialog.setDisappearOnTouchShadow(!installPackage.force);
        this.onInstall = onInstall;
        dialog.setOnHideCallback(onHide);
        InstallClickListener listener = new InstallClickListener();
        installButton = view.findViewById(R.id.install_button);
        installButton.setOnClickListener(listener);
        TextView versionView = view.findViewById(R.id.text_version);
        versionView.setText(installPackage.version);
        TextView infoView = view.findViewById(R.id.text_info);
        String info = installPackage.info;
        // Empty notes hide the info view; otherwise the view scrolls to fit long text.
        if (AppUtils.isEmpty(info)) {
            infoView.setVisibility(View.GONE);
        } else {
            infoView.setText(info);
            infoView.setMovementMethod(ScrollingMovementMethod.getInstance());
        }
        contentView = view.findViewById(R.id.content_layout);
        params = (ViewGroup.MarginLayoutParams) contentView.getLayoutParams();
        // The starting margin is kept so each progress value scales from it, not from the previous
        // value.
        initialLeftMargin = params.leftMargin;
    }

    public final void setProgress(float newProgress) {
        // With a starting margin of 200 px, progress 0.25 gives 150 and progress 1 gives 0.
        params.leftMargin = (int) ((1 - newProgress) * initialLeftMargin);
        contentView.setLayoutParams(params);
        // The label changes only on the step from below 1 to exactly 1, so repeated calls at 1 do
        // not set the text again.
        if (Float.compare(newProgress, 1f) == 0 && progress < 1) {
            installButton.setText("安装");
        }
        progress = newProgress;
    }

    public final class InstallClickListener extends BaseClickListener {
        @Override
        public final void onViewClick(View view) {
            if (view.getId() == R.id.install_button) {
                // The click only runs onInstall; the dialog stays open.
                if (onInstall != null) {
                    onInstall.run();
                }
            }
        }
    }
}
