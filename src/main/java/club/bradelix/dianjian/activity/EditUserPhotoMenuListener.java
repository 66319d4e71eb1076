/*
 * Opens an action sheet for one photo in the edit-info photo grid, unless the activity's
 * selectionLocked flag is set. The back key cannot cancel the sheet, but an outside touch closes
 * it. Its two entries, change photo and delete, are PhotoPickerListeners given this listener, the
 * item position and the codes 0 and 1.
 */
package club.bradelix.dianjian.activity;

import android.view.View;

import app.callbacks.PhotoPickerListener;

import app.ui.ActionSheetDialog;

import app.listener.BaseClickListener;

public final class EditUserPhotoMenuListener extends BaseClickListener {

    public final EditUserInfoActivity.PhotoAdapter.PhotoHolder itemHolder;

    public EditUserPhotoMenuListener(EditUserInfoActivity.PhotoAdapter.PhotoHolder itemHolder) {
        this.itemHolder = itemHolder;
    }

    @Override
    public void onViewClick(View v) {

        if(itemHolder.adapter.activity.selectionLocked) {
            return;
        }

        // Read once at click time, so both entries act on the position the item had when the sheet
        // opened.
        final int position = itemHolder.getAdapterPosition();

        ActionSheetDialog sheet = new ActionSheetDialog(itemHolder.adapter.activity);
        sheet.buildDialog();
        sheet.dialog.setCancelable(false);
        sheet.dialog.setCanceledOnTouchOutside(true);
        sheet.addItem("更换相片", new PhotoPickerListener(this, position, 0));
        sheet.addItem("删除", new PhotoPickerListener(this, position, 1));
        sheet.show();
    }

}
