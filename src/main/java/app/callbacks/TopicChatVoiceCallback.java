/*
 * Guards and reports voice playback for TopicChatDetailActivity. get() lets playback start only
 * when nothing is playing; it then marks the activity as playing and shows the loading indicator.
 * onFailure reports a failed voice download and releases the player.
 */
package app.callbacks;

import club.bradelix.dianjian.activity.TopicChatDetailActivity;

import app.model.BooleanProvider;
import app.net.FailureCallback;

/**
 * 语音播放的回调
 */
public final class TopicChatVoiceCallback implements BooleanProvider, FailureCallback {
    public final TopicChatDetailActivity.ClickHandler submitter;

    /**
     * 语音下载失败
     */
    @Override
    public final void onFailure(Exception e) {
        TopicChatDetailActivity.ClickHandler clickHandler=this.submitter;
        //Toast提示 语音下载失败
        clickHandler.activity.showToast("语音下载失败");
        clickHandler.activity.audioPlayer.release();
        // The field is nulled after release, so it no longer refers to a released player.
        clickHandler.activity.audioPlayer = null;//关闭声音播放器
    }

    /**
     * 未在播放时开始播放，返回是否开始
     */
    @Override
    public final Boolean get() {
        TopicChatDetailActivity.ClickHandler clickHandler=this.submitter;
        // A second tap while playing returns FALSE and changes nothing; TopicChatDetailTask in
        // mode 1 clears the flag again.
        if (clickHandler.activity.playing) {
            return Boolean.FALSE;
        } else {
            //修改播放状态为正在播放
            clickHandler.activity.playing = true;
            //开始播放
            clickHandler.activity.showLoading();
            return Boolean.TRUE;
        }
    }

    public TopicChatVoiceCallback(TopicChatDetailActivity.ClickHandler clickHandler) {
        this.submitter = clickHandler;
    }
}
