/*
 * Loads, or drops, one square post by id, with the step chosen by action. Action 0 posts the id to
 * the post endpoint, feeds the JSON result to a ProgressCallback and sets as the error callback a
 * task of action 1. Action 1 moves to the UI thread with action 3, which, like action 2, removes
 * the matching post from the feed and tells the RecyclerView's adapter.
 */
package app.post;

import app.api.ResponseCallback;
import app.callbacks.ProgressCallback;
import app.im.sync.JsonResultConverter;
import app.model.SquarePost;
import app.net.HttpRequest;

public final class PostLoadRunnable implements Runnable {
    // 0=loadPost
    // 1=onLoadFailed
    // 其他=removePost
    public final int action;
    public final SquareFeedAdapter adapter;
    public final long postId;

    public PostLoadRunnable(SquareFeedAdapter adapter, long postId, int action) {
        this.action = action;
        this.adapter = adapter;
        this.postId = postId;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                SquareFeedAdapter adapter = this.adapter;
                long postId = this.postId;
                ProgressCallback callback = new ProgressCallback(1, adapter, postId);
                // Despite its name, this task is action 1, which leads to removing the post rather
                // than fetching it again.
                PostLoadRunnable retry = new PostLoadRunnable(adapter, postId, 1);
                HttpRequest request = new HttpRequest("https://api.app.example/post/get");
                request.method = "POST";
                request.addParam("pid", String.valueOf(postId));
                // JsonResultConverter action 20 hands the parsed result to the ProgressCallback
                // built for this adapter and post id.
                request.jsonCallback = new JsonResultConverter(callback, 20);
                request.errorCallback = new ResponseCallback(18, retry);
                request.exceptionCallback = null;
                request.onFinally = null;
                // start() is used, not execute(), so this case returns before the response
                // arrives.
                request.start();
                break;
            case 1:
                adapter = this.adapter;
                postId = this.postId;
                // Removal touches the list and notifies the adapter, so it is moved onto the UI
                // thread.
                adapter.activity.runOnUiThread(new PostLoadRunnable(adapter, postId, 3));
                break;
            case 2:
                adapter = this.adapter;
                postId = this.postId;
                int index;
                // A placeholder post with only the id set is used for indexOf, so finding the post
                // depends on how SquarePost.equals compares.
                SquarePost tmpPost = new SquarePost();
                tmpPost.setId(postId);
                index = adapter.posts.indexOf(tmpPost);
                if (index >= 0) {
                    adapter.posts.remove(index);
                    // The notification goes to whatever adapter the RecyclerView currently has,
                    // and uses the index from adapter.posts.
                    adapter.recyclerView.getAdapter().notifyItemRemoved(index);
                }
                break;
            default:
                adapter = this.adapter;
                postId = this.postId;
                tmpPost = new SquarePost();
                tmpPost.setId(postId);
                index = adapter.posts.indexOf(tmpPost);
                if (index >= 0) {
                    adapter.posts.remove(index);
                    adapter.recyclerView.getAdapter().notifyItemRemoved(index);
                }
                break;
        }
    }
}
