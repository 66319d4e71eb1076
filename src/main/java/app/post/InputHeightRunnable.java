/*
 * Repositions the comment input after its height changes, in two posted steps. Action 0 compares
 * the input box height with the last one seen and, on a change, posts action 1 to the input view.
 * Action 1 then posts a PostDispatchRunnable to the input's bottom view, so the positioning runs
 * after both views have laid out.
 */
package app.post;

import android.view.View;

import app.callbacks.PostDispatchRunnable;

public final class InputHeightRunnable implements Runnable {
    public final View inputView;
    public final View bottomView;
    public final int position;
    public final SquareFeedAdapter adapter;
    // 0=检查输入框高度是否变化
    // 其他=在底部视图上派发定位任务
    public final int action;

    public InputHeightRunnable(SquareFeedAdapter adapter, View inputView, int position, View bottomView, int action) {
        this.action = action;
        this.adapter = adapter;
        this.inputView = inputView;
        this.position = position;
        this.bottomView = bottomView;
    }

    @Override
    public final void run() {
        if (action == 0) {
            SquareFeedAdapter adapter = this.adapter;
            View inputView = this.inputView;
            int contentPosition = this.position;
            View holder = this.bottomView;
            // 输入框高度变化时重新定位
            View inputEt = adapter.activity.commentInput.commentInput.getInputEt();
            int h = inputEt.getHeight();
            // clickedIndex holds the last input height seen. For example, if the box grows from
            // 120 to 180, 180 is stored and one repositioning pass is posted; running again at 180
            // posts nothing.
            if (h != adapter.clickedIndex) {
                adapter.clickedIndex = h;
                // Posting to the input view defers action 1 until after the current layout pass.
                inputEt.post(new InputHeightRunnable(adapter, inputView, contentPosition, holder, 1));
            }
        } else {
            SquareFeedAdapter adapter = this.adapter;
            View v = this.inputView;
            int contentPosition = this.position;
            View content = this.bottomView;
            View postView = adapter.activity.commentInput.commentInput.getBottomView();
            // PostDispatchRunnable with action 2 receives the input view, the bottom view, the
            // content view and the content position.
            postView.post(new PostDispatchRunnable(adapter, v, postView, content, contentPosition, 2));
        }
    }
}
