/*
 * Runs the end of a request started from RequestWithSimpleTextActivity's action listener. Kinds 0
 * and 1 clear submitting and then refresh the layout, kind 2 does the same two steps in the
 * reverse order, and any other kind finishes the activity. Clearing submitting is what allows
 * another submit.
 */
package app.callbacks;

import club.bradelix.dianjian.activity.RequestWithSimpleTextActivity;

public final class RequestFinishTask implements Runnable {
    public final int kind;
    public final RequestWithSimpleTextActivity.ActionClickListener task;

    public RequestFinishTask(RequestWithSimpleTextActivity.ActionClickListener task, int kind) {
        this.kind = kind;
        this.task = task;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                RequestWithSimpleTextActivity.ActionClickListener self = task;
                self.outer.submitting = false;
                self.outer.runOnLayout();
                break;
            }
            case 1: {
                RequestWithSimpleTextActivity.ActionClickListener self = task;
                self.outer.submitting = false;
                self.outer.runOnLayout();
                break;
            }
            case 2: {
                RequestWithSimpleTextActivity.ActionClickListener self = task;
                // Here runOnLayout runs while submitting is still true, so if it reads that flag
                // it sees the old value.
                self.outer.runOnLayout();
                self.outer.submitting = false;
                break;
            }
            default: {
                RequestWithSimpleTextActivity.ActionClickListener self = task;
                // Kinds above 2 close the screen without clearing submitting.
                self.outer.finish();
                break;
            }
        }
    }
}
