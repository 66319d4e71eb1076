/*
 * Handles a voice download started from a SquareFeedAdapter video post click, reaching the adapter
 * through the listener's section. A failure resets playingId to -1 and shows a toast saying the
 * voice download failed. get() returns true only when prepared was false, setting prepared and
 * dismissing the tip; later calls return false until prepared is cleared.
 */
package app.post;

import app.model.BooleanProvider;
import app.net.FailureCallback;

public final class VoiceDownloadCallback implements BooleanProvider, FailureCallback {
    public final SquareFeedAdapter.VideoPostHolder.VideoClickListener voiceHolder;

    @Override
    public final void onFailure(Exception e) {
        this.voiceHolder.section.adapter.playingId = -1L;
        this.voiceHolder.section.adapter.activity.showToast("语音下载失败");
    }

    @Override
    public final Boolean get() {
        if(this.voiceHolder.section.adapter.prepared) {
            return Boolean.valueOf(false);
        } else {
            this.voiceHolder.section.adapter.prepared = true;
            this.voiceHolder.section.adapter.activity.dismissTip();
            return Boolean.valueOf(true);
        }
    }

    public VoiceDownloadCallback(SquareFeedAdapter.VideoPostHolder.VideoClickListener voiceHolder) {
        this.voiceHolder = voiceHolder;
    }
}
