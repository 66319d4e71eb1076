/*
 * Paged feed adapter for square posts that runs in mode 3, so its list is a SimplePagingList. It
 * hands item holder creation and binding to a SquareFeedAdapter built over the same list, and adds
 * only the footer slot and the view type rule.
 */
package app.post;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.home.SquareFragment;
import inputcontent.CallbackDispatcher;
import app.model.SquarePost;

import club.bradelix.dianjian.activity.BaseActivity;
import club.bradelix.dianjian.customview.DispatchedRecyclerView;
import club.bradelix.dianjian.customview.PullRefreshView;

abstract public class BasePostAdapter extends PagedAdapter<SquarePost> {

    public final SquareFeedAdapter contentAdapter;

    public BasePostAdapter(SquareFragment scrollListener, Fragment fragment, PullRefreshView refreshLayout, RecyclerView recyclerView) {
        // Mode 3 falls to the SimplePagingList branch of createPagingList, with 30 items for the
        // first page and 10 for later pages. The fragment's activity is cast to BaseActivity, so
        // it must be one.
        super(3, (BaseActivity) fragment.getActivity(), refreshLayout, recyclerView, 30, 10);
        // Shares the PagedList built by super, so both adapters index the same items; it can
        // only be built after super returns.
        this.contentAdapter = new SquareFeedAdapter(fragment, recyclerView, (PagedList) dataList, null);
        // With a scroll listener, the list (which must be a DispatchedRecyclerView) sends its
        // touch events to TouchActionConsumer in action 0, and the content adapter's touch router
        // points at the same fragment.
        if (scrollListener != null) {
            ((DispatchedRecyclerView) recyclerView).setOnDispatchTouchEventListener(new TouchActionConsumer(scrollListener, 0));
            this.contentAdapter.touchRouter = new CallbackDispatcher(20, scrollListener);
        }
    }

    @Override
    public final int getItemViewType(int pos) {
        if (pos == dataList.size() - 1) {
            // 最后一项为底部加载视图
            return -1;
        } else {
            SquarePost post = (SquarePost) dataList.get(pos);
            // A post with a forward pid always gets view type 0, whatever its own type is.
            if (post.getForwardPid() == null) return post.getType();
            else return 0;
        }
    }

    @Override
    public final boolean isFooterType(int viewType) {
        return viewType == -1;
    }

    @Override
    public final void bindItem(RecyclerView.ViewHolder holder1, int pos) {
        contentAdapter.bindViewHolder(holder1, pos);
    }

    @Override
    public final RecyclerView.ViewHolder createItemHolder(RecyclerView parent, int viewType) {
        return contentAdapter.createViewHolder(parent, viewType);
    }
}
