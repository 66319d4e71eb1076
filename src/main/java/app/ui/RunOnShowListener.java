/*
 * Runs the given CommentInputTask each time the attached dialog is shown; the task must not be
 * null.
 */
package app.ui;

import android.content.DialogInterface;

import app.callbacks.CommentInputTask;

public final class RunOnShowListener implements DialogInterface.OnShowListener {
  public final Runnable action;

  public RunOnShowListener(CommentInputTask action) {
    this.action = action;
  }

  @Override public void onShow(DialogInterface dialog) {
    action.run();
  }
}
