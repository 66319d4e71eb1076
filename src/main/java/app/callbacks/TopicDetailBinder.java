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
        // 0 stores the selected index. 1 and 2 both give a RecyclerView to the nested scroll
        // layout. 3 records the first bottom view, and any other value records the second.
        switch (this.action) {
            case 0: {
                activity.selectedIndex = (Integer) obj;
                break;
            }
            case 1: {
                activity.nestedScrollLayout.setNestedRcy((RecyclerView) obj);
                break;
            }
            case 2: {
                activity.nestedScrollLayout.setNestedRcy((RecyclerView) obj);
                break;
            }
            case 3: {
                View view = activity.firstBottomView = (View) obj;
                // The params are captured only once. A later view bound here replaces the view
                // field but keeps the params first stored.
                if (activity.firstBottomParams == null) {
                    activity.firstBottomParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                }
                break;
            }
            default: {
                View view = activity.secondBottomView = (View) obj;
                if (activity.secondBottomParams == null) {
                    activity.secondBottomParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                }
                break;
            }
        }

    }
}
