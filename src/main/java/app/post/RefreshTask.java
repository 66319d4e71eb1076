/*
 * Runnable that re-binds one ConversationAdapter row on the UI thread. Both mode branches call
 * notifyItemChanged on the stored position.
 */
package app.post;

public final class RefreshTask implements Runnable {
    public final int mode;
    public final ConversationAdapter adapter;
    public final int position;

    public RefreshTask(ConversationAdapter adapter, int position, int mode) {
        this.mode = mode;
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                adapter.notifyItemChanged(position);
                return;
            default:
                adapter.notifyItemChanged(position);
                return;
        }
    }
}
