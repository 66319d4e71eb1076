/*
 * Success callback for a notice list item: actions 0 and 1 show the same notice, and any other
 * action shows a different notice and then queues NoticeListUiTask with code 2.
 */
package app.callbacks;

import app.net.SuccessCallback;
import club.bradelix.dianjian.activity.PostNoticeListActivity;

/**
 * 通知列表点赞、评论成功回调
 */
public final class PostLikeCallback implements SuccessCallback {
    public final int action;
    public final PostNoticeListActivity.NoticeAdapter.BaseNoticeViewHolder.NoticeItemClickListener owner;

    public PostLikeCallback(PostNoticeListActivity.NoticeAdapter.BaseNoticeViewHolder.NoticeItemClickListener listener, int i) {
        this.action = i;
        this.owner = listener;
    }

    @Override
    public final void onSuccess(Object obj) {
        switch (this.action) {
            case 0: {
                owner.holder.adapter.activity.showNotice("\u70b9\u8d5e\u6210\u529f", 3);
                break;
            }
            case 1: {
                owner.holder.adapter.activity.showNotice("\u70b9\u8d5e\u6210\u529f", 3);
                break;
            }
            default:
                owner.holder.adapter.activity.showNotice("\u8bc4\u8bba\u6210\u529f", 3);
                // runOnUiThread makes the follow-up task with code 2 run on the main thread
                // whichever thread delivers this callback.
                owner.holder.adapter.activity.runOnUiThread(new NoticeListUiTask(owner, 2));
                break;
        }

    }
}
