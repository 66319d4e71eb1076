package app.ui;

import app.model.Post;

public final class ActionRunnable implements Runnable {

    public final CommentPanel owner;
    public final long id;
    public final int kind;

    public ActionRunnable(CommentPanel owner, long id, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.id = id;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                CommentPanel owner = this.owner;
                long id = this.id;
                // Kind 0 runs when the comment could not be fetched. It posts the same id as kind
                // 2 to the UI thread, where the default branch removes that comment.
                owner.activity.runOnUiThread(new ActionRunnable(owner, id, 2));
                break;
            }
            case 1: {
                CommentPanel owner = this.owner;
                long id = this.id;
                Post post = new Post();
                post.id = id;
                // The key post carries only its id; posts are equal by id.
                owner.mainList.removeItem(post);
                break;
            }
            default: {
                CommentPanel owner = this.owner;
                long id = this.id;
                Post post = new Post();
                post.id = id;
                owner.mainList.removeItem(post);
                break;
            }
        }
    }
}
