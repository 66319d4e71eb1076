/*
 * Click handler for one action-sheet row: it calls the row's listener with the stored position,
 * then dismisses the sheet's dialog.
 */
package app.ui;

import android.view.View;

public final class DialogItemClickListener implements View.OnClickListener {
    public final ActionSheetDialog _dialog;
    public final ActionSheetDialog.OnSheetItemClickListener _item;
    public final int _index;

    public DialogItemClickListener(ActionSheetDialog sheet,
                            ActionSheetDialog.OnSheetItemClickListener item,
                            int i) {
        _dialog = sheet;
        _item = item;
        _index = i;
    }
    @Override
    public final void onClick(View view) {
        // The listener runs before dismiss, so the dialog is still showing during the callback.
        _item.onItemClick(_index);
        _dialog.dialog.dismiss();
    }
}
