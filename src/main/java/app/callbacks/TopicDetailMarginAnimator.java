/*
 * Animator listener that sets a view's bottom margin to each animated Integer value and scrolls
 * the nested RecyclerView by that value on the same frame.
 */
package app.callbacks;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import club.bradelix.dianjian.activity.TopicDetailActivity;

/**
 * 话题详情底部边距动画
 */
public final class TopicDetailMarginAnimator implements ValueAnimator.AnimatorUpdateListener {

    public final TopicDetailActivity activity;

    public final ViewGroup.MarginLayoutParams params;

    public final View view;

    public TopicDetailMarginAnimator(TopicDetailActivity activity,
                                     ViewGroup.MarginLayoutParams marginLayoutParams, View view) {
        this.activity = activity;
        this.params = marginLayoutParams;
        this.view = view;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        // The params object is changed in place and set back on the view so the new margin is laid
        // out.
        int bottomMargin = params.bottomMargin = (Integer) valueAnimator.getAnimatedValue();
        view.setLayoutParams(params);
        // The scroll amount is the margin value itself: frames with margins 10 then 20 scroll the
        // list by 10 and then by 20 more.
        activity.stickyNavLayout.getNestedRcy().scrollBy(0, bottomMargin);
    }
}
