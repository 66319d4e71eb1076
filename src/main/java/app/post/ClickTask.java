package app.post;

/**
 * Runs when a comment row's request finishes, whatever the outcome, and takes down the loading
 * overlay. Kind 0 ends a like and allows the next one.
 */
public final class ClickTask implements Runnable {
    public final CommentAdapter.CommentHolder.ActionClickListener listener;
    public final int kind;

    public ClickTask(CommentAdapter.CommentHolder.ActionClickListener listener, int kind) {
        this.listener = listener;
        this.kind = kind;
    }

    @Override
    public final void run() {
        CommentAdapter adapter = listener.adapter;
        if (kind == 0) {
            adapter.likeInProgress = false;
        }
        adapter.activity.runOnLayout();
    }
}
