package app.post;

import app.model.BooleanProvider;
import app.net.FailureCallback;

/**
 * Gate and failure handler of a video post's media download. get lets one download run at a time
 * and shows the loading overlay for it; prepared is cleared again when the request finishes.
 */
public final class VideoClickRetry implements BooleanProvider, FailureCallback {
    public final SquareFeedAdapter.VideoPostHolder.VideoClickListener listener;

    public VideoClickRetry(SquareFeedAdapter.VideoPostHolder.VideoClickListener listener) {
        this.listener = listener;
    }

    @Override
    public final Boolean get() {
        SquareFeedAdapter owner = listener.holder.outer;
        if (owner.prepared) {
            return Boolean.FALSE;
        }
        owner.prepared = true;
        owner.activity.showLoading();
        return Boolean.TRUE;
    }

    @Override
    public final void onFailure(Exception e) {
        listener.holder.outer.activity.showToast("\u4e0b\u8f7d\u5931\u8d25");
    }
}
