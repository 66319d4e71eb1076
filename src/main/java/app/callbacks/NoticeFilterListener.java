/*
 * Handles a choice in the notice filter action sheet, with kind 0 to 3 mapping to notice types 0
 * to 3 and any other kind to type 4. When the chosen type differs from the current one, it stores
 * the type and shows that type's label in countText. It then clears the notice adapter and loads
 * the first page. All five branches share this sequence and differ only in the type number and
 * label.
 */
package app.callbacks;

import app.ui.ActionSheetDialog;

import club.bradelix.dianjian.activity.PostNoticeListActivity;

public final class NoticeFilterListener implements ActionSheetDialog.OnSheetItemClickListener {
    public final int kind;
    /**
     * Every branch reaches the list activity through owner.outer, so owner must belong to a live
     * PostNoticeListActivity.
     */
    public final PostNoticeListActivity.ToolbarClickListener owner;

    public NoticeFilterListener(PostNoticeListActivity.ToolbarClickListener owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onItemClick(int index) {
        switch (kind) {
            case 0:
                // Picking the type already shown returns without clearing, so the list is not
                // reloaded for nothing.
                if (owner.outer.noticeType != 0) {
                    owner.outer.noticeType = 0;
                    owner.outer.countText.setText("全部");
                    // Clearing first makes the first page fill an empty adapter rather than join
                    // items of the previous type.
                    owner.outer.noticeAdapter.clearAll();
                    owner.outer.noticeAdapter.loadFirstPage(null);
                }
                break;
            case 1:
                if (owner.outer.noticeType != 1) {
                    owner.outer.noticeType = 1;
                    owner.outer.countText.setText("点赞");
                    owner.outer.noticeAdapter.clearAll();
                    owner.outer.noticeAdapter.loadFirstPage(null);
                }
                break;
            case 2:
                if (owner.outer.noticeType != 2) {
                    owner.outer.noticeType = 2;
                    owner.outer.countText.setText("评论");
                    owner.outer.noticeAdapter.clearAll();
                    owner.outer.noticeAdapter.loadFirstPage(null);
                }
                break;
            case 3:
                if (owner.outer.noticeType != 3) {
                    owner.outer.noticeType = 3;
                    owner.outer.countText.setText("转发");
                    owner.outer.noticeAdapter.clearAll();
                    owner.outer.noticeAdapter.loadFirstPage(null);
                }
                break;
            // Type 4 and the label @ are used for every kind above 3.
            default:
                if (owner.outer.noticeType != 4) {
                    owner.outer.noticeType = 4;
                    owner.outer.countText.setText("@");
                    owner.outer.noticeAdapter.clearAll();
                    owner.outer.noticeAdapter.loadFirstPage(null);
                }
                break;
        }
    }
}
