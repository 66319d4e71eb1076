/*
 * Handles a tap in a photo's action sheet in the user-info editor, acting on the slot given by
 * position. Mode 0 prepares the activity to pick replacement images from that slot and requests
 * storage permission. Any other mode deletes the slot, hands a pre-deletion copy of the path list
 * to a background task and keeps the grid ending in a null "add" slot.
 */
package app.callbacks;

import club.bradelix.dianjian.activity.EditUserInfoActivity;
import club.bradelix.dianjian.activity.EditUserPhotoMenuListener;
import app.net.HttpRequest;
import app.net.PermissionHelper;
import app.ui.ActionSheetDialog;

import java.util.ArrayList;

public final class PhotoPickerListener implements ActionSheetDialog.OnSheetItemClickListener {
    public final int mode;
    public final EditUserPhotoMenuListener photoHolder;
    public final int position;

    @Override
    public final void onItemClick(int index) {
        switch (mode) {
            case 0: {
                // Replace the photo at this position with picked images.
                EditUserPhotoMenuListener listener = photoHolder;
                int position = this.position;
                EditUserInfoActivity activity = listener.itemHolder.outerHolder.activity;
                // The pick mode and start slot are left on the activity, because this listener
                // does nothing once the permission request (code 1) returns.
                activity.pickMode = 2;
                activity.pickStartIndex = position;
                PermissionHelper.requestPermissions2(activity, 1, "android.permission.READ_EXTERNAL_STORAGE");
                break;
            }
            default: {
                // Delete the photo at this position and keep a trailing "add" slot.
                EditUserPhotoMenuListener listener = photoHolder;
                int position = this.position;
                EditUserInfoActivity activity = listener.itemHolder.outerHolder.activity;
                // The copy is taken before the removal below, so the background task gets the list
                // as it was, deleted path included.
                ArrayList<String> pathsCopy = new ArrayList<>(listener.itemHolder.outerHolder.activity.photoPaths);
                HttpRequest.runAsync(new TaskRunnable(position, activity, null, pathsCopy));
                listener.itemHolder.outerHolder.activity.photoPaths.remove(position);
                listener.itemHolder.outerHolder.activity.photoAdapter.notifyItemRemoved(position);
                ArrayList<String> arrayList = listener.itemHolder.outerHolder.activity.photoPaths;
                // A trailing null marks the add slot. Removing index 1 from [a, b, c] gives [a,
                // c]; c is not null, so null is appended and inserted at 2. Removing index 0 from
                // [a, b, null] gives [b, null], and nothing is appended.
                if (arrayList.get(arrayList.size() - 1) != null) {
                    listener.itemHolder.outerHolder.activity.photoPaths.add(null);
                    EditUserInfoActivity current = listener.itemHolder.outerHolder.activity;
                    current.photoAdapter.notifyItemInserted(current.photoPaths.size() - 1);
                }
                EditUserInfoActivity current = listener.itemHolder.outerHolder.activity;
                // The last slot is refreshed in both cases so it redraws after the shift.
                current.photoAdapter.notifyItemChanged(current.photoPaths.size() - 1);
                break;
            }
        }
    }

    public PhotoPickerListener(EditUserPhotoMenuListener photoHolder, int position, int mode) {
        this.mode = mode;
        this.photoHolder = photoHolder;
        this.position = position;
    }
}
