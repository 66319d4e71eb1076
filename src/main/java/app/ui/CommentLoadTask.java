package app.ui;

import java.util.ArrayList;

public final class CommentLoadTask implements Runnable {
    public final int position;
    public final ArrayList items;
    public final int i;
    public final CommentLoader l;

    /**
     * The argument order picks the action: (position, items) inserts, while (items, position)
     * updates, through the matching static CommentLoader method.
     */
    public CommentLoadTask(CommentLoader commentLoader, int position, ArrayList items) {
        this.i = 0;
        this.l = commentLoader;
        this.position = position;
        this.items = items;
    }

    public CommentLoadTask(CommentLoader commentLoader, ArrayList items, int position) {
        this.i = 1;
        this.l = commentLoader;
        this.position = position;
        this.items = items;
    }

    @Override
    public void run() {
        switch (i) {
            case 0:
                CommentLoader.insertItems(l, position, items);
                break;
            default:
                CommentLoader.updateItems(l, position, items);
                break;
        }
    }
}
