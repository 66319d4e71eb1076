/*
 * Adapter for one user's own posts, paged through a PagedDataList, with holder creation and
 * binding handled by a SquareFeedAdapter over the same list. Binding the top item after the first
 * bind, or binding the last item while it reaches the bottom edge, starts ToggleTask off the UI
 * thread. Those tasks use loadPrevious and loadNext, which fetch a page synchronously and merge it
 * into the list. The last position is always the footer.
 */
package app.post;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.api.FriendErrorCallback;
import app.api.ResponseHandler;
import app.model.Callback;
import app.model.Holder;
import app.model.SquarePost;
import app.model.User;
import app.net.HttpRequest;
import app.ui.PagedDataList;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.activity.BaseActivity;

import java.util.ArrayList;

import pl.droidsonroids.gif.GifImageView;

public final class SelfPostAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The user whose posts are listed; its uid and nickname are used for each request.
     */
    public final User callback;
    public final RecyclerView recyclerView;
    public final SquareFeedAdapter adapter;
    public Callback<View> viewBoundListener;
    public Callback<Boolean> loadMoreListener;
    public volatile boolean loading = false;
    public boolean topHintPending = true;
    public final PagedDataList<SquarePost> postList;
    public final PostListController controller = new PostListController();
    public final BaseActivity activity;

    public SelfPostAdapter(BaseActivity activity, RecyclerView recyclerView, User callback) {
        this.activity = activity;
        // 30 items for the first page and 10 for later pages.
        this.postList = new PagedDataList<>(30, 10, recyclerView, this, true);
        this.callback = callback;
        this.recyclerView = recyclerView;
        // Built over the same list object, so positions here match positions in the feed adapter.
        this.adapter = new SquareFeedAdapter(activity, recyclerView, this.postList, callback);
    }

    public SelfPostAdapter(Fragment fragment, RecyclerView recyclerView, User callback) {
        this.activity = (BaseActivity) fragment.getActivity();
        this.postList = new PagedDataList<>(30, 10, recyclerView, this, true);
        this.callback = callback;
        this.recyclerView = recyclerView;
        this.adapter = new SquareFeedAdapter(fragment, recyclerView, this.postList, callback);
    }

    @Override
    public final int getItemViewType(int pos) {
        // Any position from size - 1 onward is the footer type -1; forwarded posts get type 0.
        if (pos < this.postList.size() - 1) {
            SquarePost post = this.postList.get(pos);
            if (post.getForwardPid() == null) return post.getType();
            else return 0;
        }

        // 最后一项为底部加载视图
        return -1;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {
        if (pos == postList.size() - 1) {
            return;
        }
        // While earlier data is still wanted after a top refresh, binding position 0 starts
        // ToggleTask action 0. The first such bind only clears topHintPending.
        if (this.postList.isStillGetPrevDataOnTopRefresh()) {
            if (!topHintPending && pos == 0) {
                HttpRequest.runAsync(new ToggleTask(this, 0));
            } else if (topHintPending) {
                topHintPending = false;
            }
        }
        adapter.bindViewHolder(holder, pos);

        // Position size - 2 is the last post. If the last child's bottom reaches the padded bottom
        // edge, ToggleTask action 1 loads the next page.
        if (this.postList.size() > 1 && pos == this.postList.size() - 2) {
            int count = recyclerView.getChildCount();
            View last = recyclerView.getChildAt(count - 1);
            if (last != null) {
                // 最后一个子视图已到达底部时自动加载更多
                if (last.getBottom() >= recyclerView.getHeight() - recyclerView.getPaddingBottom()) {
                    HttpRequest.runAsync(new ToggleTask(this, 1));
                }
            }
        }
    }

    @Override
    public final int getItemCount() {
        return this.postList.size();
    }

    @Override
    @NonNull
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == -1) {
            View v = LayoutInflater.from(activity)
                    .inflate(R.layout.footer, parent, false);
            return new FooterHolder(v);
        }
        return adapter.createViewHolder((RecyclerView) parent, viewType);
    }

    /**
     * isNext true sends desc "1", false sends "0". A null offset sends a null seq parameter.
     */
    public final ArrayList<SquarePost> fetchPosts(Integer offset, boolean isNext) {
        long uid = callback.getUid();
        String nickname = callback.getNickname();
        Integer desc = isNext ? 1 : 0;
        ArrayList<SquarePost> array = new ArrayList<>(0);
        Holder<ArrayList<SquarePost>> holder = new Holder<>();
        holder.value = array;
        HttpRequest request = new HttpRequest("https://api.app.example/post/self");
        request.method = "POST";
        request.addParam("uid", String.valueOf(uid));
        request.addParam("seq", offset == null ? null : offset.toString());
        request.addParam("desc", desc.toString());
        request.jsonCallback = new ResponseHandler(holder, 18);
        request.errorCallback = new FriendErrorCallback(nickname, 1);
        request.execute();
        // Whatever holder.value holds after execute() returns: the empty list it started with,
        // unless ResponseHandler action 18 replaced it.
        return holder.value;
    }

    /**
     * True only when loadMore added at least one post.
     */
    public final boolean loadNext() {
        Integer offset = this.postList.getNextOffset();
        ArrayList<SquarePost> list = fetchPosts(offset, true);
        boolean b = false;
        if (list != null) {
            b = this.postList.loadMore(list) > 0;
        }
        return b;
    }

    public final boolean loadPrevious(boolean isRefresh) {
        Integer offset = this.postList.getPrevOffset();
        boolean desc;
        boolean b;
        // A null or non-positive previous offset is fetched descending with its sign dropped (-8
        // becomes seq 8). A positive offset such as 12 is fetched ascending as is.
        if (offset == null || offset <= 0) {
            desc = true;
            if (offset != null) offset = -offset;
        } else {
            desc = false;
        }
        ArrayList<SquarePost> list = fetchPosts(offset, desc);
        if (list != null) {
            b = this.postList.loadPrev(list) > 0;
            // loadMoreListener hears the outcome of earlier-item loads only when they are not part
            // of a refresh.
            if (this.loadMoreListener != null && !isRefresh) {
                this.loadMoreListener.accept(b);
            }
        } else b = false;
        return b;
    }

    public final class FooterHolder extends RecyclerView.ViewHolder {

        public FooterHolder(View itemView) {
            super(itemView);
            // The listener gets each new footer view as it is created.
            if (viewBoundListener != null) {
                viewBoundListener.accept(itemView);
            }
            GifImageView gifView = itemView.findViewById(R.id.waitGIF);
        }
    }
}
