/*
 * Dual-purpose CommentPanel callback chosen by mode i: check() drives the panel's layer
 * animations, while accept() binds a comment in mode 1 and otherwise records a reply target.
 */
package app.ui;

import app.model.Condition;
import app.model.PairConsumer;

public final class CommentActionCallback implements Condition, PairConsumer {
    public final int i;
    public final CommentPanel p;

    public CommentActionCallback(CommentPanel panel, int i) {
        this.i = i;
        this.p = panel;
    }

    @Override
    public boolean check() {
        switch (i) {
            case 0:
                // The pending flag makes repeated checks start the layer animation only once; this
                // mode always returns false.
                if (!p.pending) {
                    p.pending = true;
                    p.animateLayer(new CommentUpdateTask(p, 3), false);
                }
                return false;
            default:
                // Returns true only while replying: with no thread open it animates the main layer
                // and then runs handleBack, otherwise it animates the sub-layer and refreshes.
                if (p.isReplying) {
                    if (p.currentComment == null) {
                        p.animateLayer(new CommentUpdateTask(p, 3), false);
                    } else {
                        p.animateSubLayer(null, false);
                        p.refresh();
                    }
                    return true;
                } else {
                    return false;
                }
        }
    }

    @Override
    public void accept(Object p1, Object p2) {
        switch (i) {
            case 1:
                p.bindComment((Integer) p1, (Integer) p2);
                break;
            default:
                Integer r;
                // Copies the reply position of whichever list is showing (the sub list when a
                // thread is open) into pendingReplyPos, which CommentSendCallback reads as the
                // reply target; a null position keeps the old value.
                if (p.currentComment == null) {
                    r = p.mainList.replyPos;
                    if (r != null) {
                        p.mainList.pendingReplyPos = r;
                    }
                } else {
                    r = p.subList.replyPos;
                    if (r != null) {
                        p.subList.pendingReplyPos = r;
                    }
                }
                break;
        }
    }
}
