/*
 * Carries a page of items to a SimplePagingList and adds it when run. Kind 0 passes the page to
 * prependPage, and any other kind to appendPage.
 */
package app.ui;

import java.util.ArrayList;

public final class ListUpdateRunnable implements Runnable {

    public final int kind;
    public final SimplePagingList adapter;
    public final ArrayList list;

    public ListUpdateRunnable(SimplePagingList adapter, ArrayList list, int kind) {
        this.kind = kind;
        this.adapter = adapter;
        this.list = list;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                SimplePagingList.prependPage(adapter, list);
                break;
            }
            default:
                SimplePagingList.appendPage(adapter, list);
        }
    }
}
