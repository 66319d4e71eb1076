/*
 * Callback that stores tab values and views from the topic detail screen on the activity, with the
 * action choosing the slot: 0 records the current tab index, 1 and 2 give a RecyclerView to the
 * sticky nav layout, 3 and any other value record the first or second tab indicator.
 */
package app.callbacks;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Callback;
import club.bradelix.dianjian.activity.TopicDetailActivity;

/**
 * 话题详情界面事件绑定
 */
public final class TopicDetailBinder implements Callback {
    public final int action;
    public final TopicDetailActivity activity;

    public TopicDetailBinder(TopicDetailActivity activity, int i) {
        this.action = i;
        this.activity = activity;
    }

    @Override
    public final void accept(Object obj) {
        switch (this.action) {
            case 0: {
                activity.currentTab = (Integer) obj;
                break;
            }
            case 1: {
                activity.stickyNavLayout.setNestedRcy((RecyclerView) obj);
                break;
            }
            case 2: {
                activity.stickyNavLayout.setNestedRcy((RecyclerView) obj);
                break;
            }
            case 3: {
                View view = activity.firstTabIndicator = (View) obj;
                // Params are captured only on the first call, so later calls replace the indicator
                // view but keep the params taken from the first one.
                if (activity.firstIndicatorParams == null) {
                    activity.firstIndicatorParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                }
                break;
            }
            default: {
                View view = activity.secondTabIndicator = (View) obj;
                // Same first-call rule as the first indicator.
                if (activity.secondIndicatorParams == null) {
                    activity.secondIndicatorParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                }
                break;
            }
        }

    }
}
