/*
 * Runs the given CommentInputTask each time the attached dialog is dismissed; the task must not be
 * null.
 */
package app.ui;

import android.content.DialogInterface;

import app.callbacks.CommentInputTask;

public final class RunOnDismissListener implements DialogInterface.OnDismissListener {
  public final Runnable action;

  public RunOnDismissListener(CommentInputTask action) {
    this.action = action;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    action.run();
  }
}
