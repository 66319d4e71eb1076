package app.ui;

import java.util.ArrayList;

public final class CommentLoadTask implements Runnable {
    public final int position;
    public final ArrayList items;
    public final int i;
    public final PagedDataList l;

    /**
     * The argument order picks the action: (position, items) inserts, while (items, position)
     * appends, through the matching static PagedDataList method; position is then the scroll
     * position to restore after an insert.
     */
    public CommentLoadTask(PagedDataList commentLoader, int position, ArrayList items) {
        this.i = 0;
        this.l = commentLoader;
        this.position = position;
        this.items = items;
    }

    public CommentLoadTask(PagedDataList commentLoader, ArrayList items, int position) {
        this.i = 1;
        this.l = commentLoader;
        this.position = position;
        this.items = items;
    }

    @Override
    public void run() {
        switch (i) {
            case 0:
                PagedDataList.prependPage(l, items, position);
                break;
            default:
                PagedDataList.appendPage(l, items);
                break;
        }
    }
}
