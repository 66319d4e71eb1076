/*
 * Resets the voice playback UI of TopicChatDetailActivity through its click handler. Mode 0 ends
 * the progress animation and returns the bar to zero. Any other mode clears the playing flag and
 * hides the loading indicator, undoing what TopicChatVoiceCallback.get() sets when playback
 * starts.
 */
package app.callbacks;

import club.bradelix.dianjian.activity.TopicChatDetailActivity;

//详情聊天  结束播放进度条动画及重置播放状态
public final class TopicChatDetailTask implements Runnable {
    public final int mode;
    public final TopicChatDetailActivity.ClickHandler target;

    /**
     * 结束声音动画或重置播放状态
     */
    @Override
    public final void run() {
        switch (this.mode)
        {
            case 0:
                final TopicChatDetailActivity.ClickHandler clickHandler=this.target;
                clickHandler.activity.animator.end();
                // The progress is set after end(), so the bar reads zero whatever the animation
                // last drew.
                clickHandler.activity.progressView.setProgress(0f);
                break;
            default:
                final TopicChatDetailActivity.ClickHandler clickHandler1=this.target;
                clickHandler1.activity.playing = false;
                clickHandler1.activity.hideLoading();
                break;
        }
    }

    public TopicChatDetailTask(TopicChatDetailActivity.ClickHandler clickHandler,int mode) {
        this.mode=mode;
        this.target = clickHandler;
    }
}
