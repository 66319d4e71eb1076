package club.bradelix.dianjian.activity;

import app.listener.BaseClickListener;

/**
 * A row of FriendNoticeActivity: opens the applicant's profile, agrees to the request or refuses
 * it. The request callbacks reach the row, its adapter and the screen through viewHolder.
 */
public abstract class FriendNoticeActionListener extends BaseClickListener {
    public final FriendNoticeActivity.NoticeAdapter.NoticeViewHolder viewHolder;

    public FriendNoticeActionListener(FriendNoticeActivity.NoticeAdapter.NoticeViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }
}
