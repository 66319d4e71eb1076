/*
 * Serves PostCardActivity in two roles. As a Condition, its check returns the activity's
 * showSelectedImage result whatever the kind. As an action sheet listener, kind picks what a
 * chosen item does: request location or storage permission, clear the picked image, clear the @
 * target, open the @ contact picker, or by default clear the chosen place.
 */
package app.callbacks;

import android.Manifest;
import android.view.View;

import app.api.NavigationHelper;
import app.model.Condition;
import app.net.PermissionHelper;
import app.ui.ActionSheetDialog;
import club.bradelix.dianjian.activity.PostCardActivity;

public final class PostCardCallback implements Condition, ActionSheetDialog.OnSheetItemClickListener {
    public final int kind;
    public final PostCardActivity activity;

    public PostCardCallback(PostCardActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    /**
     * check ignores kind entirely, so every instance answers the same way.
     */
    @Override
    public boolean check() {
        PostCardActivity activity = this.activity;

        return activity.showSelectedImage();
    }

    @Override
    public void onItemClick(int which) {
        // The which index is never read, so for a given kind every sheet item does the same thing.
        switch (kind) {
            case 5:
                PostCardActivity activity = this.activity;

                // The location permission request, with code 7, is skipped while waitingLocation
                // is set, so a second request is not started on top of one in progress.
                if(!activity.waitingLocation) {
                    PermissionHelper.requestPermissions2(activity, 7, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
                }
                return;
            case 4:
                activity = this.activity;

                activity.imageFile = null;
                activity.fullImageMode = false;

                activity.imageContainer.setVisibility(View.GONE);

                // The scroll adjustment, PostCardTask 13, is queued on the scroll view rather than
                // run at once.
                activity.scrollView.post(new PostCardTask(activity, 13));

                activity.imagePreview.setImageDrawable(null);
                return;
            case 3:
                activity = this.activity;
                PermissionHelper.requestPermissions2(activity, 1, Manifest.permission.READ_EXTERNAL_STORAGE);
                return;
            case 2:
                activity = this.activity;
                activity.atTarget = null;
                activity.atText.setVisibility(View.GONE);
                return;
            case 1:
                activity = this.activity;
                NavigationHelper.openAtContacts(activity, activity.atRequestId);
                return;
            default:
                activity = this.activity;

                activity.poiClearButton.setVisibility(View.GONE);
                activity.poiContainer.setVisibility(View.GONE);
                activity.location = null;
                activity.poi = null;
                return;
        }
    }
}
