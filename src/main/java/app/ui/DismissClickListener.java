/*
 * Any click on the attached view dismisses the dialog held by the given ActionSheetDialog.
 */
package app.ui;

import android.view.View;

public final class DismissClickListener implements View.OnClickListener {
  public final ActionSheetDialog holder;

  public DismissClickListener(ActionSheetDialog holder) {this.holder = holder;}

  @Override public void onClick(View v) {
    holder.dialog.dismiss();
  }
}
