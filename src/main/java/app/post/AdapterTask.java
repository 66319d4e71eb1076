/*
 * Runs one paging operation on a PagedAdapter, chosen by action: 0 loads previous data and passes
 * the result to refreshListener, 1 loads previous data without reporting it, 2 loads more data,
 * and 3 or any other value clears everything. The three loading cases share the adapter's loading
 * flag, so a request is dropped while another is running. The finally blocks lower the flag even
 * when a load throws.
 */
package app.post;

public final class AdapterTask implements Runnable {
    public final int action;
    public final PagedAdapter adapter;

    @Override
    public final void run() {
        switch(this.action) {
        case 0:
            if(!this.adapter.loading) {
                this.adapter.loading = true;

                try {
                    boolean empty = this.adapter.loadPrevData();
                    if(this.adapter.refreshListener != null) {
                        this.adapter.refreshListener.accept(empty);
                    }
                } catch (Exception e) {
                    // Checked exceptions from the loaders are rethrown unchecked so run() keeps
                    // the Runnable signature; the finally block still clears loading first.
                    throw new RuntimeException(e);
                } finally {
                    this.adapter.loading = false;
                }
            }
            break;
        case 1:
            if(!this.adapter.loading) {
                this.adapter.loading = true;

                try {
                    this.adapter.loadPrevData();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                } finally {
                    this.adapter.loading = false;
                }
            }
            break;
        case 2:
            if(!this.adapter.loading) {
                this.adapter.loading = true;

                try {
                    this.adapter.loadMoreData();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                } finally {
                    this.adapter.loading = false;
                }
            }
            break;
        case 3:
            this.adapter.clearAll();
            break;
        default:
            this.adapter.clearAll();
        }

    }

    public AdapterTask(PagedAdapter adapter, int action) {
        this.action = action;
        this.adapter = adapter;
    }
}
