package app.post;

/**
 * Loads chat history into a ChatAdapter off the UI thread. Kind 0 loads the newest page afresh,
 * kind 1 (pulling down at the top) the page before the oldest message, and kind 2 (reaching the
 * newest message while frozen) the page after it; kind 2 is skipped while another such load runs.
 */
public final class LoadTask implements Runnable {
    public final ChatAdapter adapter;
    public final int kind;

    public LoadTask(ChatAdapter adapter, int kind) {
        this.adapter = adapter;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                adapter.loadHistory(false, true);
                break;
            case 1:
                adapter.loadHistory(true, false);
                break;
            default:
                if (adapter.refreshing) {
                    return;
                }
                adapter.refreshing = true;
                adapter.loadHistory(false, false);
                adapter.refreshing = false;
                break;
        }
    }
}
