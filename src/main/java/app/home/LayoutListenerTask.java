package app.home;

import app.callbacks.ActionConsumer;
import app.model.Callback;
import app.model.SquarePost;

/**
 * Gets a post once the home screen's post bar has published it, and hands it to MineFragment,
 * which puts it at the top of its list (ActionConsumer 25, then ActionTask2 16).
 */
public final class LayoutListenerTask implements Callback {
    public final MineFragment outer;

    public LayoutListenerTask(MineFragment outer) {
        this.outer = outer;
    }

    @Override
    public final void accept(Object post) {
        outer.pendingPost = (SquarePost) post;
        new ActionConsumer(25, this).accept(Boolean.TRUE);
    }
}
