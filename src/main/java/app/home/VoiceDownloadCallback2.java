package app.home;

import app.model.BooleanProvider;
import app.net.FailureCallback;

/**
 * Start guard and failure handler of a voice clip download on the nearby map; ActionTask2 17
 * clears the guard when the download ends.
 */
public final class VoiceDownloadCallback2 implements BooleanProvider, FailureCallback {
    public final NearbyFragment.ClickHandler holder;

    public VoiceDownloadCallback2(NearbyFragment.ClickHandler holder) {
        this.holder = holder;
    }

    @Override
    public final Boolean get() {
        NearbyFragment fragment = holder.outer;
        if (fragment.audioLoading) {
            return Boolean.FALSE;
        }
        fragment.audioLoading = true;
        fragment.activity.dismissTip();
        return Boolean.TRUE;
    }

    @Override
    public final void onFailure(Exception e) {
        holder.outer.playingIndex = -1;
        holder.outer.activity.showToast("语音下载失败");
    }
}
