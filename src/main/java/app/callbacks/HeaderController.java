package app.callbacks;

import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

import club.bradelix.dianjian.activity.TopicDetailActivity;
import club.bradelix.dianjian.customview.StickyNavLayout;

/**
 * Pull-down refresh of the topic header. While pulling, the list moves down by half the finger
 * distance and the avatar card comes down from the status bar, fading in and turning up to 180
 * degrees at dragLimit. On release past it the avatar spins while newer posts load
 * (TopicDetailAnimTask mode 0), which also puts the card back.
 */
public final class HeaderController implements StickyNavLayout.PullDownRefreshingController {
    public final TopicDetailActivity activity;
    public final int dragLimit;

    public HeaderController(TopicDetailActivity activity, int dragLimit) {
        this.activity = activity;
        this.dragLimit = dragLimit;
    }

    @Override
    public boolean isPulledEnough(float deltaY) {
        int delta = Math.max(0, (int) (deltaY / 2f));
        int shown = Math.min(delta, dragLimit);
        activity.listMarginParams.topMargin = delta;
        activity.contentLayout.setLayoutParams(activity.listMarginParams);
        activity.cardMarginParams.topMargin = activity.statusBarHeight + shown;
        activity.avatarCard.setLayoutParams(activity.cardMarginParams);
        activity.avatarCard.setAlpha(shown * 1f / dragLimit);
        activity.avatarImage.setRotation(shown * 180f / dragLimit);
        return delta >= dragLimit;
    }

    @Override
    public void onRefresh() {
        TopicDetailActivity.resetContentMargin(activity);
        // One turn per second from the angle the pull left, until TopicDetailAnimTask stops it.
        float from = activity.avatarImage.getRotation();
        ValueAnimator rotator = ValueAnimator.ofFloat(from, from + 359f);
        rotator.setInterpolator(new LinearInterpolator());
        rotator.setDuration(1000);
        rotator.setRepeatCount(ValueAnimator.INFINITE);
        rotator.addUpdateListener(new TopicDetailAnimatorListener(this, 0));
        rotator.start();
        new Thread(new TopicDetailAnimTask(this, rotator, 0)).start();
    }

    @Override
    public void cancelRefresh() {
        TopicDetailActivity.resetContentMargin(activity);
        TopicDetailActivity.animateCardBack(activity, true, null);
    }

    @Override
    public boolean canPullDown(float y, float deltaX, float deltaY) {
        // Only with the header fully shown, and only for mostly vertical drags.
        return activity.stickyNavLayout.getScrollY() == 0 && Math.abs(deltaY) > Math.abs(deltaX);
    }
}
