/*
 * Runnable that performs one of three UI steps on the image carousel screen, chosen by its action
 * code: 0 hides the download card once the hide deadline has passed, 1 hides loading, and any
 * other value shows a notice and reveals the retry card.
 */
package app.callbacks;

import android.view.View;

import club.bradelix.dianjian.activity.ChatImageCarouselActivity;

/**
 * 聊天图片轮播
 */
public final class ChatImageCarouselTask implements Runnable {

    public final int action;

    public final ChatImageCarouselActivity activity;

    public ChatImageCarouselTask(ChatImageCarouselActivity activity, int i) {
        this.action = i;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                // A run that arrives after hideTime has been pushed later does nothing, so the
                // card stays visible.
                if (System.currentTimeMillis() >= activity.hideTime) {
                    activity.downloadCard.setVisibility(View.INVISIBLE);
                }
                break;
            case 1:
                activity.hideLoading();
                break;
            default:
                activity.showNotice("\u5927\u56fe\u4e0b\u8f7d\u5931\u8d25", 3);
                // The visibility check skips setVisibility when the retry card already shows.
                if (activity.retryCard.getVisibility() != View.VISIBLE) {
                    activity.retryCard.setVisibility(View.VISIBLE);
                }
                break;
        }
    }
}
