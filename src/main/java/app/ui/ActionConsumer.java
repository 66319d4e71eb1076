/*
 * Reacts to a Boolean result for a CommentPanel in one of three ways, chosen by kind. Kind 0, on
 * success with an initial comment id, schedules a CommentUpdateTask of kind 5 on the UI thread.
 * Kind 1 hides the popup and input layer whatever the result. Any other kind schedules a
 * CommentUpdateTask of kind 6.
 */
package app.ui;

import app.model.Callback;

public final class ActionConsumer implements Callback<Boolean> {

    public final CommentPanel owner;
    public final int kind;

    public ActionConsumer(CommentPanel owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void accept(Boolean isSuccess) {
        switch (kind) {
            case 0: {
                CommentPanel owner = this.owner;
                // Unboxing isSuccess throws if the callback is given null.
                if (isSuccess) {
                    if (owner.initialCommentId == null) {
                        return;
                    }
                    owner.activity.runOnUiThread(new CommentUpdateTask(owner, 5));
                }
                break;
            }
            case 1: {
                CommentPanel owner = this.owner;
                owner.popup.hide();
                owner.inputLayer.hide();
                break;
            }
            default: {
                CommentPanel owner = this.owner;
                owner.activity.runOnUiThread(new CommentUpdateTask(owner, 6));
                break;
            }
        }
    }
}
