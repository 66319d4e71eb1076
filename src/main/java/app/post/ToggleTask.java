/*
 * Drives paging on a SelfPostAdapter: mode 0 calls loadPrevious(false) and any other mode calls
 * loadNext. Both paths skip the call while the adapter's loading flag is set and lower it
 * afterwards. In mode 0 a finally block lowers the flag even when the load throws, and the
 * exception is rethrown unchecked.
 */
package app.post;

public final class ToggleTask implements Runnable {
    public final int mode;
    public final SelfPostAdapter target;

    @Override
    public final void run() {
        switch(this.mode) {
        case 0:
            if(!this.target.loading) {
                this.target.loading = true;

                try {
                    this.target.loadPrevious(false);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                } finally {
                    this.target.loading = false;
                }
            }
            break;
        default:
            if(!this.target.loading) {
                this.target.loading = true;
                this.target.loadNext();
                this.target.loading = false;
            }
        }

    }

    public ToggleTask(SelfPostAdapter target, int mode) {
        this.mode = mode;
        this.target = target;
    }
}
