/*
 * Click handler for a PostGridAdapter photo cell, used by two views of the same holder. Mode 0,
 * the check area, toggles the cell in the adapter's multi-select list within maxSelectable and
 * updates badge numbers. Mode 1, the thumbnail, reports the position to the adapter's click
 * listener. Both modes first move the highlight through selectItem, even when a selection is then
 * refused at the limit.
 */
package app.post;

import android.net.Uri;
import android.view.View;

import app.model.Callback;
import app.model.PairConsumer;
import app.net.ImageUtils;

public final class ItemClickListener implements View.OnClickListener {
    public final int mode;
    public final PostGridAdapter.PhotoViewHolder holder;

    public ItemClickListener(PostGridAdapter.PhotoViewHolder holder, int mode) {
        this.mode = mode;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        PairConsumer<Integer, Boolean> state;
        Callback<Integer> selection;
        switch (this.mode) {
            case 0:
                // The position is read at click time and indexes uris directly.
                int containerClick = this.holder.getAdapterPosition();
                PostGridAdapter postAdapter = this.holder.adapter;
                PostGridAdapter.selectItem(postAdapter, containerClick);
                Uri currentUri = this.holder.adapter.uris.get(containerClick);
                boolean isChecked = true;
                // A visible unselected icon means the cell is unchecked now, so this click checks
                // it.
                if (this.holder.unselectedIcon.getVisibility() == View.VISIBLE) {
                    PostGridAdapter postAdapter2 = this.holder.adapter;
                    // At the limit the click only shows a toast, and the listener is not called.
                    // For example, with maxSelectable 9 and nine URIs chosen, a tenth click is
                    // refused.
                    if (postAdapter2.maxSelectable == postAdapter2.selectedUris.size()) {
                        ImageUtils.showToast(new StringBuilder("最多只能选择")
                                .append(this.holder.adapter.maxSelectable).append("个文件").toString());
                        return;
                    }
                    // The URI must be added before updateCheckState, because the badge number
                    // comes from its index in selectedUris. With two URIs already chosen, the new
                    // badge reads 3.
                    this.holder.adapter.selectedUris.add(currentUri);
                    this.holder.adapter.updateCheckState(this.holder, true, containerClick);
                } else {
                    isChecked = false;
                    // The index is taken before removal so the loop can refresh every cell chosen
                    // after this one. When those cells rebind after the removal, their badges drop
                    // by one; removing the second of four refreshes the third and fourth.
                    int selectedIndex = this.holder.adapter.selectedUris.indexOf(currentUri);
                    this.holder.adapter.updateCheckState(this.holder, false, containerClick);
                    for (int idx = selectedIndex + 1; idx < this.holder.adapter.selectedUris.size(); idx++) {
                        PostGridAdapter postAdapter3 = this.holder.adapter;
                        postAdapter3.notifyItemChanged(postAdapter3.uris.indexOf(this.holder.adapter.selectedUris.get(idx)));
                    }
                    this.holder.adapter.selectedUris.remove(currentUri);
                }
                if (!(this.holder.adapter.selectionListener == null || (state = this.holder.adapter.selectionListener) == null)) {

                    // The listener gets the position and whether the cell is now checked.
                    state.accept(containerClick, isChecked);
                    return;
                }
                return;
            case 1:
                int imageClick = this.holder.getAdapterPosition();
                PostGridAdapter.selectItem(this.holder.adapter, imageClick);
                if (!(this.holder.adapter.clickListener == null || (selection = this.holder.adapter.clickListener) == null)) {

                    selection.accept(imageClick);
                    return;
                }
                return;
            default:
                return;
        }
    }
}
