/*
 * Comment panel callback: mode 0 binds the comment given as the result together with the stored
 * reply id; any other mode treats the result as a success flag.
 */
package app.ui;

import app.model.Callback;

public final class CommentReplyCallback implements Callback {
    public final int i;
    public final CommentPanel cp;
    public final Integer replyId;

    public CommentReplyCallback(CommentPanel commentPanel, Integer replyId, int i) {
        this.i = i;
        this.cp = commentPanel;
        this.replyId = replyId;
    }

    @Override
    public void accept(Object p) {
        switch (i) {
            case 0:
                cp.bindComment((Integer) p, replyId);
                break;
            default: {
                Boolean result = (Boolean) p;
                if (result) {
                    // On success with a reply id, the ScrollRunnable is posted with runOnUiThread
                    // so it touches views on the UI thread whatever thread delivered the result.
                    if (replyId != null) {
                        cp.activity.runOnUiThread(
                                new ScrollRunnable(cp, replyId, 1));
                    }
                }
                break;
            }
        }
    }
}
